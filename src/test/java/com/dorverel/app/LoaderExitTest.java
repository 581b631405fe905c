/*
 * Drives the app on a simulated device through its loader screens and checks two things. Turning
 * sound off on the first screen and then taking the left soft key on the more-games screen
 * finishes the activity without ever creating a game core. A second test pins how Android key
 * codes map to MIDP key codes. Each wait goes through Device.until, which takes a condition and a
 * limit.
 */
package com.dorverel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.view.KeyEvent;

import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(GameTestRunner.class)
@Config(qualifiers = Device.SCREEN)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LoaderExitTest {

	@Test
	public void soundOffThenMoreGamesEndsTheApp() {
		Device device = new Device();
		device.until(() -> "SOF".equals(GameCanvas.currentScript), 400);
		// SOFT2 answers the sound question with no, which is why soundEnabled must be false once
		// MOREGAME is showing.
		device.key("SOFT2");
		device.until(() -> "MOREGAME".equals(GameCanvas.currentScript), 100);
		assertFalse(GameState.soundEnabled);
		device.key("SOFT1");
		device.until(() -> device.activity.isFinishing(), 100);
		// A null gameCore after the activity is finishing shows that leaving from here never
		// started the game.
		assertNull(JMIDlet.gameCore);
	}

	@Test
	public void androidKeysMapToTheJ2meCodes() {
		// The expected values: direction, fire and soft keys get negative codes (up -1, right -4,
		// centre -5, left soft -6, right soft -7), digit, star and pound keys map to their own
		// characters, and a key with no mapping, such as A, gives 0.
		assertEquals(-1, MIDlet.toMidpKey(KeyEvent.KEYCODE_DPAD_UP));
		assertEquals(-4, MIDlet.toMidpKey(KeyEvent.KEYCODE_DPAD_RIGHT));
		assertEquals(-5, MIDlet.toMidpKey(KeyEvent.KEYCODE_DPAD_CENTER));
		assertEquals(-6, MIDlet.toMidpKey(KeyEvent.KEYCODE_SOFT_LEFT));
		assertEquals(-7, MIDlet.toMidpKey(KeyEvent.KEYCODE_SOFT_RIGHT));
		assertEquals('5', MIDlet.toMidpKey(KeyEvent.KEYCODE_5));
		assertEquals('*', MIDlet.toMidpKey(KeyEvent.KEYCODE_STAR));
		assertEquals('#', MIDlet.toMidpKey(KeyEvent.KEYCODE_POUND));
		assertEquals(0, MIDlet.toMidpKey(KeyEvent.KEYCODE_A));
	}
}
