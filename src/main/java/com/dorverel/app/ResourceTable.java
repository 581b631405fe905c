/*
 * Holds id-keyed records in one shared static array. Both lookups scan it linearly and return the
 * first matching record's values or text, or null when no record matches.
 */
package com.dorverel.app;

final class ResourceTable
{
	int id;
	String name;
	String text;
	int[] values;
	static ResourceTable[] tables;

	/**
	 * Unlike getText, this reads tables without a null check, so tables must be set before it is
	 * called.
	 */
	public static int[] getValues(int id)
	{
		int[] result;
		int i = 0;
		while (true)
		{
			if (i < tables.length)
			{
				if (tables[i].id == id)
				{
					result = tables[i].values;
					break;
				}
			}
			else {
				result = null;
				break;
			}
			i += 1;
		}

		return result;
	}

	public static String getText(int id)
	{
		String str;
			if (tables != null)
			{
				int i = 0;
				while (true)
				{
					if (i < tables.length)
					{
						if (tables[i].id == id)
						{
							str = tables[i].text;
							break;
						}
					}
					else {
						str = null;
						break;
					}
					i += 1;
				}
			}
			else {
				str = null;
			}

		return str;
	}
}
