/*
 * Keeps one shared Display whose current Displayable is static. setCurrent switches the screen on
 * the UI thread, and callSerially posts runnables to the current view once ready is set; before
 * that it parks a single runnable, which Canvas.onDraw runs.
 */
package javax.microedition.lcdui;

import android.util.Log;

import com.dorverel.app.AppContext;

import javax.microedition.midlet.MIDlet;

public final class Display {

	static Displayable current = null;
	public static boolean ready = false;
	private static Display instance = null;
	public static Runnable parked = null;

	MIDlet midlet;

	public static Display getDisplay(MIDlet _midlet) {
		if (instance == null) {
			instance = new Display();
		}
		// Each call rebinds the shared instance to the latest MIDlet.
		instance.midlet = _midlet;
		return instance;
	}


	public static Displayable getCurrent() {
		return current;
	}

	public final void setCurrent(Displayable displayable) {
		Displayable old = current;
		if (displayable != null) {
			current = displayable;
			// A null displayable is ignored, but the options menu is still closed if a screen was
			// already current.
			midlet.runOnUiThread(new SetCurrentTask(this));
		}

		if (old != null) {
			MIDlet context = (MIDlet) AppContext.getContext();
			context.closeOptionsMenu();
		}
	}

	/**
	 * Until ready is set, the runnable is only parked instead of posted, and a later call
	 * replaces it.
	 */
	public static void callSerially(Runnable runnable) {
		if (ready) {
			if (current != null) {
				current.post(runnable);
			} else {
				Log.e("Display", "Error! Calling callserially before setCurrent or with current displayable=null");
			}
		} else {
			parked = runnable;
		}
	}

}
