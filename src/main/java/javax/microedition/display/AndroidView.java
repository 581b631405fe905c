package javax.microedition.display;

import android.content.Context;
import android.graphics.Canvas;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.dorverel.app.AppContext;

/**
 * This Android view forwards drawing, touch and focus events to the displayable that owns it.
 */
public final class AndroidView extends View {
	private Displayable a;

	public AndroidView(Context context, Displayable _displayable) {
		super(context);
		a = _displayable;
	}

	/**
	 * A null canvas is skipped, and a warning is logged only when debug output is enabled.
	 */
	public static void a(javax.microedition.display.Canvas canvas) {
		if (canvas != null) {
			canvas.d();
		} else {
			if (AppContext.debugEnabled) {
				Log.w("AndroidView", "Trying to do hideNotify without canvas");
			}
		}
	}

	@Override
	protected final void onDraw(Canvas canvas) {
		a.a(canvas);
	}

	@Override
	public final boolean onTouchEvent(MotionEvent event) {
		return a.a(event);
	}

	@Override
	public final void onWindowFocusChanged(boolean flag) {
		a.a(flag);
	}
}
