/*
 * A Form that stores itself in a static field each time one is constructed.
 */
package com.dorverel.app;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

class LibraryBridge extends Form
{
	private static int count = 0;
	private static Displayable instance = null;

	public LibraryBridge(String title)
	{
		super(title);
		instance = this;
	}
}
