/*
 * Holds static asset settings that are set once in the static initializer, including the image
 * file extension.
 */
package com.dorverel.app;

public final class AssetConfig
{
	private static boolean enabled;
	private static String encoding;
	public static String imageExtension;

	static
	{
		enabled = true;
		encoding = "UTF-8";
		imageExtension = ".png";
	}
}
