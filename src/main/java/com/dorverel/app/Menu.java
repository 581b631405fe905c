package com.dorverel.app;

/**
 * A menu screen over the world, opened by id (GameState.openMenu) until it is closed.
 */
final class Menu
{
	final int id;
	private boolean closed;

	Menu(int id)
	{
		this.id = id;
	}

	final void close()
	{
		// Closing is one-way; nothing here reopens it, and openMenu builds a new Menu.
		closed = true;
	}

	final boolean isClosed()
	{
		return closed;
	}
}
