package com.dorverel.app;

import javax.microedition.b.d;
import javax.microedition.b.e;

class LibraryBridge extends d
{
	private static int count = 0;
	private static e instance = null;

	/**
	 * Keeps the most recently built instance in a static field, so each new bridge replaces the
	 * last one.
	 */
	public LibraryBridge(String title)
	{
		super(title);
		instance = this;
	}
}
