/*
 * A choice record whose six arrays are parallel, indexed by entry.
 */
package com.dorverel.app;

final class Slot
{
	byte id;
	String title;
	byte[] nextPhases;
	byte[] nextIndexes;
	byte[] statGains;
	byte[] progressGains;
	byte[] resultLevels;
	String[] labels;

	Slot()
	{
	}
}
