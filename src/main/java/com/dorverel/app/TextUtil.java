package com.dorverel.app;

import com.dorverel.font.GameCore;

final class TextUtil
{
	/** Item names stand in the text pack from this id on, one per item id. */
	private static final int ITEM_NAMES = 150;

	/**
	 * Item id 3 reads text pack entry 153.
	 */
	static String getName(int itemId)
	{
		return GameCore.getTextString(ITEM_NAMES + itemId);
	}
}
