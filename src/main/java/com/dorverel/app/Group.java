/*
 * A group record filled by LevelData2.load, holding its id, category, weight and tracks.
 */
package com.dorverel.app;

final class Group
{
	byte id;
	byte category;
	byte weight;
	boolean enabled;
	Track[] tracks;
}
