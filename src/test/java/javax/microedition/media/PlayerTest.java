/*
 * Checks that TempFilePlayer ends in state 0 when a directory already occupies its temp file name
 * in the app's files dir, so the given stream cannot be written there. AppContext.context is set
 * to the Robolectric application first, since that is where the files dir comes from.
 */
package javax.microedition.media;

import static org.junit.Assert.assertEquals;

import com.dorverel.app.AppContext;
import com.dorverel.app.GameTestRunner;

import java.io.ByteArrayInputStream;
import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

@RunWith(GameTestRunner.class)
public class PlayerTest {

	@Test
	public void aTempFileThatCantBeWrittenLeavesAnUnloadedPlayer() {
		AppContext.context = RuntimeEnvironment.getApplication();
		new File(AppContext.context.getFilesDir(), "SndDmp1.tmp").mkdirs();
		TempFilePlayer player = new TempFilePlayer("SndDmp1.tmp", new ByteArrayInputStream(new byte[] {1, 2, 3, 4}));
		assertEquals(0, player.getState());
	}
}
