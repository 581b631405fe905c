/*
 * Pauses and resumes the activity through the Robolectric controller while a looped sound plays.
 * While paused, the game core must report paused, the newest media player must have stopped, and
 * neither a right-arrow key nor 1.5 seconds of wall time may advance the frame count or move the
 * player. After resume, frames must run again, frameDelta must stay below 500, and the player must
 * still stand at the same x.
 */
package com.dorverel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dorverel.font.GameCore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(GameTestRunner.class)
@Config(qualifiers = Device.SCREEN)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PauseTest {

	@Test
	public void pausingTheActivityStopsTheGameAndResumingGoesOnWithoutAJump() throws Exception {
		Device device = new Device();
		device.startGame(true);
		SoundManager.playLooped(11);

		device.controller.pause();
		assertTrue(GameCore.paused);
		// playLooped just created the newest player, so the last entry in device.players is the
		// looped sound that pause must stop.
		assertFalse(device.players.get(device.players.size() - 1).isPlaying());
		int frames = GameCore.frameCount;
		int x = GameState.mainMover.getPixelX();
		device.activity.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_DPAD_RIGHT));
		// Real time passes here on purpose; frameDelta below 500 after resume shows this gap is
		// not fed into the first frame as one large step.
		Thread.sleep(1500);
		device.frames(5);
		assertEquals(frames, GameCore.frameCount);
		assertEquals(x, GameState.mainMover.getPixelX());

		device.controller.resume();
		device.frames(3);
		assertFalse(GameCore.paused);
		assertTrue(GameCore.frameCount > frames);
		assertTrue(GameState.frameDelta < 500);
		// The right-arrow event sent while paused still has not moved him after three resumed
		// frames.
		assertEquals(x, GameState.mainMover.getPixelX());
	}
}
