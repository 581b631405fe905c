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
	private Graphics graphics;
	private static Image buffer;

	private static int bufferWidth;
	private static int bufferHeight;

	private static int displayWidth;
	private static int displayHeight;

	private static boolean debugTouches = false;
	private static boolean demoLabel = false;
	private static boolean demoLabelBlinks = false;
	private static boolean demoLabelBlue = true;

	private static boolean useBuffer = true;
	private static float touchX = -1;
	private static float touchY = -1;
	private static int touchAction = -1;

	private android.graphics.Canvas lastCanvas;
	private static float scaleX = 1.5F;
	private static float scaleY = 1.5F;
	private static boolean scaled = false;
	private boolean focused = false;

	/**
	 * When useBuffer is set, the game draws into a fixed 480x320 off-screen buffer that is then scaled to
	 * the real display size.
	 */
	public Canvas() {
		if (useBuffer) {
			bufferWidth = 480;
			bufferHeight = 320;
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
						displayWidth = display.getWidth();
						displayHeight = display.getHeight();
						Log.d("Canvas", "orientation: " + display.getOrientation());

					} else {
						// If the size cannot be read, displayWidth and displayHeight keep their previous values, which
						// are 0 on first use.
						Log.e("Error: ", "Can't detect screen size. display is null!!! Using default: " + displayWidth + "x" + displayHeight);
					}
				} else {
					Log.e("Error: ", "Can't detect screen size. windowManager is null!!! Using default: " + displayWidth + "x" + displayHeight);
				}
			} else {
				Log.e("Error: ", "Can't detect screen size. context is null!!! Using default: " + displayWidth + "x" + displayHeight);
			}

			//
			// Reuse the existing buffer while its size still matches
			//
			if (buffer == null || bufferWidth != buffer.width || bufferHeight != buffer.height) {
				Log.d("Canvas", "Creating buffer " + bufferWidth + ", " + bufferHeight);
				buffer = Image.createEmpty(bufferWidth, bufferHeight);

				scaleX = (displayWidth * 1.0f) / bufferWidth;
				scaleY = (displayHeight * 1.0f) / bufferHeight;
				scaled = true;
			}

		}
		GameEngine.attach(this, bufferWidth, bufferHeight);
	}

	/** The width this canvas draws at: its buffer's, not the view's. */
	@Override
	public final int getWidth() {
		return bufferWidth;
	}

	@Override
	public final int getHeight() {
		return bufferHeight;
	}

	@Override
	public final void sizeChanged(int width, int height) {
		Log.d("Canvas", "onSizeChange: " + width + ", " + height);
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
		if (canvas != lastCanvas) {
			lastCanvas = canvas;
			graphics = new Graphics(canvas);
		}

		if (!useBuffer) {
			paint(graphics);
			if (debugTouches) {
				drawTouches(graphics);
			}
		} else {
			paint(buffer.getGraphics());
			if (scaled) {
				// save and restore keep the scale from applying to the overlay text, which is
				// placed in screen coordinates.
				canvas.save();
				canvas.scale(scaleX, scaleY);
			}

			canvas.drawBitmap(buffer.bitmap, 0, 0, null);

			if (scaled) {
				canvas.restore();
			}

			if (debugTouches) {
				drawTouches(buffer.getGraphics());
			}

			if (demoLabel) {
				Paint paint = new Paint();
				paint.setTextSize(100.0f);
				paint.setTextAlign(Paint.Align.CENTER);
				if (demoLabelBlinks) {
					paint.setColor(demoLabelBlue ? Color.BLUE : Color.YELLOW);
					// Toggling on every frame makes the label alternate between blue and yellow.
					demoLabelBlue = !demoLabelBlue;
				} else {
					paint.setColor(Color.BLUE);
				}
				canvas.drawText("试玩版", (displayWidth >> 1) + 0.0f,
						(displayHeight >> 1) + 0.0f, paint);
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

	protected abstract void paint(Graphics graphics);

	@Override
	public final void windowFocusChanged(boolean flag) {

		//
		// Ignore a repeated focus change with the same value
		//
		if (this.focused == flag) {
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
			showNotify();
			MIDlet.canvasHidden = false;
			//
			// Force a repaint
			//
			repaint();
		}
		this.focused = flag;

	}

	protected void hideNotify() {
	}

	@Override
	public final boolean touchEvent(MotionEvent event) {
		boolean consumed = true;
		// Touch points are divided by the scale to map screen pixels back to buffer coordinates.
		// With a scale of 1.5, an x of 300 becomes 200.
		final float sx = 1.0f / scaleX;
		final float sy = 1.0f / scaleY;
		float x = event.getX() * sx;
		float y = event.getY() * sy;
		touchAction = event.getAction();

		switch (touchAction) {

		case MotionEvent.ACTION_DOWN:
			touchX = x;
			touchY = y;
			GameEngine.pointerDown((int) x, (int) y);
			break;

		case MotionEvent.ACTION_UP:
			// Release is reported at the last tracked point, not at the position of the up event.
			GameEngine.pointerUp((int) touchX, (int) touchY);
			touchX = -1;
			touchY = -1;
			break;

		case MotionEvent.ACTION_MOVE:
			// Moves within the touch tolerance are ignored, and the anchor point advances only
			// after a move is reported.
			boolean isClick = GameEngine.withinTouch((int) touchX, (int) touchY, (int) x, (int) y);
			if (!isClick) {
				GameEngine.pointerMoved((int) touchX, (int) touchY, (int) x, (int) y);
				touchX = x;
				touchY = y;
			}
			break;
		}
		// Every touch event is reported as consumed, including actions that are not handled.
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
		// The debug marker colour follows the last touch action.
		switch (touchAction) {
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
		graphics.fillArc((int) touchX, (int) touchY, 20, 20, 0, 360);
		graphics.setColor(0);
		graphics.fillRect((int) touchX - 1, (int) touchY - 1, 2, 2);

		for (int y = 0; y < 30; y += 2) {
			graphics.drawLine(0, y, 100, y);
		}
		graphics.setColor(0xffffff);
		graphics.drawString("TSX: " + touchX, 1, 1, 0);
		graphics.drawString("TSY: " + touchY, 1, 15, 0);

	}

	/**
	 * This pauses for a fixed 15 ms, and an interruption during the sleep is swallowed.
	 */
	public static void serviceRepaints() {
		try {
			Thread.sleep(15);
		} catch (Exception e) {
		}
	}

}
