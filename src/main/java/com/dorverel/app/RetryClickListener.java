/*
 * Dialog click handler that records the click time in JMIDlet.lastClickTime. When a dialog is
 * active and its kind is 4, 5 or 11, it starts sound 0 looping.
 */
package com.dorverel.app;

import android.content.DialogInterface;

final class RetryClickListener implements DialogInterface.OnClickListener
{
	private GameState state;

	RetryClickListener(GameState gameState)
	{
		this.state = gameState;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which)
	{		
		JMIDlet.lastClickTime = System.currentTimeMillis();
        if (GameState.dialogActive)
        {
        	switch (GameState.dialogKind)
        	{
        		case 4:
        		case 5:
        		case 11:
        			SoundManager.playLooped(0);
        		break;
        	}

        }

	}
}
