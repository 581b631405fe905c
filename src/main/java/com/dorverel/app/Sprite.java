package com.dorverel.app;

/**
 * One step of a dialogue track: the speaker id, a value (the speaker's x offset) and the text.
 */
final class Sprite
{
	/**
	 * Both fields are bytes, so an id or offset must fit in -128 to 127.
	 */
	byte id;
	byte value;
	String text;
}
