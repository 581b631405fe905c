package com.dorverel.app;

/**
 * The per-entry arrays share one length, and each index across them describes one entry.
 */
final class Slot
{
	byte index;
	String label;
	byte[] links;
	byte[] nextIndices;
	byte[] weights;
	byte[] values;
	byte[] extras;
	String[] texts;

	Slot()
	{
	}
}
