package com.dorverel.font;

import javax.microedition.b.f;
import javax.microedition.display.Graphics;

/**
 * Hands the touches of the screen to the canvas that is shown, in its 480x320 coordinates.
 */
public final class GameEngine {

	/** How far a finger may move and still count as a tap, in buffer pixels. */
	private static final int TOUCH_SLOP = 6;

	public static f activeCanvas;
	public static boolean overlayVisible = false;

	public static void attach(f canvas, int width, int height) {
		activeCanvas = canvas;
	}

	public static void pointerDown(int x, int y) {
		if (activeCanvas != null) {
			activeCanvas.d(x, y);
		}
	}

	public static void pointerUp(int x, int y) {
		if (activeCanvas != null) {
			activeCanvas.e(x, y);
		}
	}

	public static void pointerMoved(int x0, int y0, int x1, int y1) {
		if (activeCanvas != null) {
			activeCanvas.b(x0, y0, x1, y1);
		}
	}

	public static boolean withinTouch(int x0, int y0, int x1, int y1) {
		return Math.abs(x1 - x0) <= TOUCH_SLOP && Math.abs(y1 - y0) <= TOUCH_SLOP;
	}

	public static void drawOverlay(Graphics g) {
	}
}
