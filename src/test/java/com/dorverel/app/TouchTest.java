package com.dorverel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(GameTestRunner.class)
@Config(qualifiers = Device.SCREEN)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TouchTest {

	@Test
	public void theLoaderAndTheGameArePlayedByTouch() {
		Device device = new Device();
		device.until(() -> "SOF".equals(GameCanvas.currentScript), 400);
		// bottom-left corner: the left soft key, yes
		device.tap(20, 460, 1);
		device.until(() -> "MOREGAME".equals(GameCanvas.currentScript), 100);
		assertTrue(GameState.soundEnabled);
		// bottom-right corner: the right soft key, no
		device.tap(780, 460, 1);
		device.until(() -> GameState.menuState == GameState.STATE_WALK, 400);
		device.settle();

		// holding the on-screen Right key walks him right (screen 170,430 is buffer 102,286)
		PlayerSprite player = GameState.mainMover;
		int x = player.getPixelX();
		// A down with no up keeps the key held through the frames that follow.
		device.touch(MotionEvent.ACTION_DOWN, 170, 400);
		device.frames(10);
		int walked = player.getPixelX();
		assertTrue(walked > x);
		// dragging off the key releases it
		device.touch(MotionEvent.ACTION_MOVE, 400, 200);
		// Three frames for the release to take effect; the next five must then not move him.
		device.frames(3);
		int stopped = player.getPixelX();
		device.frames(5);
		assertEquals(stopped, player.getPixelX());
		device.touch(MotionEvent.ACTION_UP, 400, 200);
		device.frame();

		// a touch off the keys presses none; one on Up (screen 106,340: buffer 63,226) turns him up
		device.tap(400, 200, 5);
		assertEquals(stopped, player.getPixelX());
		device.tap(106, 340, 1);
		// Phase 0 is the up-facing phase, as after holding UP in WalkTest.
		assertEquals(0, player.phase);
	}
}
