/*
 * Checks that constructing a VolumeController sets the music stream to sixty percent of its
 * maximum, and that getValue reports the same level the AudioManager then holds.
 */
package javax.microedition.media;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.media.AudioManager;

import com.dorverel.app.GameTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

@RunWith(GameTestRunner.class)
public class VolumeTest {

	@Test
	public void volumeControlSetsTheMusicToSixtyPercent() {
		AudioManager audio = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
		int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, max, 0);
		int value = new VolumeController(audio).getValue();
		// Integer percentage: a maximum of 15 gives 15 * 60 / 100 = 9, with any fraction dropped.
		assertEquals(max * 60 / 100, value);
		assertEquals(value, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
	}
}
