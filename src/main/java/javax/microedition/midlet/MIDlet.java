package javax.microedition.midlet;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;

import com.dorverel.app.AppContext;

import javax.microedition.display.AndroidView;
import javax.microedition.display.Canvas;
import javax.microedition.display.Display;
import javax.microedition.display.Displayable;
import javax.microedition.media.TempFilePlayer;

/**
 * The MIDlet on Android: an Activity whose lifecycle calls startApp a(), pauseApp b() and
 * destroyApp a(boolean), and whose keys reach the current canvas as J2ME key codes.
 */
public abstract class MIDlet extends Activity {

	/** While set, the canvas draws nothing. */
	public static boolean c = false;
	/** Set once the current canvas has been hidden, cleared when it gets focus again. */
	public static boolean b_2 = false;
	public static boolean soundDisabled = false;

	/** The displayable whose view is shown. */
	public Displayable e_2;

	private boolean finishRequested = false;

	public abstract void a();

	public abstract void b();

	public void a(boolean unconditional) {
	}

	public void c() {
	}

	/** Ends the application; may be called from any thread, even before onCreate. */
	public final void d() {
		finishRequested = true;
		if (getWindow() != null) {
			runOnUiThread(new Runnable() {
				public void run() {
					finish();
				}
			});
		}
	}

	public final void notifyDestroyed() {
		d();
	}

	public final boolean a(String url) {
		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
		return false;
	}

	public final boolean platformRequest(String url) {
		return a(url);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppContext.context = this;
		if (finishRequested) {
			finish();
			return;
		}
		TempFilePlayer.cleanTempFiles(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		c = false;
		a();
	}

	@Override
	protected void onPause() {
		if (!b_2) {
			b_2 = true;
			AndroidView.a(currentCanvas());
		}
		b();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		a(true);
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		int code = toMidpKey(keyCode);
		if (code == 0) {
			return super.onKeyDown(keyCode, event);
		}
		if (event.getRepeatCount() == 0 && currentCanvas() != null) {
			currentCanvas().c(code);
		}
		return true;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		int code = toMidpKey(keyCode);
		if (code == 0) {
			return super.onKeyUp(keyCode, event);
		}
		if (currentCanvas() != null) {
			currentCanvas().d(code);
		}
		return true;
	}

	private static Canvas currentCanvas() {
		Displayable current = Display.a();
		return current instanceof Canvas ? (Canvas) current : null;
	}

	/** The J2ME key code of an Android key, or 0 for a key the game has none for. */
	public static int toMidpKey(int keyCode) {
		if (keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9) {
			return '0' + keyCode - KeyEvent.KEYCODE_0;
		}
		switch (keyCode) {
		case KeyEvent.KEYCODE_DPAD_UP:
			return -1;
		case KeyEvent.KEYCODE_DPAD_DOWN:
			return -2;
		case KeyEvent.KEYCODE_DPAD_LEFT:
			return -3;
		case KeyEvent.KEYCODE_DPAD_RIGHT:
			return -4;
		case KeyEvent.KEYCODE_DPAD_CENTER:
		case KeyEvent.KEYCODE_ENTER:
			return -5;
		case KeyEvent.KEYCODE_SOFT_LEFT:
		case KeyEvent.KEYCODE_MENU:
			return -6;
		case KeyEvent.KEYCODE_SOFT_RIGHT:
		case KeyEvent.KEYCODE_BACK:
			return -7;
		case KeyEvent.KEYCODE_STAR:
			return '*';
		case KeyEvent.KEYCODE_POUND:
			return '#';
		}
		return 0;
	}
}
