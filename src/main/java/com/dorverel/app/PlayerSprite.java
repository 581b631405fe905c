package com.dorverel.app;

import com.dorverel.font.GameCore;

/**
 * The walking player (sprite kind 10). The arrows or 2/4/6/8 move him over the place's map; the
 * map's collision layer stops him. args[0] is his energy.
 */
final class PlayerSprite extends Sprite2
{
	static final int ENERGY_MAX = 100;
	/** Pixels a tick. */
	private static final int STEP = 2;
	/** Walking animations follow the four standing ones. */
	private static final int WALK = 4;

	/** Facing: 0 up, 1 right, 2 down, 3 left. */
	int phase = 2;

	/** Adds amount to args[index] up to the maximum; false when it is already full. */
	final boolean canTakeItem(int index, int amount, boolean overfill)
	{
		if (!overfill && this.args[index] >= ENERGY_MAX)
			return false;
		// Overfill passes the cap: 95 plus 10 gives 105. Otherwise the sum stops at 100.
		this.args[index] = overfill ? this.args[index] + amount : Math.min(ENERGY_MAX, this.args[index] + amount);
		return true;
	}

	@Override
	void runScript()
	{
		applyAmbient();
		int dx = 0;
		int dy = 0;
		// Only the first held direction counts: up, then down, left, right. He never steps
		// diagonally.
		if (GameCore.isKeyHeld(1) || GameCore.isKeyHeld(8))
		{
			dy = -STEP;
			phase = 0;
		}
		else if (GameCore.isKeyHeld(2) || GameCore.isKeyHeld(14))
		{
			dy = STEP;
			phase = 2;
		}
		else if (GameCore.isKeyHeld(3) || GameCore.isKeyHeld(10))
		{
			dx = -STEP;
			phase = 3;
		}
		else if (GameCore.isKeyHeld(4) || GameCore.isKeyHeld(12))
		{
			dx = STEP;
			phase = 1;
		}
		boolean walking = dx != 0 || dy != 0;
		if (walking)
		{
			int x = getPixelX() + dx + this.collisionBox[0];
			int y = getPixelY() + dy + this.collisionBox[1];
			// The box is tested where it would stand, and a blocked step is dropped whole. Movers
			// never block him.
			if (!GameState.isBlocked(false, x, y, x + this.collisionBox[2] - 1, y + this.collisionBox[3] - 1))
				setPixelPosition(getPixelX() + dx, getPixelY() + dy);
		}
		setAnimationParam(phase + (walking ? WALK : 0), -1, false);
	}
}
