package com.dorverel.app;

/**
 * The player's items (by item id; 16..19 are the helper items of a timed choice), his
 * attributes (0 strength, 4 money ...), his standing with each character group, and flag bits.
 */
final class PlayerStats
{
	/** Points of standing that make one level with a character group. */
	private static final int POINTS_PER_LEVEL = 10;

	int[] items = new int[24];
	int[] attributes = new int[6];
	int[] groupPoints = new int[3];
	int flagBits;

	final void setFlagBit(int bit, boolean on)
	{
		// Java masks the shift count to five bits, so bit 32 lands on bit 0.
		if (on)
			flagBits |= 1 << bit;
		else
			flagBits &= ~(1 << bit);
	}

	/** Uses up one of the item, if the player has any. */
	final boolean useItem(int itemId)
	{
		if (items[itemId] <= 0)
			return false;
		items[itemId]--;
		return true;
	}

	final void addItem(int itemId)
	{
		items[itemId]++;
	}

	final void addStanding(int group, int delta)
	{
		groupPoints[group] += delta;
	}

	final int getLevel(int group)
	{
		// Integer division truncates toward zero: 25 points give level 2, and -15 give -1.
		return groupPoints[group] / POINTS_PER_LEVEL;
	}

	/** Adds delta to the attribute, or sets it to delta when absolute. */
	final void changeAttribute(int attribute, int delta, boolean absolute)
	{
		// No bound is applied either way.
		attributes[attribute] = absolute ? delta : attributes[attribute] + delta;
	}
}
