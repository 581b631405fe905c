package javax.microedition.display;

import android.util.Log;

import com.dorverel.app.AppContext;

import javax.microedition.midlet.MIDlet;

public final class Display {

	static Displayable d = null;
	public static boolean a = false;
	private static Display e_2 = null;
	public static Runnable b = null;

	MIDlet c;

	/**
	 * There is one shared instance, and each call rebinds it to the MIDlet passed in.
	 */
	public static Display a(MIDlet _midlet) {
		if (e_2 == null) {
			e_2 = new Display();
		}
		e_2.c = _midlet;
		return e_2;
	}


	public static Displayable a() {
		return d;
	}

	public final void a(Displayable displayable) {
		Displayable old = d;
		if (displayable != null) {
			d = displayable;
			// The view swap is posted to the UI thread because the content view may only be
			// changed there.
			c.runOnUiThread(new SetCurrentTask(this));
		}

		if (old != null) {
			MIDlet context = (MIDlet) AppContext.getContext();
			context.closeOptionsMenu();
		}
	}

	/**
	 * Until flag a is set, the runnable is only parked in b instead of posted, and a later call
	 * replaces it.
	 */
	public static void a(Runnable runnable) {
		if (a) {
			if (d != null) {
				d.a(runnable);
			} else {
				Log.e("Display", "Error! Calling callserially before setCurrent or with current displayable=null");
			}
		} else {
			b = runnable;
		}
	}

}
