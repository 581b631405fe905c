/*
 * Checks a string from GameState.decode against GameState.licensed. On a match it sets
 * licenseState to 2 and plays sound 3; otherwise it sets 1 and plays sound 4.
 */
package com.dorverel.app;

import com.dorverel.font.GameCore;

final class StartupThread extends Thread
{
	@Override
	public final void run()
	{		
		String licenseCode = GameState.decode(GameCore.randomInRange(216, 220));

		if (GameState.verify(licenseCode, GameState.licensed))
		{
			GameState.licenseState = 2;
			SoundManager.play(3);
		}
		else
		{
			GameState.licenseState = 1;
			SoundManager.play(4);
		}

	}
}
