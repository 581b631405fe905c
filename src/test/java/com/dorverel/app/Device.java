package com.dorverel.app;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.dorverel.app.smdysh_yldn.JoinGame;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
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

	/** Every MediaPlayer the app made, in order, and those seen playing. */
	final List<MediaPlayer> players = new ArrayList<>();
	private final Set<MediaPlayer> playing = new HashSet<>();
	private final StringBuilder sounds = new StringBuilder();

	Device() {
		// Robolectric's MediaPlayer plays a source only once told its media info: a second each
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		controller = Robolectric.buildActivity(JoinGame.class).setup();
		activity = controller.get();
	}

	/** Runs the posted work, draws the window once and lets a frame's time pass. */
	Bitmap frame() {
		shadowOf(Looper.getMainLooper()).idle();
		View root = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(800, 480, Bitmap.Config.ARGB_8888);
		if (root.getWidth() != 800) {
			root.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY));
			root.layout(0, 0, 800, 480);
		}
		root.draw(new Canvas(bitmap));
		pollSounds();
		SystemClock.sleep(FRAME_MS);
		try {
			Thread.sleep(FRAME_MS);
		} catch (InterruptedException e) {
		}
		shadowOf(Looper.getMainLooper()).idle();
		return bitmap;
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
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
		frames(Math.max(1, frameCount));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
		frame();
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
		View content = activity.findViewById(android.R.id.content);
		((android.view.ViewGroup) content).getChildAt(0).dispatchTouchEvent(event);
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
