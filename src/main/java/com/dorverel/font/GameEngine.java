package com.dorverel.font;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Hands the touches of the screen to the canvas that is shown, in its 480x320 coordinates. Over
 * the game it also draws on-screen keys (the arrows, OK and the two soft keys); touching one
 * presses that key through the canvas's key path, and lifting the finger or dragging it off
 * releases it.
 */
public final class GameEngine {

	/** How far a finger may move and still count as a tap, in buffer pixels. */
	private static final int TOUCH_SLOP = 6;

	/** The on-screen keys: J2ME key code, x, y, width, height. */
	static final int[][] KEYS = {
		{-1, 44, 206, 40, 36}, {-3, 4, 244, 40, 36}, {-4, 84, 244, 40, 36}, {-2, 44, 282, 40, 36},
		{-5, 404, 244, 72, 72}, {-6, 356, 4, 58, 24}, {-7, 418, 4, 58, 24}};
	/**
	 * WORDS is indexed in step with KEYS, so both arrays must keep the same order and length.
	 */
	private static final String[] WORDS = {"Up", "Left", "Right", "Down", "OK", "Menu", "Back"};

	public static Canvas activeCanvas;
	public static boolean overlayVisible = true;
	/** The on-screen key held down, or 0. */
	static int pressedKey;

	/**
	 * Every Canvas constructor calls this, so the newest canvas receives the touches.
	 */
	public static void attach(Canvas canvas, int width, int height) {
		activeCanvas = canvas;
	}

	/** The on-screen key at x, y, or 0 (only the game shows them). */
	static int keyAt(int x, int y) {
		if (overlayVisible && activeCanvas instanceof GameCore) {
			for (int i = 0; i < KEYS.length; i++) {
				int[] k = KEYS[i];
				// Edges are half-open: Left covers x from 4 up to 43, and x=44 already falls in
				// Up's column.
				if (x >= k[1] && y >= k[2] && x < k[1] + k[3] && y < k[2] + k[4]) {
					return k[0];
				}
			}
		}
		return 0;
	}

	private static void release() {
		if (pressedKey != 0) {
			activeCanvas.publicKeyReleased(pressedKey);
			pressedKey = 0;
		}
	}

	public static void pointerDown(int x, int y) {
		if (activeCanvas != null) {
			// A press on a key goes only to the key path and never reaches the canvas as a pointer
			// press.
			pressedKey = keyAt(x, y);
			if (pressedKey != 0) {
				activeCanvas.publicKeyPressed(pressedKey);
			} else {
				activeCanvas.publicPointerPressed(x, y);
			}
		}
	}

	public static void pointerUp(int x, int y) {
		if (activeCanvas != null) {
			if (pressedKey != 0) {
				release();
			} else {
				activeCanvas.publicPointerReleased(x, y);
			}
		}
	}

	public static void pointerMoved(int x0, int y0, int x1, int y1) {
		if (activeCanvas != null) {
			if (pressedKey != 0) {
				// Dragging off a key releases it at once, and sliding back does not press it
				// again. Later moves go to publicPointerDragged, because pressedKey is then 0.
				if (keyAt(x1, y1) != pressedKey) {
					release();
				}
			} else {
				activeCanvas.publicPointerDragged(x0, y0, x1, y1);
			}
		}
	}

	public static boolean withinTouch(int x0, int y0, int x1, int y1) {
		return Math.abs(x1 - x0) <= TOUCH_SLOP && Math.abs(y1 - y0) <= TOUCH_SLOP;
	}

	public static void drawOverlay(Graphics g) {
		for (int i = 0; i < KEYS.length; i++) {
			int[] k = KEYS[i];
			// a faint fill and an outline, so that the text under a key stays readable
			GameCore.setFillColor(k[0] == pressedKey ? 0x90FFD040 : 0x30FFFFFF);
			GameCore.blitClipped(g, k[1], k[2], k[3], k[4]);
			g.setColor(0xFFFFFF);
			g.drawRect(k[1], k[2], k[3] - 1, k[4] - 1);
			g.setColor(0xA0D0FF);
			// Anchor 17 is top (16) plus horizontal centre (1), so each word is centred 7 pixels
			// above the key's middle.
			g.drawString(WORDS[i], k[1] + k[3] / 2, k[2] + k[4] / 2 - 7, 17);
		}
	}
}
