/*
 * Base for screens: each one builds its own AndroidView from the AppContext context, and sizes,
 * repaints and posted runnables all go through that view, while subclasses override the drawing,
 * touch and focus hooks.
 */
package javax.microedition.lcdui;

import android.graphics.Canvas;
import android.view.MotionEvent;

import com.dorverel.app.AppContext;

import java.util.ArrayList;

public abstract class Displayable {
	protected AndroidView view;
	public ArrayList commands = new ArrayList();
	public CommandListener listener;

	public Displayable() {
		view = new AndroidView(AppContext.getContext(), this);
	}

	public int getHeight() {
		return view.getHeight();
	}

	public int getWidth() {
		return view.getWidth();
	}

	public final void repaint() {
		// postInvalidate may be called from any thread.
		view.postInvalidate();
	}

	public void windowFocusChanged(boolean flag) {
	}

	public final void post(Runnable run) {
		view.post(run);
	}

	public boolean touchEvent(MotionEvent event) {
		return false;
	}

	protected void onDraw(Canvas canvas) {
	}

	public void sizeChanged(int width, int height) {
	}

}
