package javax.microedition.display;

import android.graphics.Canvas;
import android.view.MotionEvent;

import com.dorverel.app.AppContext;

import java.util.ArrayList;

public abstract class Displayable {
	protected AndroidView c_2;
	public ArrayList a_3 = new ArrayList();
	public Renderable b_2;

	public Displayable() {
		// Every displayable owns exactly one view, created with the application context.
		c_2 = new AndroidView(AppContext.getContext(), this);
	}

	public int b() {
		return c_2.getHeight();
	}

	public int a() {
		return c_2.getWidth();
	}

	public final void c() {
		c_2.postInvalidate();
	}

	public void a(boolean flag) {
	}

	/**
	 * The runnable is queued on the view's UI thread.
	 */
	public final void a(Runnable run) {
		c_2.post(run);
	}

	public boolean a(MotionEvent event) {
		return false;
	}

	protected void a(Canvas canvas) {
	}

	public void a(int width, int height) {
	}

}
