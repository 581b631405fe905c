package com.dorverel.app;

import android.content.Context;

import com.dorverel.font.GameCore;

import java.io.InputStream;

/**
 * The Android context of the running MIDlet (set in MIDlet.onCreate), and the debug switch of
 * the platform layer.
 */
public final class AppContext {
	public static Context context;
	public static boolean debug = false;

	public static Context getContext() {
		return context;
	}

	/** Opens a resource from the class path, as every other resource of the game. */
	public static InputStream openStream(String name) {
		// A name without a leading slash gets one, so "font.bin" and "/font.bin" open the same
		// resource.
		return GameCore.openResource(name.startsWith("/") ? name : "/" + name);
	}
}
