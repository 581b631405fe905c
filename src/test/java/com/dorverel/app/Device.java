package com.dorverel.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.dorverel.app.smdysh_yldn.JoinGame;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Runs JoinGame as a device would: the main looper, a window drawn every frame (the game's loop
 * runs from the canvas's onDraw), keys and touches. The screen is 800x480, landscape.
 */
final class Device {
	static final String SCREEN = "w800dp-h480dp-land-mdpi";
	static final int FRAME_MS = 33;

	final ActivityController<JoinGame> controller;
	final JoinGame activity;
	private int logsSeen;
	/** Set while the user is away from the app (its window is not drawn then). */
	private boolean away;
	/** The dialog's window that the touch going on began on, or null for the activity's. */
	private View touchWindow;

	/** Every MediaPlayer the app made, in order, and those seen playing. */
	final List<MediaPlayer> players = new ArrayList<>();
	private final Set<MediaPlayer> playing = new HashSet<>();
	private final StringBuilder sounds = new StringBuilder();

	Device() {
		// a window takes the size it asks for, placed by its gravity, as a device places a dialog
		System.setProperty("robolectric.windowManager.useRequestedSize", "true");
		// Robolectric's MediaPlayer plays a source only once told its media info: a second each
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		controller = Robolectric.buildActivity(JoinGame.class).setup();
		activity = controller.get();
	}

	/** Runs the posted work, draws the window once and lets a frame's time pass. */
	Bitmap frame() {
		shadowOf(Looper.getMainLooper()).idle();
		Bitmap bitmap = Bitmap.createBitmap(800, 480, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		if (away) {
			// the app is not on the screen
			canvas.drawColor(0xFF000000);
		} else {
			draw(canvas);
		}
		pollSounds();
		SystemClock.sleep(FRAME_MS);
		try {
			Thread.sleep(FRAME_MS);
		} catch (InterruptedException e) {
		}
		shadowOf(Looper.getMainLooper()).idle();
		return bitmap;
	}

	/** Draws the activity's window, and a dialog that shows over it where a device shows it. */
	private void draw(Canvas canvas) {
		View root = activity.getWindow().getDecorView();
		if (root.getWidth() != 800) {
			root.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY));
			root.layout(0, 0, 800, 480);
		}
		root.draw(canvas);
		View dialog = dialogWindow();
		if (dialog != null) {
			WindowManager.LayoutParams params = (WindowManager.LayoutParams) dialog.getLayoutParams();
			if ((params.flags & WindowManager.LayoutParams.FLAG_DIM_BEHIND) != 0) {
				canvas.drawColor(Math.round(params.dimAmount * 255) << 24);
			}
			int[] at = new int[2];
			dialog.getLocationOnScreen(at);
			canvas.translate(at[0], at[1]);
			dialog.draw(canvas);
		}
	}

	/** The window of a dialog shown over the activity's: it is drawn on top and takes the keys and touches. */
	static View dialogWindow() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		return dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : null;
	}

	/** Runs frames until the condition holds; fails after maxFrames. */
	void until(java.util.function.BooleanSupplier condition, int maxFrames) {
		for (int i = 0; i < maxFrames && !condition.getAsBoolean(); i++) {
			frame();
		}
		org.junit.Assert.assertTrue("condition not reached", condition.getAsBoolean());
	}

	/** Goes through the loader: sound on or off, no more games; then waits until the player walks. */
	void startGame(boolean sound) {
		until(() -> "SOF".equals(GameCanvas.currentScript), 400);
		key(sound ? "SOFT1" : "SOFT2");
		until(() -> "MOREGAME".equals(GameCanvas.currentScript), 100);
		key("SOFT2");
		until(() -> GameState.menuState == GameState.STATE_WALK, 400);
		settle();
	}

	/** Lets the half second pass in which the game ignores keys after a transition. */
	void settle() {
		long end = System.currentTimeMillis() + 600;
		while (System.currentTimeMillis() < end) {
			frame();
		}
	}

	void frames(int count) {
		for (int i = 0; i < count; i++) {
			frame();
		}
	}

	static int keyCode(String name) {
		switch (name) {
		case "UP": return KeyEvent.KEYCODE_DPAD_UP;
		case "DOWN": return KeyEvent.KEYCODE_DPAD_DOWN;
		case "LEFT": return KeyEvent.KEYCODE_DPAD_LEFT;
		case "RIGHT": return KeyEvent.KEYCODE_DPAD_RIGHT;
		case "FIRE": return KeyEvent.KEYCODE_DPAD_CENTER;
		case "SOFT1": return KeyEvent.KEYCODE_SOFT_LEFT;
		case "SOFT2": return KeyEvent.KEYCODE_SOFT_RIGHT;
		case "STAR": return KeyEvent.KEYCODE_STAR;
		case "POUND": return KeyEvent.KEYCODE_POUND;
		default: return KeyEvent.KEYCODE_0 + Integer.parseInt(name);
		}
	}

	/** Holds the key for the given frames (at least one). */
	void hold(String name, int frameCount) {
		int code = keyCode(name);
		View dialog = dialogWindow();
		sendKey(dialog, new KeyEvent(KeyEvent.ACTION_DOWN, code));
		frames(Math.max(1, frameCount));
		sendKey(dialog, new KeyEvent(KeyEvent.ACTION_UP, code));
		frame();
	}

	/** A key goes to the dialog's window through its input stages (the arrows move the focus), else to the activity. */
	private void sendKey(View dialog, KeyEvent event) {
		if (dialog != null) {
			// the window on top has the focus on a device
			if (!dialog.hasWindowFocus()) {
				dialog.getViewRootImpl().windowFocusChanged(true);
			}
			dialog.getViewRootImpl().dispatchInputEvent(event);
		} else {
			activity.dispatchKeyEvent(event);
		}
	}

	/** The user leaves the app (onPause, onStop). */
	void leave() {
		controller.pause().stop();
		away = true;
	}

	/** The user comes back (onRestart, onStart, onResume). */
	void comeBack() {
		away = false;
		controller.restart().resume();
	}

	void key(String name) {
		hold(name, 1);
	}

	/** Touches the screen at x, y (screen pixels) for the given frames (at least one) and lifts. */
	void tap(int x, int y, int frameCount) {
		touch(MotionEvent.ACTION_DOWN, x, y);
		frames(Math.max(1, frameCount));
		touch(MotionEvent.ACTION_UP, x, y);
		frame();
	}

	void touch(int action, int x, int y) {
		long now = SystemClock.uptimeMillis();
		MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
		if (action == MotionEvent.ACTION_DOWN) {
			touchWindow = dialogWindow();
		}
		if (touchWindow != null) {
			// the touch goes on to the window that it began on, in that window's coordinates
			int[] at = new int[2];
			touchWindow.getLocationOnScreen(at);
			event.offsetLocation(-at[0], -at[1]);
			touchWindow.dispatchTouchEvent(event);
		} else {
			View content = activity.findViewById(android.R.id.content);
			((android.view.ViewGroup) content).getChildAt(0).dispatchTouchEvent(event);
		}
		event.recycle();
	}

	/** Writes the window to a PNG and returns its file. */
	File shot(File file) throws Exception {
		file.getParentFile().mkdirs();
		Bitmap bitmap = frame();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return file;
	}

	/** The app's log lines of level warning and above since the last call, and the sounds started. */
	String newWarnings() {
		StringBuilder sb = new StringBuilder();
		List<ShadowLog.LogItem> logs = ShadowLog.getLogs();
		for (int i = logsSeen; i < logs.size(); i++) {
			ShadowLog.LogItem item = logs.get(i);
			if (item.type >= Log.WARN) {
				sb.append(item.tag).append(": ").append(item.msg).append(item.throwable != null ? " " + item.throwable : "").append('\n');
			}
		}
		logsSeen = logs.size();
		sb.append(sounds);
		sounds.setLength(0);
		return sb.toString();
	}

	private void pollSounds() {
		for (int i = 0; i < players.size(); i++) {
			MediaPlayer player = players.get(i);
			if (shadowOf(player).getState() == ShadowMediaPlayer.State.STARTED) {
				if (playing.add(player)) {
					sounds.append("sound: player ").append(i + 1).append(" started").append(player.isLooping() ? ", looping" : "").append('\n');
				}
			} else {
				playing.remove(player);
			}
		}
	}
}
