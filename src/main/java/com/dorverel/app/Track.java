/*
 * Walks a track's steps: reset rewinds, advance moves forward, and the getters read the current
 * step. steps must therefore be non-null and non-empty.
 */
package com.dorverel.app;

final class Track
{
	byte kind;
	byte targetId;
	byte nextPhase;
	byte nextIndex;
	byte arg4;
	boolean keep;
	byte conditionType;
	Sprite[] steps;
	private boolean finished;
	private int stepIndex = 0;

	final void reset()
	{
		this.stepIndex = 0;
		this.finished = false;
	}

	/**
	 * Past the end, the index clamps to the last step. With three steps, advancing from 2 clamps
	 * back to 2. The track finishes only if its condition holds; otherwise each later advance
	 * rechecks it.
	 */
	final void advance()
	{
		this.stepIndex += 1;	
		if (this.stepIndex >= steps.length)
		{			
			if (isConditionMet())
			{
				this.finished = true;
			}
			this.stepIndex = (steps.length - 1);
		}
	}

	final String getText()
	{
		return this.steps[this.stepIndex].text;
	}

	final int getValue()
	{
		return this.steps[this.stepIndex].value;
	}

	final int getId()
	{
		return this.steps[this.stepIndex].id;
	}

	final boolean isFinished()
	{
		return this.finished;
	}

	/**
	 * Type 1 reads GameState.flags[4] and type 2 reads flags[5]. Type 0 and any other value count
	 * as met.
	 */
	final boolean isConditionMet()
	{
		boolean result;
		switch (this.conditionType)
		{
			case 1:
				result = GameState.flags[4];
				return result;
			case 2:
				result = GameState.flags[5];
				return result;
			case 0:
				result = true;
				return result;
		}
		result = true;

		return result;
	}
}
