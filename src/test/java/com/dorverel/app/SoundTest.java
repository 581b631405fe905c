/*
 * Follows the media players the device records while the app runs with sound on. There are none at
 * the sound question. One is created for the more-games screen, starts, and reaches END when that
 * screen is left, and a second appears before the game. SoundManager is then checked for one-shot
 * versus looped playback, stop, pauseAll, and a missing file creating no player.
 */
package com.dorverel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer.State;

@RunWith(GameTestRunner.class)
@Config(qualifiers = Device.SCREEN)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SoundTest {

	/**
	 * MediaPlayer does not expose its state, so it is read from the Robolectric shadow.
	 */
	private static State state(MediaPlayer player) {
		return shadowOf(player).getState();
	}

	@Test
	public void withSoundOnTheLoaderAndTheGamePlayTheirSounds() {
		Device device = new Device();
		device.until(() -> "SOF".equals(GameCanvas.currentScript), 400);
		assertTrue(device.players.isEmpty());
		device.key("SOFT1");
		// the more-games screen's sound starts when it loads, and is released when it ends
		device.until(() -> !device.players.isEmpty() && state(device.players.get(0)) == State.STARTED, 100);
		MediaPlayer loaderSound = device.players.get(0);
		device.key("SOFT2");
		device.until(() -> state(loaderSound) == State.END, 100);

		// the licence check's sound, then the game's
		device.until(() -> device.players.size() == 2, 400);
		// Indexes 0 and 1 are already taken by the loader's and the licence check's players, so
		// the next two SoundManager sounds land at 2 and 3.
		SoundManager.play(1);
		MediaPlayer success = device.players.get(2);
		assertEquals(State.STARTED, state(success));
		assertFalse(success.isLooping());
		SoundManager.playLooped(11);
		MediaPlayer move = device.players.get(3);
		assertEquals(State.STARTED, state(move));
		assertTrue(move.isLooping());
		// Stopping a looped sound leaves its player PAUSED rather than released, so it can start
		// again on the next playLooped.
		SoundManager.stop(11);
		assertEquals(State.PAUSED, state(move));

		SoundManager.playLooped(11);
		// Sound 11 is restarted first so pauseAll has a playing player to stop; afterwards none
		// may be STARTED.
		GameState.pauseAll();
		for (MediaPlayer player : device.players) {
			assertTrue(state(player) != State.STARTED);
		}

		// a sound whose file can't be opened stays silent
		SoundFiles.FILE_NAMES[5] = "missing.ogg";
		SoundManager.play(5);
		// Still four players: the failed open created no new one.
		assertEquals(4, device.players.size());
	}
}
