/*
 * Walks the loader from the sound question through the more-games screen into the running game. An
 * unlisted key must leave the screen unchanged, SOFT1 must turn sound on, and FIRE must make the
 * game core the current display and keep its frame counter rising. A separate test pins the canvas
 * size at 480 by 320.
 */
package com.dorverel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.dorverel.font.GameCore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(GameTestRunner.class)
@Config(qualifiers = Device.SCREEN)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LoaderTest {

	@Test
	public void loaderGoesThroughItsScreensToTheGame() {
		Device device = new Device();
		device.until(() -> "SOF".equals(GameCanvas.currentScript), 400);
		// a key that the screen does not list does nothing
		device.key("STAR");
		// Three frames give the ignored STAR press time to take effect, so the script still being
		// SOF shows nothing reacted.
		device.frames(3);
		assertEquals("SOF", GameCanvas.currentScript);

		device.key("SOFT1");
		device.until(() -> "MOREGAME".equals(GameCanvas.currentScript), 100);
		assertTrue(GameState.soundEnabled);

		device.key("FIRE");
		device.until(() -> JMIDlet.gameCore != null, 100);
		// assertSame, not equals: the object Display reports as current must be that very game
		// core instance.
		assertSame(JMIDlet.gameCore, javax.microedition.lcdui.Display.getCurrent());
		// Taking frameCount before and comparing after ten frames shows the game loop is actually
		// advancing, not just created.
		int frames = GameCore.frameCount;
		device.frames(10);
		assertTrue(GameCore.frameCount > frames);
		assertTrue(!device.activity.isFinishing());
	}

	@Test
	public void canvasReportsTheSizeItDrawsAt() {
		GameCanvas canvas = new GameCanvas();
		assertEquals(480, canvas.getWidth());
		assertEquals(320, canvas.getHeight());
	}
}
