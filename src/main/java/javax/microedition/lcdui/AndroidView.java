/*
 * Bridges an Android View to a Displayable: drawing, touch input and window focus changes each go
 * straight to the Displayable the view was built with, so that Displayable must not be null.
 */
package javax.microedition.lcdui;

import android.content.Context;
import android.graphics.Canvas;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.dorverel.app.AppContext;

public final class AndroidView extends View {
	private Displayable displayable;

	public AndroidView(Context context, Displayable _displayable) {
		super(context);
		displayable = _displayable;
	}

	/**
	 * A static helper that calls hideNotify on the given canvas; a null canvas is only logged, and
	 * only when AppContext.debug is set.
	 */
	public static void hideNotify(javax.microedition.lcdui.Canvas canvas) {
		if (canvas != null) {
			canvas.hideNotify();
		} else {
			if (AppContext.debug) {
				Log.w("AndroidView", "Trying to do hideNotify without canvas");
			}
		}
	}

	@Override
	protected final void onDraw(Canvas canvas) {
		displayable.onDraw(canvas);
	}

	@Override
	public final boolean onTouchEvent(MotionEvent event) {
		return displayable.touchEvent(event);
	}

	@Override
	public final void onWindowFocusChanged(boolean flag) {
		displayable.windowFocusChanged(flag);
	}
}
