package javax.microedition.midlet;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;

import com.dorverel.app.AppContext;

import javax.microedition.lcdui.AndroidView;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.media.TempFilePlayer;

/**
 * The MIDlet on Android: an Activity whose lifecycle calls startApp, pauseApp and destroyApp,
 * and whose keys reach the current canvas as J2ME key codes.
 */
public abstract class MIDlet extends Activity {

	/** While set, the canvas draws nothing. */
	public static boolean paused = false;
	/** Set once the current canvas has been hidden, cleared when it gets focus again. */
	public static boolean canvasHidden = false;
	public static boolean soundDisabled = false;

	/** The displayable whose view is shown. */
	public Displayable currentDisplayable;

	private boolean finishRequested = false;

	public abstract void startApp();

	public abstract void pauseApp();

	public void destroyApp(boolean unconditional) {
	}

	public void c() {
	}

	/** Ends the application; may be called from any thread, even before onCreate. */
	public final void notifyDestroyed() {
		finishRequested = true;
		if (getWindow() != null) {
			runOnUiThread(new Runnable() {
				public void run() {
					finish();
				}
			});
		}
	}

	public final boolean platformRequest(String url) {
		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
		return false;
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
		paused = false;
		startApp();
	}

	@Override
	protected void onPause() {
		if (!canvasHidden) {
			canvasHidden = true;
			AndroidView.hideNotify(currentCanvas());
		}
		pauseApp();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		destroyApp(true);
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		int code = toMidpKey(keyCode);
		if (code == 0) {
			return super.onKeyDown(keyCode, event);
		}
		if (event.getRepeatCount() == 0 && currentCanvas() != null) {
			currentCanvas().publicKeyPressed(code);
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
			currentCanvas().publicKeyReleased(code);
		}
		return true;
	}

	private static Canvas currentCanvas() {
		Displayable current = Display.getCurrent();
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
