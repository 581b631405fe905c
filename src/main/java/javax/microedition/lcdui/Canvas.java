/*
 * Implements a MIDP-style canvas on Android: the subclass paints into a shared 480x320 off-screen
 * image, and onDraw scales that image to the device display and copies it onto the view. Touch
 * positions are divided by the same scale, so GameEngine receives them in buffer coordinates, and
 * the last touch is kept in static fields for a debug overlay. The buffer, sizes and scale are
 * static, so all instances share them, and each new canvas is passed to GameEngine.attach with the
 * buffer size. Focus changes drive hideNotify and showNotify through the MIDlet.canvasHidden flag.
 */
package javax.microedition.lcdui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.Log;
import android.view.MotionEvent;
import android.view.WindowManager;

import com.dorverel.app.AppContext;
import com.dorverel.font.GameEngine;

import javax.microedition.midlet.MIDlet;

public abstract class Canvas extends Displayable {
	/**
	 * Wraps the last Android canvas that onDraw received, and is rebuilt only when that canvas
	 * object changes.
	 */
	private Graphics u;
	/**
	 * The off-screen image that all instances share; subclasses paint here, not on the view.
	 */
	private static Image h_2;

	/**
	 * The buffer width and height, which are the sizes getWidth and getHeight report.
	 */
	private static int i;
	private static int j_2;

	/**
	 * The physical display width and height; they stay 0 until a constructor reads them.
	 */
	private static int k_2;
	private static int l;

	/**
	 * d_2 turns on the touch overlay, e_2 turns on the centred text, f_2 makes that text alternate
	 * colours, and g holds the colour to use next.
	 */
	private static boolean d_2 = false;
	private static boolean e_2 = false;
	private static boolean f_2 = false;
	private static boolean g = true;

	/**
	 * When true, drawing goes through the scaled buffer; when false, paint draws straight onto the
	 * view's canvas.
	 */
	private static boolean m = true;
	/**
	 * The last touch position in buffer coordinates, -1 while no finger is down; p holds the last
	 * MotionEvent action.
	 */
	private static float n = -1;
	private static float o_2 = -1;
	private static int p = -1;

	private android.graphics.Canvas t;
	/**
	 * The buffer-to-display scale factors; s is set once they have been computed.
	 */
	private static float q_2 = 1.5F;
	private static float r = 1.5F;
	private static boolean s = false;
	/**
	 * The last focus state, used to drop repeated focus callbacks.
	 */
	private boolean v_2 = false;

	public Canvas() {
		if (m) {
			// The buffer size is fixed at 480x320, whatever the screen size.
			i = 480;
			j_2 = 320;
			//
			// Get screen resolution
			//
			Context context = AppContext.getContext();
			if (context != null) {
				Log.w("NULL", "context NOT null");
				WindowManager wm = (WindowManager) context
						.getSystemService(Context.WINDOW_SERVICE);
				if (wm != null) {
					Log.w("NULL", "windowManager NOT null");
					android.view.Display display = wm.getDefaultDisplay();
					if (display != null) {
						Log.w("NULL", "display NOT null");
						k_2 = display.getWidth();
						l = display.getHeight();
						Log.d("Canvas", "orientation: " + display.getOrientation());

					} else {
						// If the lookup fails, the display sizes keep their earlier values, which
						// are 0 for the first canvas.
						Log.e("Error: ", "Can't detect screen size. display is null!!! Using default: " + k_2 + "x" + l);
					}
				} else {
					Log.e("Error: ", "Can't detect screen size. windowManager is null!!! Using default: " + k_2 + "x" + l);
				}
			} else {
				Log.e("Error: ", "Can't detect screen size. context is null!!! Using default: " + k_2 + "x" + l);
			}

			//
			// Reuse the existing buffer while its size still matches
			//
			if (h_2 == null || i != h_2.width || j_2 != h_2.height) {
				// Later canvases reuse an existing buffer of matching size and keep the scale
				// computed when it was created.
				Log.d("Canvas", "Creating buffer " + i + ", " + j_2);
				h_2 = Image.createEmpty(i, j_2);

				// Example: an 800x480 display gives sx = 800/480 ≈ 1.667 and sy = 480/320 = 1.5,
				// so the buffer fills the screen and stretches unevenly when the aspect ratios
				// differ.
				final float sx = (k_2 * 1.0f) / i;
				final float sy = (l * 1.0f) / j_2;
				q_2 = sx;
				r = sy;
				s = true;
			}

		}
		// Passes the buffer size, not the display size, to GameEngine.attach.
		GameEngine.attach(this, i, j_2);
	}

	/** The width this canvas draws at: its buffer's, not the view's. */
	@Override
	public final int getWidth() {
		return i;
	}

	@Override
	public final int getHeight() {
		return j_2;
	}

	@Override
	public final void sizeChanged(int width, int height) {
		Log.d("Canvas", "onSizeChange: " + width + ", " + height);
		// Only makes this canvas the GameEngine active canvas; the buffer and scale are not
		// recomputed on resize.
		GameEngine.activeCanvas = this;
	}

	@Override
	protected final void onDraw(android.graphics.Canvas canvas) {

		// Drawing is skipped entirely while MIDlet.paused is set.
		if (MIDlet.paused) {
			return;
		}

		//
		// Reuse graphic
		//
		if (canvas != t) {
			t = canvas;
			u = new Graphics(canvas);
		}

		if (!m) {
			paint(u);
			if (d_2) {
				drawTouches(u);
			}
		} else {
			// The subclass paints into the buffer first; the bitmap is then drawn scaled between
			// save and restore, so the scale does not affect later drawing.
			paint(h_2.getGraphics());
			if (s) {
				canvas.save();
				canvas.scale(q_2, r);
			}

			canvas.drawBitmap(h_2.bitmap, 0, 0, null);

			if (s) {
				canvas.restore();
			}

			if (d_2) {
				// The overlay is drawn into the buffer after the copy, so it reaches the screen
				// only with a later frame's copy.
				drawTouches(h_2.getGraphics());
			}

			if (e_2) {
				// The text is drawn after restore in unscaled display pixels, centred at half the
				// display width and height.
				Paint paint = new Paint();
				paint.setTextSize(100.0f);
				paint.setTextAlign(Paint.Align.CENTER);
				if (f_2) {
					paint.setColor(g ? Color.BLUE : Color.YELLOW);
					g = !g;
				} else {
					paint.setColor(Color.BLUE);
				}
				canvas.drawText("试玩版", (k_2 >> 1) + 0.0f,
						(l >> 1) + 0.0f, paint);
			}
		}

		//
		// Run the runnable queued while the display was not ready
		//
		if (!Display.ready) {
			// This runs on every frame while Display.ready is false, so the same runnable can run many
			// times.
			if (Display.parked != null) {
				Display.parked.run();
			}
		}

	}

	/**
	 * Subclasses draw each frame here; in buffered mode the graphics target the shared 480x320
	 * buffer.
	 */
	protected abstract void paint(Graphics graphics);

	@Override
	public final void windowFocusChanged(boolean flag) {

		//
		// Ignore a repeated focus change with the same value
		//
		if (this.v_2 == flag) {
			Log.w("Canvas", "onWindowFocusChanged IGNORED twice!: " + flag);
			return;
		} else {
			Log.w("Canvas", "onWindowFocusChanged: " + flag);
		}

		if (!flag) {
			// MIDlet.canvasHidden guards hideNotify, so losing focus pauses only once.
			if (!MIDlet.canvasHidden) {
				MIDlet.canvasHidden = true;
				hideNotify();
			}
		} else {
			// On regaining focus, showNotify runs before the hidden flag is cleared, then repaint
			// asks for a redraw.
			showNotify();
			MIDlet.canvasHidden = false;
			//
			// Force a repaint
			//
			repaint();
		}
		this.v_2 = flag;

	}

	protected void hideNotify() {
	}

	@Override
	public final boolean touchEvent(MotionEvent event) {
		boolean consumed = true;
		// Undoes the display scale: with sx ≈ 1.667, a touch at x = 800 maps to 480 in buffer
		// space.
		final float sx = 1.0f / q_2;
		final float sy = 1.0f / r;
		float x = event.getX() * sx;
		float y = event.getY() * sy;
		p = event.getAction();

		switch (p) {

		case MotionEvent.ACTION_DOWN:
			n = x;
			o_2 = y;
			GameEngine.pointerDown((int) x, (int) y);
			break;

		case MotionEvent.ACTION_UP:
			// An up event reports the stored anchor point, not its own position, and then resets
			// the anchor to -1.
			GameEngine.pointerUp((int) n, (int) o_2);
			n = -1;
			o_2 = -1;
			break;

		case MotionEvent.ACTION_MOVE:
			// Moves that withinTouch accepts as staying near the anchor are dropped and leave the
			// anchor unchanged; any other move is sent from the anchor to the new point, which
			// becomes the anchor.
			boolean isClick = GameEngine.withinTouch((int) n, (int) o_2, (int) x, (int) y);
			if (!isClick) {
				GameEngine.pointerMoved((int) n, (int) o_2, (int) x, (int) y);
				n = x;
				o_2 = y;
			}
			break;
		}
		// Every event is reported as consumed, including actions not handled above, such as
		// cancel.
		return consumed;
	}

	public void keyPressed(int keyCode) {
	}

	public void keyReleased(int keyCode) {
	}

	protected void pointerPressed(int x, int y) {
	}

	protected void pointerReleased(int x, int y) {
	}

	protected void pointerDragged(int x0, int y0, int x1, int y1) {
	}

	protected void showNotify() {
	}

	//-----------------------------------------------
	// EXPOSED METHODS
	//-----------------------------------------------
	public final void publicKeyPressed(int keyCode) {
		// These public wrappers let code outside the subclass call its protected handlers and
		// repaint.
		keyPressed(keyCode);
	}

	public final void publicKeyReleased(int keyCode) {
		keyReleased(keyCode);

	}

	public final void publicPointerPressed(int x, int y) {
		pointerPressed(x, y);

	}

	public final void publicPointerReleased(int x, int y) {
		pointerReleased(x, y);

	}

	public final void publicPointerDragged(int x0, int y0, int x1, int y1) {
		pointerDragged(x0, y0, x1, y1);

	}

	public final void publicRepaint() {
		repaint();
	}

	//-----------------------------------------------
	// DEBUG
	//-----------------------------------------------
	private static void drawTouches(Graphics graphics) {
		// The debug overlay colours a circle by the last action, marks the anchor point, and
		// prints its coordinates over stripes.
		switch (p) {
		case MotionEvent.ACTION_DOWN:
			graphics.setColor(0xff);
			break;

		case MotionEvent.ACTION_UP:
			graphics.setColor(0xff0000);
			break;

		case MotionEvent.ACTION_MOVE:
			graphics.setColor(0xff00);
			break;
		}
		graphics.fillArc((int) n, (int) o_2, 20, 20, 0, 360);
		graphics.setColor(0);
		graphics.fillRect((int) n - 1, (int) o_2 - 1, 2, 2);

		// Black lines every 2 rows across the top 30 rows, under the coordinate text.
		for (int y = 0; y < 30; y += 2) {
			graphics.drawLine(0, y, 100, y);
		}
		graphics.setColor(0xffffff);
		graphics.drawString("TSX: " + n, 1, 1, 0);
		graphics.drawString("TSY: " + o_2, 1, 15, 0);

	}

	public static void serviceRepaints() {
		try {
			// Only waits a fixed 15 ms; it does not track pending paints.
			Thread.sleep(15);
		} catch (Exception e) {
		}
	}

}
