/*
 * Parses one record from a byte buffer through GameState's sequential readers, then answers
 * lookups over the parsed groups, stages, tables and event bytes. load has to run first: every
 * array field stays null until it does, and it also stays null when its count byte is zero or
 * negative. findEnabledGroup, findEnabledIndex and getEnabledSlots share one scan over a per-stage
 * boolean array to choose the current stage. When that stage has 20 or more choices, shuffleSlots
 * turns them into a linked chain of 10. getPickedSlot draws one more choice from index 10 upward
 * of the first large mode-0 stage.
 */
package com.dorverel.app;

import com.dorverel.font.GameCore;

final class LevelData2
{
	private byte questId;
	private byte modeQ;
	private byte group;
	private byte tier;
	private byte revealKey;
	private byte revealedSpot;
	private byte priority;
	private byte valueW;
	private boolean activeAtStart;
	private boolean autoStart;
	private boolean listed;
	private boolean finale;
	private String titleText;
	private String infoText;
	private String footerText;
	/**
	 * Filled only by load. getGroupIds and pickRandomTrack iterate it without a null check, so at
	 * least one group must have been read before they are called.
	 */
	private Group[] groups;
	/**
	 * Index 0 is the default stage for the enabled scans, and each later stage's index lines up
	 * with the caller's boolean array.
	 */
	private LevelData[] stages;
	private byte[][] tables;
	public byte kind;
	public byte[] requiredItems;
	public byte[] requiredItemCounts;
	public byte[] requiredAttributes;
	public byte[] requiredAttributeValues;
	public byte rewardThreshold;
	public byte rewardValue;
	public byte[] rewardItems;
	private byte[] extraG;
	public byte[] rewardItemThresholds;
	public byte[] rewardAttributes;
	public byte[] rewardAttributeThresholds;
	public byte[] rewardAttributeAmounts;
	public byte[] unlockTargets;
	public byte[] unlockLevels;
	public byte[] unlockStates;

	public LevelData2()
	{
	}

	// With 20 or more slots, shuffles them and builds a linked chain of 10.
	private static Slot[] shuffleSlots(Slot[] slots)
	{
		Slot[] result;
		// A null choice list passes through as null. load leaves a stage's choices null when the
		// stage has none.
		if (slots == null)
		{
			result = null;
			return result;
		} else
		{
			if (slots.length >= 20)
			{
				// Each pass swaps slots[0] with the slot at an index from
				// GameCore.randomInRange(0, length). The caller's array, which is the stage's own
				// stored choices, is reordered in place and stays reordered for later calls.
				for (int i = 0; i < slots.length; i++)
				{
					int randomIndex = GameCore.randomInRange(0, slots.length);
					Slot tmp = slots[0];
					slots[0] = slots[randomIndex];
					slots[randomIndex] = tmp;
				}

				// The first ten shuffled slots become new Slot objects renumbered 0 to 9, so the
				// ids read from the data are replaced.
				Slot[] picked = new Slot[10];
				for (int i = 0; i < picked.length; i++)
				{
					picked[i] = new Slot();
					picked[i].id = (byte)i;
					picked[i].title = slots[i].title;
					// The entry count comes from the source slot's nextPhases. load leaves that
					// array null when a choice had no entries.
					int j = slots[i].nextPhases.length;
					picked[i].nextPhases = new byte[j];
					picked[i].nextIndexes = new byte[j];
					picked[i].statGains = new byte[j];
					picked[i].progressGains = new byte[j];
					picked[i].resultLevels = new byte[j];
					picked[i].labels = new String[j];

					for (int k = 0; k < j; k++)
					{
						// Routing is rewritten into a chain. Slot i sends every entry to phase 1
						// at index i + 1; for example, slot 3 points to index 4. The last slot, 9,
						// sends every entry to phase 0 at index 1.
						if (i == picked.length - 1)
						{
							picked[i].nextPhases[k] = 0;
							picked[i].nextIndexes[k] = 1;
						} else
						{
							picked[i].nextPhases[k] = 1;
							picked[i].nextIndexes[k] = (byte)(i + 1);
						}
						// Stat gains are never copied, so they stay zero in the picked slots.
						picked[i].progressGains[k] = slots[i].progressGains[k];
						picked[i].resultLevels[k] = slots[i].resultLevels[k];
						picked[i].labels[k] = slots[i].labels[k];
					}
					
				}
				
				result = picked;
			}
			else
				result = slots;
		}
		return result;
	}

	/**
	 * Reads a signed short length, then that many bytes decoded as UTF-8. A length of zero or
	 * below yields null and consumes nothing more. A failed decode also yields null, but its bytes
	 * are already consumed, so the reads after it stay aligned.
	 */
	private static String readString()
	{
		int i = GameState.readShort();
		String text;
		if (i <= 0) {
			text = null;
		} else {
			byte[] bytes = new byte[i];
			GameState.readBytes(bytes, i);
			try {
				text = new String(bytes, "UTF-8");
			} catch (Exception e) {
				text = null;
			}			
		}
		return text;
	}

	/**
	 * Points GameState's shared read position at the start of data and consumes it strictly in the
	 * order below. The record carries no field tags, so adding, removing or reordering any read
	 * shifts every later value. Counts are read as signed bytes, so a count byte above 127 arrives
	 * negative, and blocks that test for a count above zero skip it.
	 */
	public final void load(byte[] data)
	{
		GameState.setBuffer(data, 0);

		this.questId = GameState.readByte();
		this.modeQ = GameState.readByte();
		this.group = GameState.readByte();
		this.tier = GameState.readByte();
		this.revealKey = GameState.readByte();
		this.revealedSpot = GameState.readByte();
		this.priority = GameState.readByte();
		this.valueW = GameState.readByte();
		this.activeAtStart = GameState.readBoolean();
		this.autoStart = GameState.readBoolean();
		this.listed = GameState.readBoolean();
		this.titleText = readString();
		this.infoText = readString();

		// Each group is an id, category, weight and enabled flag, then a track count. Each track
		// is a step count followed by steps of id, value and string.
		int groupCount = GameState.readByte();
		if (groupCount > 0) {
			this.groups = new Group[groupCount];
			for (int j = 0; j < this.groups.length; j = (byte)(j + 1)) {
				Group group = new Group();
				group.id = GameState.readByte();
				group.category = GameState.readByte();
				group.weight = GameState.readByte();
				group.enabled = GameState.readBoolean();

				int trackCount = GameState.readByte();
				if (trackCount > 0) {
					group.tracks = new Track[trackCount];
					for (int t = 0; t < group.tracks.length; t = (byte)(t + 1)) {
						group.tracks[t] = new Track();
						int stepCount = GameState.readByte();
						// A group track gets a steps array even when its step count is zero. A
						// stage track's steps stay null in that case.
						group.tracks[t].steps = new Sprite[stepCount];
						for (int s = 0; s < group.tracks[t].steps.length; s = (byte)(s + 1)) {
							group.tracks[t].steps[s] = new Sprite();
							group.tracks[t].steps[s].id = GameState.readByte();
							group.tracks[t].steps[s].value = GameState.readByte();
							group.tracks[t].steps[s].text = readString();
						}

					}
				}
				this.groups[j] = group;
			}
		}

		// Only a byte of exactly 1 sets finale; 0 and every other value clear it.
		this.finale = (GameState.readByte() == 1);

		int tableCount = GameState.readByte();
		if (tableCount > 0) {
			this.tables = new byte[tableCount][];
			for (int t = 0; t < this.tables.length; t = (byte)(t + 1))
			{
				// Each table carries its own length byte, so rows can differ in size.
				int size = GameState.readByte();
				this.tables[t] = new byte[size];
				for (int c = 0; c < size; c++)
				{					
					this.tables[t][c] = GameState.readByte();
				}
				
			}
		}

		this.kind = GameState.readByte();

		// Required items arrive as interleaved pairs of an item byte and a count byte. Required
		// attributes below use the same pair layout.
		int requiredItemCount = GameState.readByte();
		if (requiredItemCount > 0) {
			this.requiredItems = new byte[requiredItemCount];
			this.requiredItemCounts = new byte[requiredItemCount];
			for (int k = 0; k < requiredItemCount; k++)
			{
				this.requiredItems[k] = GameState.readByte();
				this.requiredItemCounts[k] = GameState.readByte();
			}

		}

		int requiredAttributeCount = GameState.readByte();
		if (requiredAttributeCount > 0) {
			this.requiredAttributes = new byte[requiredAttributeCount];
			this.requiredAttributeValues = new byte[requiredAttributeCount];
			for (int k = 0; k < requiredAttributeCount; k++)
			{
				this.requiredAttributes[k] = GameState.readByte();
				this.requiredAttributeValues[k] = GameState.readByte();
			}
		}


		// Each stage is read in a fixed order: mode, tracks, choices, two paired layer blocks,
		// then event bytes.
		int stageCount = GameState.readByte();
		if (stageCount > 0) {
			this.stages = new LevelData[stageCount];
			for (int st = 0; st < this.stages.length; st = (byte)(st + 1)) {
				this.stages[st] = new LevelData();
				this.stages[st].mode = GameState.readByte();

				// A stage track is seven header bytes (kind, target, next phase, next index, arg4,
				// keep flag, condition type) followed by its steps. The steps stay null when the
				// step count is zero.
				int defCount = GameState.readByte();
				if (defCount > 0) {
					this.stages[st].tracks = new Track[defCount];
					for (int d = 0; d < defCount; d++)
					{						
						this.stages[st].tracks[d] = new Track();
						this.stages[st].tracks[d].kind = GameState.readByte();
						this.stages[st].tracks[d].targetId = GameState.readByte();
						this.stages[st].tracks[d].nextPhase = GameState.readByte();
						this.stages[st].tracks[d].nextIndex = GameState.readByte();
						this.stages[st].tracks[d].arg4 = GameState.readByte();
						this.stages[st].tracks[d].keep = GameState.readBoolean();
						this.stages[st].tracks[d].conditionType = GameState.readByte();

						int stepCount = GameState.readByte();
						if (stepCount > 0)
						{
							this.stages[st].tracks[d].steps = new Sprite[stepCount];
							for (int s = 0; s < stepCount; s = (byte)(s + 1))
							{
								this.stages[st].tracks[d].steps[s] = new Sprite();
								this.stages[st].tracks[d].steps[s].id = GameState.readByte();
								this.stages[st].tracks[d].steps[s].value = GameState.readByte();
								this.stages[st].tracks[d].steps[s].text = readString();
							}							
						}						
					}

				}

				// Each choice is an id and a title, then an entry count. Each entry supplies next
				// phase, next index, stat gain, progress gain, result level and a label, stored
				// into the Slot's parallel arrays.
				int slotCount = GameState.readByte();
				if (slotCount > 0)
				{
					this.stages[st].choices = new Slot[slotCount];
					for (int d = 0; d < slotCount; d = (byte)(d + 1))
					{
						this.stages[st].choices[d] = new Slot();
						this.stages[st].choices[d].id = GameState.readByte();
						this.stages[st].choices[d].title = readString();

						int entryCount = GameState.readByte();
						if (entryCount > 0)
						{
							this.stages[st].choices[d].nextPhases = new byte[entryCount];
							this.stages[st].choices[d].nextIndexes = new byte[entryCount];
							this.stages[st].choices[d].statGains = new byte[entryCount];
							this.stages[st].choices[d].progressGains = new byte[entryCount];
							this.stages[st].choices[d].resultLevels = new byte[entryCount];
							this.stages[st].choices[d].labels = new String[entryCount];

							for (int e = 0; e < entryCount; e = (byte)(e + 1))
							{								
								this.stages[st].choices[d].nextPhases[e] = GameState.readByte();
								this.stages[st].choices[d].nextIndexes[e] = GameState.readByte();
								this.stages[st].choices[d].statGains[e] = GameState.readByte();
								this.stages[st].choices[d].progressGains[e] = GameState.readByte();
								this.stages[st].choices[d].resultLevels[e] = GameState.readByte();
								this.stages[st].choices[d].labels[e] = readString();
							}
						}						
					}
					
				}

				// layer0 and layer1 are read as interleaved pairs sharing one count, and layer2
				// and layer3 likewise below. Each pair of arrays is therefore allocated with equal
				// length.
				int layerCountA = GameState.readByte();
				if (layerCountA > 0)
				{
					this.stages[st].layer0 = new byte[layerCountA];
					this.stages[st].layer1 = new byte[layerCountA];
					for (int k = 0; k < layerCountA; k = (byte)(k + 1))
					{
						this.stages[st].layer0[k] = GameState.readByte();
						this.stages[st].layer1[k] = GameState.readByte();
					}				
				}

				int layerCountB = GameState.readByte();
				if (layerCountB > 0)
				{
					this.stages[st].layer2 = new byte[layerCountB];
					this.stages[st].layer3 = new byte[layerCountB];
					for (int k = 0; k < layerCountB; k = (byte)(k + 1))
					{
						this.stages[st].layer2[k] = GameState.readByte();
						this.stages[st].layer3[k] = GameState.readByte();
					}				
				}

				// Events stay null rather than empty when the count is zero. getFirstHint relies
				// on this before it reads element 0.
				int eventCount = GameState.readByte();
				if (eventCount > 0)
				{
					this.stages[st].events = new byte[eventCount];
					for (int k = 0; k < eventCount; k = (byte)(k + 1))
					{
						this.stages[st].events[k] = GameState.readByte();
					}					
				}				
			}
		}

		// rewardThreshold and rewardValue are stored as read and do not size any array here.
		this.rewardThreshold = GameState.readByte();
		this.rewardValue = GameState.readByte();

		// Reward items are triples. The middle byte goes to extraG and must still be read here, or
		// the thresholds and every later field would be misaligned.
		int rewardItemCount = GameState.readByte();
		if (rewardItemCount > 0)
		{
			this.rewardItems = new byte[rewardItemCount];
			this.extraG = new byte[rewardItemCount];
			this.rewardItemThresholds = new byte[rewardItemCount];

			for (int k = 0; k < rewardItemCount; k = (byte)(k + 1))
			{
				this.rewardItems[k] = GameState.readByte();
				this.extraG[k] = GameState.readByte();
				this.rewardItemThresholds[k] = GameState.readByte();
			}
		}

		// Attribute rewards and the unlocks below are triples, each block sharing one count.
		int rewardAttributeCount = GameState.readByte();
		if (rewardAttributeCount > 0)
		{
			this.rewardAttributes = new byte[rewardAttributeCount];
			this.rewardAttributeThresholds = new byte[rewardAttributeCount];
			this.rewardAttributeAmounts = new byte[rewardAttributeCount];

			for (int k = 0; k < rewardAttributeCount; k = (byte)(k + 1))
			{
				this.rewardAttributes[k] = GameState.readByte();
				this.rewardAttributeThresholds[k] = GameState.readByte();
				this.rewardAttributeAmounts[k] = GameState.readByte();
			}
		}

		int unlockCount = GameState.readByte();
		if (unlockCount > 0)
		{
			this.unlockTargets = new byte[unlockCount];
			this.unlockLevels = new byte[unlockCount];
			this.unlockStates = new byte[unlockCount];

			for (int k = 0; k < unlockCount; k = (byte)(k + 1))
			{
				this.unlockTargets[k] = GameState.readByte();
				this.unlockLevels[k] = GameState.readByte();
				this.unlockStates[k] = GameState.readByte();
			}
		}

		// The footer string is the last value read; nothing checks that the buffer ends here.
		this.footerText = readString();
	}

	/**
	 * Returns the ids of groups in the given category, in order, or null when none match. It
	 * needs groups to be non-null.
	 */
	final byte[] getGroupIds(int category)
	{
		// The count is a byte, matching the byte-sized group count. The first pass sizes the
		// result and the second copies ids in group order. Example: categories 2, 5, 2 asked for 2
		// give a two-element array holding the first and third ids.
		byte count = 0;
		for (int i = 0; i < this.groups.length; i++)
		{
			if (this.groups[i].category == category)
			{
				count++;
			}
		}
		byte[] result;
		if (count> 0)
		{		
			result = new byte[count];
			
			int k = 0;
			for (int j = 0; j < this.groups.length; j++)
			{
				if (this.groups[j].category == category)
				{
					result[k]= this.groups[j].id;					
					k++;
				}
			}
		}
		else
			result = null;

		return result;
	}

	public final LevelData[] getStages()
	{
		return this.stages;
	}

	/**
	 * When enabled[0] is false, stage 0's tracks are returned without checking its mode. Otherwise
	 * the scan from index 1 returns the first mode-0 stage whose flag is false while the flag
	 * before it is true, or null when no stage fits. enabled needs an entry for every stage.
	 * Example: flags true, true, false over three mode-0 stages select stage 2.
	 */
	public final Track[] findEnabledGroup(boolean[] enabled)
	{
		Track[] tracks;
		if (enabled[0])
		{
			int i = 1;
			while (true)
			{
				if (i < this.stages.length)
				{
					if (this.stages[i].mode == 0)
					{
						if (!enabled[i] && enabled[i - 1])
						{
							tracks = this.stages[i].tracks;
							break;
						}

					}
				}
				else
				{
					tracks = null;
					break;
				}
				i++;
			}
		}
		else
			tracks = this.stages[0].tracks;

		return tracks;
	}

	/**
	 * Gives group only when the tier asked for is this record's, and -1 otherwise.
	 */
	final byte getGroupAt(int tier)
	{
		byte result;
		if (tier == this.tier)
			result = this.group;

		else
			result = (byte)-1;

		return result;
	}

	/**
	 * Uses the same scan as findEnabledGroup but returns the index: 0 when enabled[0] is false,
	 * and -1 when no stage qualifies. With flags true, false and stage 1 in mode 0, the result is
	 * 1.
	 */
	public final int findEnabledIndex(boolean[] enabled)
	{
		int result;
		
		if (enabled[0])
		{
			int i = 1;
			while (true)
			{
				if (i < this.stages.length)
				{
					if (this.stages[i].mode == 0)
					{
						if (!enabled[i] && enabled[i - 1])
						{
							result = i;
							break;
						}
					}
				}

				else
				{
					result = -1;
					break;
				}

				i++;
			}

		} else 
			result = 0;

		return result;
	}

	final byte[][] getTables()
	{
		return this.tables;
	}

	final byte getQuestId()
	{
		return this.questId;
	}

	/**
	 * Returns the first stage whose event bytes contain the value, or -1.
	 */
	final int indexOf(int value)
	{
		int result;
		int j;
		int i = 0;
		while (true)
		{
			if (i < this.stages.length)
			{
				// Stages without events are skipped. Each event byte compares as a signed number,
				// so a value above 127 never matches. Example: events [5] in stage 0 and [7, 9] in
				// stage 2 give 2 for value 9.
				if (this.stages[i].events != null)
				{
					j = 0;
					while (true)
					{
						if (j < this.stages[i].events.length)
						{
							if (this.stages[i].events[j] == value)
							{
								// Returning here leaves both loops at the first hit, so -1 is
								// reached only after every stage has been checked.
								return i;
							}
						}
						else {
							break;
						}
						j++;
					}
				}

			} else {
				result = -1;
				break;
			}
			i++;
		}

		return result;
	}

	/**
	 * Uses the same stage choice as findEnabledGroup, then passes that stage's choices through
	 * shuffleSlots.
	 */
	public final Slot[] getEnabledSlots(boolean[] enabled)
	{
		Slot[] slotList;
		if (enabled[0])
		{
			int i = 1;
			while (true)
			{
				if (i < this.stages.length)
				{
					if (this.stages[i].mode == 0)
					{
						if (!enabled[i] && enabled[i - 1])
						{
							// For a stage with 20 or more choices, shuffleSlots returns a new
							// ten-slot array. Otherwise it returns the stage's stored array
							// itself, so changing those slots changes the stage.
							slotList = shuffleSlots(this.stages[i].choices);
							break;
						}
					}
				}
				else
				{
					slotList = null;
					break;
				}
				i++;
			}
		}
		else
			slotList = shuffleSlots(this.stages[0].choices);

		return slotList;
	}

	final byte getGroup()
	{
		return this.group;
	}

	/**
	 * Returns the first event byte of the stage, or -1 when the index is too large or the
	 * stage has none. A negative index throws.
	 */
	final int getFirstHint(int stageIndex)
	{

		int result;
		
		if (stageIndex < this.stages.length)
		{
			if (this.stages[stageIndex].events != null)
			{
				// load allocates events only for a positive count, so a non-null array always has
				// an element 0.
				result = this.stages[stageIndex].events[0];
			}
			else
				result = -1;

		}
		else
			result = -1;

		return result;
	}

	final byte getTier()
	{
		return this.tier;
	}

	/**
	 * Picks a random track from the first group with this id, or returns null if no group
	 * matches. A matching group must have tracks.
	 */
	public final Track pickRandomTrack(int id)
	{
		Track result = null;

		for (int i = 0; i < this.groups.length; i++)
		{
			if (this.groups[i].id != id)
			{
				continue;
			}

			Group match = this.groups[i];
			int index = GameCore.randomInRange(0, match.tracks.length);
			result = match.tracks[index];
			break;
		}

		return result;
	}

	final byte getPriority()
	{
		return this.priority;
	}

	/**
	 * Gives the index of the activity spot that this record reveals for key (revealKey), or -1.
	 */
	final int getRevealedSpot(int key)
	{
		return key == this.revealKey ? this.revealedSpot : -1;
	}
	final byte getValueW()
	{
		return this.valueW;
	}

	final String getFooterText()
	{
		return this.footerText;
	}

	final String getTitleText()
	{
		return this.titleText;
	}

	final String getInfoText()
	{
		return this.infoText;
	}

	final boolean startsActive()
	{
		return this.activeAtStart;
	}

	final boolean isAutoStart()
	{
		return this.autoStart;
	}

	final boolean isListed()
	{
		return this.listed;
	}

	/**
	 * Draws from index 10 upward, so it skips the range that shuffleSlots turns into the chain. Like
	 * hasLargeStage, it passes over stages with no choices.
	 */
	public final Slot getPickedSlot()
	{
		Slot result = null;

		for (int i = 0; i < this.stages.length; i++)
		{
			if (this.stages[i].mode != 0)
			{
				continue;
			}

			Slot[] groups = this.stages[i].choices;
			// A stage qualifies only with mode 0 and 20 or more choices, so only the first such
			// stage is drawn from.
			if (groups == null || groups.length < 20)
			{
				continue;
			}

			// For a stage with 25 choices, the index comes from GameCore.randomInRange(10, 25).
			int randomIndex = GameCore.randomInRange(10, groups.length);
			result = groups[randomIndex];
			break;
		}

		return result;
	}

	/**
	 * True when some mode-0 stage has at least 20 choices, which is the size shuffleSlots needs.
	 */
	public final boolean hasLargeStage()
	{
		boolean result = false;
		for (int i = 0; i < this.stages.length; i++)
		{
			if (this.stages[i].mode == 0)
			{
				if (this.stages[i].choices != null)
				{
					if (this.stages[i].choices.length >= 20)
					{
						result = true;
						break;
					}
				}
			}
		}

		return result;
	}

	public final boolean isFinale()
	{
		return this.finale;
	}
}
