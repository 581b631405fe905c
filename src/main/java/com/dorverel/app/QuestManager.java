/*
 * Runs the quests of a chapter: it loads the chapter's records from a packed resource and keeps
 * each record's state, stage flags, progress and result level in parallel arrays. It also drives
 * the dialogue and choice screens of the record that is running. loadChapter must run first
 * because it allocates those arrays. selectRecord or tryAutoSelect then start a record, after
 * which update and render run each frame and step through text entries and timed choices,
 * following each step's next phase and index. Results come in through markDone and fail, which
 * mark stages done and call checkCompletions; that method closes finished records, unlocks locked
 * ones whose prerequisites hold, grants rewards and reports completed groups. All state lives in
 * static fields, while input, sprites, prompts and player stats come from GameState.
 */
package com.dorverel.app;

import com.dorverel.font.GameCore;
import com.dorverel.font.AnimationPlayer;
import com.dorverel.font.Sprite;

final class QuestManager {
    /**
     * Selects how render and update treat the running record: 0 shows the text entry at stepIndex,
     * 1 the choice at stepIndex, and 2 a retry or failure step. Each step's nextPhase value, or a
     * choice's nextPhases value, sets it.
     */
    private static int displayMode = 0;
    private static final int MODE_TEXT    = 0;
    private static final int MODE_CHOICE  = 1;
    private static final int MODE_PROGRESS = 2;

    /**
     * Highlighted option of the current choice. It wraps within the option count, and it is the
     * option applied when the choice is confirmed or times out.
     */
    private static int cursor = 0;
    /**
     * True while a record's steps are running. When false, render and update only handle the
     * footer message.
     */
    private static boolean hasTarget = false;

    private static Track currentEntry;
    private static Slot currentChoice;

    /**
     * Steps of the running record, set by selectRecord. stepIndex indexes entries in text mode and
     * choices in choice mode, so the data decides which array each index refers to.
     */
    private static Track[] entries;
    private static Slot[] choices;

    private static int stepIndex = 0;
    private static boolean abandoned = false;
    /**
     * Record index of the last group match in selectRecord. It is set even when that record has no
     * enabled entries, while activeRecord is set only when entries were found.
     */
    private static int currentIdx;
    private static LevelData2[] records;

    /**
     * done, states, progress and levels are parallel arrays indexed by record and allocated by
     * loadChapter. done[i] holds one flag per stage of record i.
     */
    static boolean[][] done;
    static int[] states;     // 0=active, 1=locked, 2=complete, 3=skipped
    /**
     * Score collected by each record. markDone overwrites it, and confirmed choices add to it.
     * checkCompletions compares it against the record's reward thresholds.
     */
    static int[] progress;
    /**
     * Result level of the last confirmed choice for each record. applyUnlocks matches it against
     * each unlock's required level.
     */
    static int[] levels;

    /**
     * Group whose record is running. It also picks the footer, the speaker name text and the
     * portrait sheet and animation.
     */
    public static int slot;
    public static byte[] saveData = null;
    public static byte[] saveBackup = null;
    /**
     * Current tier, 15 until it is changed. Record lookups, badge updates and the HUD fallback
     * compare against it.
     */
    public static int tier = 15;
    /**
     * Highest priority among active records, refreshed at the end of each checkCompletions call.
     */
    public static int topPriority = 0;
    public static boolean pendingExit = false;

    public static int entryX = -1;
    public static int entryY = -1;
    public static int entryPhase = 0;

    private static boolean finished = false;
    /**
     * Time spent on the current choice, summed from frameDelta. When it reaches 12000 the choice
     * confirms itself, and render uses it to fill the timeout bar.
     */
    private static int choiceTime = 0;
    public static int stage = 0;
    public static int chapter = 0;
    /**
     * One footer per group 0..2, taken from the last record completed in that group.
     */
    private static String[] footers = new String[3];
    public static int itemsTaken = 0;
    public static boolean[] groupDone = new boolean[3];

    public static boolean autoAdvance = true;

    /**
     * Record count per chapter. It has twelve entries, so loadChapter accepts chapters 0..11.
     */
    private static int[] recordCounts = {15, 18, 15, 11, 13, 14, 11, 14, 13, 12, 11, 16};

    public static boolean[] seen = null;

    static Sprite2 lastHit = null;
    /**
     * Indexed by the spot index found in revealSpot. -1 means that hint gets no overlay.
     */
    public static final int[] spotMarkers = {-1, -1, 8, 15, 10, 11, 7, 9, 12, 13};
    public static Sprite2 hintBanner = null;
    public static boolean[] flags = null;
    private static int activeRecord = -1;
    private static int activeLine = -1;
    public static String message = null;

    /**
     * Sprite type looked up for a finished entry, indexed by the entry's kind. Index 0 is never
     * read because kind 0 skips the lookup.
     */
    private static int[] messageIds = {
        -1, 10, 11, 12, 60, 61, 62, 63, 64
    };

    /**
     * Portrait players created lazily by drawDialog: promptBubble for speaker 0 and nameBubble for
     * speaker 1. clearPending drops both, so the next step builds new ones with its own animation.
     */
    private static AnimationPlayer promptBubble = null;
    private static AnimationPlayer nameBubble = null;
    /**
     * Number of characters of the current text revealed so far. It grows by one on each drawn
     * frame.
     */
    private static int textPos = 0;
    /**
     * Set by the key 13 item. It freezes choiceTime until the choice is confirmed.
     */
    private static boolean timerStopped = false;

    /**
     * Replaces all record data with the given chapter's, so earlier states, stage flags and
     * progress are lost. The parameter shadows the chapter field, which this method leaves
     * unchanged.
     */
    public static void loadChapter(int chapter) {
        String fileName = "/FMON" + chapter + ".png";
        int count = recordCounts[chapter];

        records = new LevelData2[count];
        done = new boolean[count][];
        states = new int[count];
        progress = new int[count];
        levels = new int[count];

        // A group is shown as completed only once per chapter. Clearing these flags lets the
        // completion hint fire again for the new chapter.
        for (int i = 0; i < groupDone.length; i++) {
            groupDone[i] = false;
        }

        itemsTaken = 0;

        // Record i is read from compressed entry i of the pack, so the order in the pack fixes the
        // record indexes used everywhere else.
        GameCore.openPack(fileName);

        for (int i = 0; i < count; i++) {
            byte[] bytes = GameCore.decompressLzma(i);
            records[i] = new LevelData2();
            records[i].load(bytes);

            // Records start active (0) or locked (1). Locked records wait for checkCompletions to
            // unlock them.
            if (records[i].startsActive()) {
                states[i] = 0;
            } else {
                states[i] = 1;
            }

            LevelData[] levelData = records[i].getStages();
            // One done flag per stage. checkCompletions treats a record as finished once all of
            // its flags are true, so a record with zero stages counts as done at the next check.
            done[i] = new boolean[levelData.length];
        }

        GameCore.closeResource();
    }

    /**
     * Starts the first available record of the group at the tier. Only that first match is tried.
     * If it has no enabled group, the loop stops and the group's footer is shown instead.
     */
    public static void selectRecord(int tier, int group) {
        // The step state is cleared before searching, so a search that finds nothing still leaves
        // no step running.
        slot = group;
        displayMode = 0;
        stepIndex = 0;
        abandoned = false;
        activeRecord = -1;
        activeLine = -1;

        for (int i = 0; i < records.length; i++) {
            // Matches the record's group at the given tier, not its main group from getGroup.
            if (states[i] == 0 && records[i].getGroupAt(tier) == group) {
                currentIdx = i;
                // Both lookups receive the record's done flags. activeLine, set below, is the flag
                // that fail marks when the line ends.
                entries = records[i].findEnabledGroup(done[currentIdx]);
                choices = records[i].getEnabledSlots(done[currentIdx]);

                if (entries != null) {
                    activeRecord = i;
                    activeLine = records[i].findEnabledIndex(done[currentIdx]);
                    // The first entry is reset so its step starts fresh.
                    currentEntry = entries[0];
                    currentEntry.reset();
                    hasTarget = true;
                    return;
                }
                break;
            }
        }

        // footers holds the footer of the last completed record per group. It may be null, in which
        // case render and update show nothing.
        message = footers[slot];
        hasTarget = false;
    }

    /**
     * Sets, rather than adds to, the progress of every active record that contains targetValue. A
     * non-incremental call gives 0; an incremental call gives statValue when it is positive, else
     * 1. For example, an incremental call with statValue 0 stores 1.
     */
    public static void markDone(int targetValue, int statValue, boolean incremental) {
        for (int i = 0; i < records.length; i++) {
            if (states[i] == 0) {
                int index = records[i].indexOf(targetValue);
                if (index != -1) {
                    done[i][index] = true;

                    if (!incremental) {
                        progress[i] = 0;
                    } else if (statValue > 0) {
                        progress[i] = statValue;
                    } else {
                        progress[i] = 1;
                    }

                    // Runs once for each matching record, so one call can complete several
                    // records.
                    checkCompletions();
                }
            }
        }
    }

    /**
     * Only badge id 0 has a sprite lookup; for any other id the call does nothing. Arg 0 becomes 1
     * when visible and 0 otherwise.
     */
    private static void updateBadge(int badgeId, boolean visible) {
        if (badgeId == 0) {
            Sprite2 badge = Sprite2.findByType(12, badgeId);
            if (badge != null) {
                badge.setArg(0, visible ? 1 : 0);
            }
        }
    }

    /**
     * Draws the footer dialog when no record runs, and otherwise the current text entry or choice
     * panel; progress mode draws nothing. Returns at once while GameState.LOCKED is set.
     */
    public static void render(javax.microedition.lcdui.Graphics g) {
        if (GameState.LOCKED) {
            return;
        }

        if (!hasTarget) {
            if (message != null) {
                drawDialog(g, 1, 0, message);
            }
        } else {
            switch (displayMode) {
                case MODE_TEXT:
                    // Reads the entry again on each frame, since update may have moved stepIndex.
                    currentEntry = entries[stepIndex];
                    String text = GameState.stripMarkup(currentEntry.getText());
                    // The marker rect is found in the raw entry text, not in the stripped and
                    // formatted text that is drawn.
                    int[] rect = GameState.findMarkerRect(currentEntry.getText());
                    text = GameState.formatText(text);
                    drawDialog(g, currentEntry.getId(), currentEntry.getValue(), text);
                    if (rect != null) {
                        // The bubble is centred on the rect: a rect of 100, 40, 60, 20 gives
                        // position 130, 50.
                        GameState.bubble.setPosition(
                            rect[0] + rect[2] / 2,
                            rect[1] + rect[3] / 2
                        );
                        GameState.bubble.update(GameState.frameDelta);
                        GameState.bubble.draw();
                    }
                    break;

                case MODE_CHOICE:
                    // Dims the whole 480 by 320 screen behind the panel.
                    GameCore.setFillColor(0x78000000);
                    GameCore.blitClipped(g, 0, 0, 480, 320);
                    // Paired with g.translate(-120) after the options. Any early exit between them would
                    // have to undo this offset too.
                    g.translate(120);

                    Sprite panel = GameState.sprites[9];
                    Sprite fontSprite = GameState.font;
                    currentChoice = choices[stepIndex];
                    String title = currentChoice.title;
                    String[] options = currentChoice.labels;
                    // Two or fewer options use panel frame 15, and more use frame 14. Modules 0..3
                    // of the frame are the item cells, and modules from 4 onward are the option
                    // cells.
                    boolean wide = options.length <= 2;

                    int frame;
                    if (wide) {
                        frame = 15;
                        panel.paintFrameWithFlags(g, frame, 0, 0, 0, 0);
                    } else {
                        frame = 14;
                        panel.paintFrameWithFlags(g, frame, 0, 0, 0, 0);
                    }

                    GameState.drawItemKeys(panel, frame, new int[]{49, 51, 55, 57});
                    int[][] cells = new int[4][];
                    for (int i = 0; i < 4; i++) {
                        cells[i] = new int[4];
                        panel.getModuleTransform(frame, 0, i, cells[i], 0);
                    }

                    Sprite icons = GameState.sprites[20];
                    GameState.font.setFrame(0);

                    // The four cells show the counts of items 16, 18, 17 and 19, the same items
                    // spent by keys 7, 9, 13 and 15 in update. Icons and counts are drawn to
                    // GameCore.currentGraphics rather than g.
                    icons.paintFrameWithFlags(GameCore.currentGraphics, 16, 0, cells[0][0] + 18 + 8, cells[0][1] + 6 + 8, 0);
                    GameState.font.drawText(GameCore.currentGraphics, "" + GameState.playerStats.items[16], cells[0][0] + 18 + 16, cells[0][1] + 6, 20);
                    icons.paintFrameWithFlags(GameCore.currentGraphics, 18, 0, cells[1][0] + 18 + 8, cells[1][1] + 6 + 8, 0);
                    GameState.font.drawText(GameCore.currentGraphics, "" + GameState.playerStats.items[18], cells[1][0] + 18 + 16, cells[1][1] + 6, 20);
                    icons.paintFrameWithFlags(GameCore.currentGraphics, 17, 0, cells[2][0] + 18 + 8, cells[2][1] + 6 + 8, 0);
                    GameState.font.drawText(GameCore.currentGraphics, "" + GameState.playerStats.items[17], cells[2][0] + 18 + 16, cells[2][1] + 6, 20);
                    icons.paintFrameWithFlags(GameCore.currentGraphics, 19, 0, cells[3][0] + 18 + 8, cells[3][1] + 6 + 8, 0);
                    GameState.font.drawText(GameCore.currentGraphics, "" + GameState.playerStats.items[19], cells[3][0] + 18 + 16, cells[3][1] + 6, 20);

                    fontSprite.setFrame(0);
                    fontSprite.drawMultiline(g, GameState.font.wrapText(title, 200), 20, 47, 6);

                    for (int i = 0; i < options.length; i++) {
                        int[] cell = new int[4];
                        panel.getModuleTransform(frame, 0, i + 4, cell, 0);

                        if (i == cursor) {
                            // Timeout bar of the highlighted option. With a cell 104 wide and
                            // choiceTime 6000, it fills (104 - 4) * 6000 / 12000 = 50 pixels.
                            int barWidth = (cell[2] - 4) * choiceTime / 12000;
                            GameCore.setColor(0xFFFF00);
                            GameCore.drawRect(cell[0], cell[1], cell[2], cell[3]);
                            GameCore.fillRect(cell[0] + 2, cell[1] + 2, barWidth, cell[3] - 4);
                        }

                        if (choiceTime >= 12000) {
                            fontSprite.setFrame(0);
                        }

                        // Each label is wrapped to the cell width minus 10 and drawn centred
                        // vertically using cell[3] >> 1.
                        fontSprite.drawMultiline(g, GameState.font.wrapText(options[i], cell[2] - 10), cell[0] + 2, cell[1] + (cell[3] >> 1), 6);
                    }

                    g.translate(-120);
                    break;

                case MODE_PROGRESS:
                    break;
            }
        }
    }

    /**
     * Types the text out one character per call and draws the speaker's portrait, name and panel.
     * Empty text ends the step at once through finishStep instead of drawing. Speaker 0 uses the
     * prompt portrait and name text 0, speaker 1 uses the group portrait and name text slot + 1,
     * and other speakers have no portrait or name.
     */
    private static void drawDialog(javax.microedition.lcdui.Graphics g, int speaker, int offset, String text) {
        if (GameState.isEmptyText(text)) {
            finishStep();
            return;
        }

        int yOffset = 0;
        // Speaker 2 with offset 5 blacks out the screen and moves the text to y 128 without the
        // panel. Any other offset draws the normal panel.
        if (speaker == 2) {
            if (offset == 5) {
                g.setColor(0);
                g.fillRect(0, 0, 480, 320);
            }
            if (offset == 5) {
                yOffset = 1;
            } else {
                yOffset = 0;
            }
        }

        int maxLen = text.length();
        // For the text "Hi", the first call shows "H" and the second "Hi". The third clamps
        // textPos to 2 and sets finished, which update needs before an input can end the step.
        textPos++;
        if (textPos > maxLen) {
            textPos = maxLen;
            finished = true;
        }

        // a backslash and the character after it are revealed together
        if (text.charAt(textPos - 1) == 92) {
            textPos++;
        }

        String visibleText = text.substring(0, textPos);
        // The portrait animations are chosen only when a bubble is first created: the slot's base
        // plus the step's value. Later changes have no effect until clearPending drops it.
        int bubbleX = GameState.portraitAnims[slot] + offset;
        // Example: attributes[5] of 2 and offset 1 give 1 + 2 * 14 + 8 = 37.
        int promptX = offset + (GameState.playerStats.attributes[5] * 14 + 8);

        if (nameBubble == null && speaker == 1) {
            nameBubble = new AnimationPlayer(GameState.sprites[GameState.portraitSheets[slot]], 480, 235);
            nameBubble.play(bubbleX);
        }

        if (promptBubble == null && speaker == 0) {
            promptBubble = new AnimationPlayer(GameState.sprites[14], 0, 235);
            promptBubble.play(promptX);
        }

        String name = null;
        // Portraits are hidden while a player exists and reports finished; update freezes text
        // steps in the same case.
        boolean hidden = (GameState.player == null || !GameState.player.isFinished()) ? false : true;

        if (speaker == 1) {
            if (!hidden) {
                nameBubble.draw();
            }
            name = GameCore.getTextString(slot + 1);
        } else if (speaker == 0) {
            if (!hidden) {
                promptBubble.draw();
            }
            name = GameCore.getTextString(0);
        }

        // The panel and speaker name are drawn only in the normal layout.
        if (yOffset == 0) {
            GameCore.setFillColor(0xAA000000);
            GameCore.blitClipped(g, 0, 235, 480, 85);
            GameCore.setColor(0xFFFFFF);
            GameCore.drawRect(1, 235, 477, 85);
            GameState.font.setFrame(2);
            GameState.font.drawText(g, name, 3, 240, 20);
        }

        // Text starts below the name line, at 240 when there is no name, or at 128 in the
        // full-screen layout.
        int y = GameState.font.getCharHeight() + 240 + 2;
        y = yOffset != 0 ? 128 : (name == null ? 240 : y);

        GameState.font.setFrame(0);
        GameState.font.drawMultiline(g, GameState.font.wrapText(visibleText, 474), 3, y, 20);
        // The scratch animation is drawn at the bottom centre; update advances it while a text
        // step runs.
        GameState.scratch.setPosition(240, 320);
        GameState.scratch.draw();
    }

    /**
     * Recomputes groupDone from scratch: a group counts as done when every record in it is
     * state 2 or 3. Record groups must lie in 0..2.
     */
    public static boolean anyGroupDone() {
        // Starts every group as done and clears a group as soon as any record in it is neither
        // complete nor skipped. This overwrites the once-per-chapter flags that checkCompletions
        // sets.
        for (int i = 0; i < groupDone.length; i++) {
            groupDone[i] = true;
        }

        for (int i = 0; i < states.length; i++) {
            byte group = records[i].getGroup();
            if (states[i] != 2 && states[i] != 3) {
                groupDone[group] = false;
            }
        }

        for (int i = 0; i < groupDone.length; i++) {
            if (groupDone[i]) {
                return true;
            }
        }

        return false;
    }

    /**
     * Runs after record recordId completes. An unlock entry applies when its required level equals
     * the record's last choice level, or when it is -1 for any level. It then sets the state of
     * every record in the group whose quest id matches the target. Example: with levels at 2, an
     * entry of target 5, level 2 and state 0 activates quest 5 of the group.
     */
    private static void applyUnlocks(int recordId, int group) {
        int level = levels[recordId];
        LevelData2 record = records[recordId];

        if (record.unlockStates != null) {
            for (int i = 0; i < record.unlockStates.length; i++) {
                byte targetModeId = record.unlockTargets[i];
                byte requiredLevel = record.unlockLevels[i];
                byte newState = record.unlockStates[i];

                if (requiredLevel == level || requiredLevel == -1) {
                    for (int j = 0; j < records.length; j++) {
                        if (records[j].getGroup() == group && targetModeId == records[j].getQuestId()) {
                            // The new group is taken as-is from data, so unlocks can also lock or
                            // skip a record.
                            states[j] = newState;
                        }
                    }
                }
            }
        }
    }

    /**
     * Sets arg 4 of the type 60 HUD sprite whose id is mode. When no such sprite exists and tier
     * differs from mode, it falls back to id 15 for tiers 0..4, or to id 100 for any other tier.
     */
    private static void updateHud(int mode, boolean visible) {
        Sprite2 hud = Sprite2.findByType(60, mode);
        if (hud != null) {
            hud.setArg(4, visible ? 1 : 0);
        } else if (tier != mode) {
            switch (tier) {
                case 0:
                case 1:
                case 2:
                case 3:
                case 4:
                    hud = Sprite2.findByType(60, 15);
                    break;
                default:
                    hud = Sprite2.findByType(60, 100);
                    break;
            }

            if (hud != null) {
                hud.setArg(4, visible ? 1 : 0);
            }
        }
    }

    public static int[] getStates() {
        return states;
    }

    /**
     * Returns the group's record indexes in index order, or null when the group has none. The
     * scratch buffer holds 20 entries, so a group must have at most 20 records.
     */
    public static int[] findRecords(int group) {
        int[] found = new int[20];
        int count = 0;

        for (int i = 0; i < records.length; i++) {
            if (records[i].getGroup() == group) {
                found[count] = i;
                count++;
            }
        }

        if (count > 0) {
            int[] result = new int[count];
            for (int i = 0; i < count; i++) {
                result[i] = found[i];
            }
            return result;
        }

        return null;
    }

    public static String getTitle(int recordId) {
        return records[recordId].getTitleText();
    }

    /**
     * Per-frame logic that mirrors render's modes. Flag bit 8 of the player stats stays set only
     * while no record runs and no footer is shown.
     */
    public static void update() {
        if (!hasTarget) {
            GameState.playerStats.setFlagBit(8, true);
            if (message != null) {
                GameState.playerStats.setFlagBit(8, false);
                // Keys 5 and 11 dismiss the footer message and drop its reveal state and the bubbles.
                if (GameCore.isKeyPressed(5) || GameCore.isKeyPressed(11)) {
                    message = null;
                    clearPending();
                    hasTarget = false;
                    GameCore.resetKeyState();
                }
            }
        } else {
            GameState.playerStats.setFlagBit(8, false);

            switch (displayMode) {
                case MODE_TEXT:
                    // Text steps are frozen while a player exists and reports finished.
                    if (GameState.player == null || !GameState.player.isFinished()) {
                        GameState.scratch.update(GameState.frameDelta);
                        currentEntry = entries[stepIndex];

                        // When its text is done, an entry with a nonzero kind focuses the sprite
                        // found by its kind and target id, before the next step is chosen.
                        if (currentEntry.isFinished()) {
                            if (currentEntry.kind != 0) {
                                byte kind = currentEntry.kind;
                                Sprite2 sprite = Sprite2.findByType(messageIds[kind], currentEntry.targetId);
                                GameState.setFocus(sprite);

                                if (currentEntry.keep && sprite != null) {
                                    lastHit = sprite;
                                }

                                // Kind 1 always clears lastHit, even when keep has just stored it.
                                if (currentEntry.kind == 1) {
                                    lastHit = null;
                                }
                            }

                            currentEntry.reset();
                            // The entry's nextPhase and nextIndex select the next step. A choice
                            // gets a fresh cursor and timer, and any other mode drops the typing
                            // state and portraits.
                            displayMode = currentEntry.nextPhase;
                            stepIndex = currentEntry.nextIndex;

                            if (displayMode == MODE_CHOICE) {
                                cursor = 0;
                                choiceTime = 0;
                                GameState.startChoice();
                            } else {
                                clearPending();
                            }
                        } else {
                            if (nameBubble != null && currentEntry.getId() == 1) {
                                nameBubble.update(GameState.frameDelta);
                            }

                            if (promptBubble != null && currentEntry.getId() == 0) {
                                promptBubble.update(GameState.frameDelta);
                            }

                            boolean conditionEnabled = currentEntry.conditionType != 0;
                            // The && binds first, so a met condition or key 5 or 11 acts, and the
                            // condition counts only when conditionType is nonzero. The first such
                            // input reveals the whole text, drawDialog sets finished on the next
                            // frame, and the next input ends the step. While the game is paused,
                            // one input ends the step at once.
                            if (conditionEnabled && currentEntry.isConditionMet() || GameCore.isKeyPressed(5) || GameCore.isKeyPressed(11)) {
                                if (finished || GameState.isPaused()) {
                                    finishStep();
                                } else {
                                    textPos = currentEntry.getText().length();
                                }
                            }
                        }
                    }
                    break;

                case MODE_CHOICE:
                    if (!GameState.choiceLocked && GameState.canChoose()) {
                        currentChoice = choices[stepIndex];
                        switch (GameCore.highestPressedKey()) {
                            default:
                                break;

                            // Key 7 spends item 16 to remove one option from a choice that has at
                            // least two. bestIndex is the last index where a new lowest progress
                            // gain or stat gain was seen. With progress {2,0,1} and stat {1,3,-1},
                            // bestIndex moves 0, 1, 2, so option 2 is removed.
                            case 7:
                                if (currentChoice.labels.length >= 2 && GameState.playerStats.useItem(16)) {
                                    SoundManager.play(7);
                                    int optionCount = currentChoice.labels.length;

                                    if (optionCount >= 2) {
                                        Slot current = currentChoice;
                                        int minA = 999;
                                        int minB = 999;
                                        int bestIndex = 0;

                                        for (int i = 0; i < current.progressGains.length; i++) {
                                            if (current.progressGains[i] < minB) {
                                                minB = current.progressGains[i];
                                                bestIndex = i;
                                            }

                                            if (current.statGains[i] < minA) {
                                                minA = current.statGains[i];
                                                bestIndex = i;
                                            }
                                        }

                                        // Copies every other option, in order, into a new slot
                                        // that is one shorter. The slot is then stored in choices
                                        // at stepIndex, and the cursor and timer are reset.
                                        int reduced = optionCount - 1;
                                        Slot next = new Slot();
                                        next.id = currentChoice.id;
                                        next.title = currentChoice.title;
                                        next.statGains = new byte[reduced];
                                        next.nextIndexes = new byte[reduced];
                                        next.nextPhases = new byte[reduced];
                                        next.progressGains = new byte[reduced];
                                        next.resultLevels = new byte[reduced];
                                        next.labels = new String[reduced];

                                        int out = 0;
                                        for (int i = 0; i < optionCount; i++) {
                                            if (i != bestIndex) {
                                                next.statGains[out] = currentChoice.statGains[i];
                                                next.nextIndexes[out] = currentChoice.nextIndexes[i];
                                                next.nextPhases[out] = currentChoice.nextPhases[i];
                                                next.progressGains[out] = currentChoice.progressGains[i];
                                                next.resultLevels[out] = currentChoice.resultLevels[i];
                                                next.labels[out] = currentChoice.labels[i];
                                                out++;
                                            }
                                        }

                                        choices[stepIndex] = next;
                                        choiceTime = 0;
                                        cursor = 0;
                                    }
                                }
                                break;

                            // Key 9 spends item 18, only for records with a large stage, to
                            // replace the choice with the record's picked slot. Each new option
                            // keeps the picked slot's gains, level and label, but takes the next
                            // index and phase of the current first option, so every answer leads
                            // to the same step.
                            case 9:
                                if (records[currentIdx].hasLargeStage() && GameState.playerStats.useItem(18)) {
                                    SoundManager.play(7);
                                    Slot source = records[currentIdx].getPickedSlot();
                                    Slot next = new Slot();
                                    int len = source.labels.length;
                                    next.id = currentChoice.id;
                                    next.title = source.title;
                                    next.statGains = new byte[len];
                                    next.nextIndexes = new byte[len];
                                    next.nextPhases = new byte[len];
                                    next.progressGains = new byte[len];
                                    next.resultLevels = new byte[len];
                                    next.labels = new String[len];

                                    for (int i = 0; i < len; i++) {
                                        next.statGains[i] = source.statGains[i];
                                        next.nextIndexes[i] = currentChoice.nextIndexes[0];
                                        next.nextPhases[i] = currentChoice.nextPhases[0];
                                        next.progressGains[i] = source.progressGains[i];
                                        next.resultLevels[i] = source.resultLevels[i];
                                        next.labels[i] = source.labels[i];
                                    }

                                    choices[stepIndex] = next;
                                    choiceTime = 0;
                                    cursor = 0;
                                }
                                break;

                            // Key 13 spends item 17 to stop the timer. The outer check means a
                            // second press during the same choice spends no further item.
                            case 13:
                                if (!timerStopped && GameState.playerStats.useItem(17)) {
                                    SoundManager.play(7);
                                    if (!timerStopped) {
                                        timerStopped = true;
                                    }
                                }
                                break;

                            // Key 15 spends item 19 to move the cursor to the last index where a
                            // new highest progress gain or stat gain was seen. With progress
                            // {1,3,0} and stat {0,0,5}, bestIndex moves 0, 1, 2, and the cursor
                            // lands on 2.
                            case 15:
                                if (GameState.playerStats.useItem(19)) {
                                    SoundManager.play(7);
                                    Slot pick = currentChoice;
                                    int maxA = -999;
                                    int maxB = -999;
                                    int bestIndex = 0;

                                    for (int i = 0; i < pick.progressGains.length; i++) {
                                        if (pick.progressGains[i] > maxB) {
                                            maxB = pick.progressGains[i];
                                            bestIndex = i;
                                        }

                                        if (pick.statGains[i] > maxA) {
                                            maxA = pick.statGains[i];
                                            bestIndex = i;
                                        }
                                    }

                                    cursor = bestIndex;
                                }
                                break;
                        }

                        if (!timerStopped) {
                            choiceTime += GameState.frameDelta;
                        }

                        int optionTotal = currentChoice.labels.length;
                        // The confirm keys or the timeout apply the option under the cursor. Its
                        // progress gain is added to the record, its result level is stored for
                        // applyUnlocks, and its stat gain goes to the group's standing.
                        if (GameCore.isKeyPressed(5) || GameCore.isKeyPressed(11) || choiceTime >= 12000) {
                            GameState.choiceDone = true;
                            GameState.endChoice();

                            displayMode = currentChoice.nextPhases[cursor];
                            stepIndex = currentChoice.nextIndexes[cursor];
                            byte gainA = currentChoice.progressGains[cursor];
                            progress[currentIdx] += gainA;
                            levels[currentIdx] = currentChoice.resultLevels[cursor];
                            byte gainB = currentChoice.statGains[cursor];
                            GameState.playerStats.addStanding(slot, gainB);

                            // Sound 1 plays when either gain is positive. Sound 2 plays when
                            // neither is positive but one is nonzero, and nothing plays when both
                            // are zero. Example: progress -1 with stat 2 plays sound 1.
                            if (gainB > 0 || gainA > 0) {
                                SoundManager.play(1);
                            } else if (gainB != 0 || gainA != 0) {
                                SoundManager.play(2);
                            }

                            // The stopped timer lasts for one choice only.
                            timerStopped = false;
                            if (displayMode == MODE_CHOICE) {
                                cursor = 0;
                                choiceTime = 0;
                                GameState.startChoice();
                            } else {
                                clearPending();
                            }
                        } else {
                            if (GameCore.isKeyPressed(1) || GameCore.isKeyPressed(8)) {
                                // Moves up with wrap: cursor 0 of 3 options becomes (0 + 3 - 1) %
                                // 3 = 2.
                                cursor = (cursor + optionTotal - 1) % optionTotal;
                            } else if (GameCore.isKeyPressed(2) || GameCore.isKeyPressed(14)) {
                                cursor = (cursor + 1) % optionTotal;
                            }

                            GameState.setSoftLabels(11, 335, 340);
                        }
                    }
                    break;

                case MODE_PROGRESS:
                    // Records with a large stage offer a retry through prompts, and other records
                    // fail the line at once. askRetry runs on each frame where no answer is ready
                    // and pendingExit is false.
                    if (records[activeRecord].hasLargeStage()) {
                        if (GameState.answerReady) {
                            GameState.answerReady = false;

                            // An answer of 1 to prompt 299 pays 1500 of attribute 4 to reset the
                            // record's progress and restart its group. When attribute 4 is short,
                            // prompt 300 is shown instead. Any other answer fails the line.
                            if (GameState.answeredPrompt == 299) {
                                if (GameState.promptAnswer == 1) {
                                    if (GameState.playerStats.attributes[4] >= 1500) {
                                        GameState.playerStats.changeAttribute(4, -1500, false);
                                        progress[activeRecord] = 0;
                                        selectRecord(tier, slot);
                                        pendingExit = false;
                                    } else {
                                        GameState.mode = 2;
                                        GameState.showPrompt(300, 0);
                                    }
                                } else {
                                    fail();
                                }
                            } else if (GameState.answeredPrompt == 300) {
                                if (GameState.promptAnswer == 1) {
                                    GameState.openMenu(14);
                                    pendingExit = false;
                                } else {
                                    fail();
                                }
                            }
                        } else if (!pendingExit) {
                            GameState.askRetry(progress[activeRecord]);
                        }
                    } else {
                        fail();
                    }
                    break;
            }
        }
    }

    /**
     * Marks the activity spot that the record reveals for key as seen and reveals its hint sprite.
     * seen must already be allocated and long enough for the spot index.
     */
    private static void revealSpot(int recordId, int key) {
        // Keys are shared with the unlock and fail paths: key 0 is used when a record unlocks, and
        // line n uses key n + 1.
        int spot = records[recordId].getRevealedSpot(key);
        if (spot != -1) {
            seen[spot] = true;

            Sprite2 hint = Sprite2.findByType(61, spot);
            if (hint != null) {
                hint.setArg(1, 1);
                int messageId = spotMarkers[spot];
                if (messageId != -1) {
                    hint.setOverlay(GameState.sprites[10]);
                    hint.setSecondaryParam(messageId, -1);
                }
            }
        }
    }

    /**
     * Lists a record's unlock requirements, or returns "?????" when it has none. kind is the group
     * level that checkCompletions requires. Text 308 follows each item count, and attribute names
     * are the texts from 87 onward, by attribute id.
     */
    public static String getDescription(int recordId) {
        LevelData2 record = records[recordId];
        String text = "?????";

        if (record.kind != 0 || record.requiredItems != null || record.requiredAttributes != null) {
            text = GameCore.getTextString(306);
            if (record.kind > 0) {
                text = text + GameCore.getTextString(309) + record.kind;
                text = text + " ";
            }

            if (record.requiredItems != null) {
                text = text + GameCore.getTextString(307);

                for (int i = 0; i < record.requiredItems.length; i++) {
                    text = text + TextUtil.getName(record.requiredItems[i]) + record.requiredItemCounts[i] + GameCore.getTextString(308);
                    text = text + " ";
                }
            }

            if (record.requiredAttributes != null) {
                for (int i = 0; i < record.requiredAttributes.length; i++) {
                    text = text + GameCore.getTextString(record.requiredAttributes[i] + 87) + record.requiredAttributeValues[i];
                    text = text + " ";
                }
            }
        }

        return text;
    }

    /**
     * Ends any choice and clears the running step and the footer. Chapter data such as records,
     * states, done and progress is kept.
     */
    public static void reset() {
        GameState.endChoice();
        currentIdx = -1;
        saveData = null;
        saveBackup = null;
        displayMode = 0;
        stepIndex = 0;
        hasTarget = false;
        abandoned = false;
        slot = -1;
        cursor = 0;

        entries = null;
        choices = null;
        currentEntry = null;
        currentChoice = null;
        activeRecord = -1;
        activeLine = -1;
        message = null;
    }

    public static String getRecordName(int recordId) {
        return records[recordId].getInfoText();
    }

    /**
     * Starts the group of the first active auto-start record at the current tier whose first stage
     * is not done, but only when no record is running. This lookup uses getGroup, while
     * selectRecord matches getGroupAt at the tier.
     */
    static void tryAutoSelect() {
        byte found = -1;
        int tier = QuestManager.tier;

        for (int i = 0; i < records.length; i++) {
            if (states[i] == 0 && tier == records[i].getTier() && records[i].isAutoStart() && !done[i][0]) {
                found = records[i].getGroup();
                break;
            }
        }

        if (found != -1 && !hasTarget) {
            selectRecord(tier, found);
        }
    }

    /**
     * Valid only while activeRecord has been set by selectRecord; reset makes it -1.
     */
    public static int getProgress() {
        return progress[activeRecord];
    }

    /**
     * True when an active group 0 record exists at the given tier and that tier is not the current
     * one.
     */
    public static boolean hasPending(int tier) {
        for (int i = 0; i < states.length; i++) {
            if (states[i] == 0 && records[i].getTier() == tier && records[i].getGroup() == 0 && tier != QuestManager.tier) {
                return true;
            }
        }

        return false;
    }

    /**
     * Ends the running line: it marks the line done, reveals the spot keyed activeLine + 1,
     * rechecks completions and hint flags, and drops the portraits. activeRecord and activeLine
     * must have been set by selectRecord.
     */
    public static void fail() {
        abandoned = true;
        hasTarget = false;
        done[activeRecord][activeLine] = true;
        // revealSpot takes currentIdx while done uses activeRecord; after a selectRecord that
        // found entries, both hold the same index.
        revealSpot(currentIdx, activeLine + 1);
        checkCompletions();
        flags = computeFlags(tier);
        nameBubble = null;
        promptBubble = null;
        pendingExit = false;
    }

    /**
     * Joins the group ids of the category from all active records without duplicates, keeping first-seen
     * order. Returns null when nothing matches. The total must stay below 80, because a -1
     * terminator is also written after it.
     */
    public static byte[] collectBytes(int category) {
        // Example: active parts {3,5} and {5,7} fill all with 3, 5, 5, 7, -1, and the result is
        // {3,5,7}.
        byte[] result = null;
        byte[] all = new byte[80];
        byte[] unique = new byte[80];
        int total = 0;

        for (int i = 0; i < records.length; i++) {
            if (states[i] == 0) {
                byte[] part = records[i].getGroupIds(category);
                if (part != null) {
                    System.arraycopy(part, 0, all, total, part.length);
                    total += part.length;
                }
            }
        }

        all[total] = -1;
        int uniqueCount = 0;

        for (int i = 0; i < total; i++) {
            boolean exists = false;

            for (int j = 0; j < uniqueCount; j++) {
                if (unique[j] == all[i]) {
                    exists = true;
                    break;
                }
            }

            if (!exists) {
                unique[uniqueCount] = all[i];
                uniqueCount++;
            }
        }

        if (uniqueCount > 0) {
            result = new byte[uniqueCount];
            for (int i = 0; i < uniqueCount; i++) {
                result[i] = unique[i];
            }
        }

        return result;
    }

    public static boolean isActive() {
        return hasTarget;
    }

    /**
     * Collects the groups at the tier of listed active records that have no hint, at most 10, or null
     * when there are none.
     */
    public static byte[] collectIds(int tier) {
        byte[] result = null;
        byte[] ids = new byte[10];
        int count = 0;

        for (int i = 0; i < records.length; i++) {
            // Only active records marked as listed count. A record with no group at this tier,
            // shown as -1, is skipped.
            if (states[i] == 0 && records[i].isListed()) {
                byte id = records[i].getGroupAt(tier);
                if (id != -1 && records[i].getFirstHint(0) == -1) {
                    ids[count] = id;
                    count++;
                }
            }
        }

        if (count > 0) {
            result = new byte[count];
            for (int i = 0; i < count; i++) {
                result[i] = ids[i];
            }
        }

        return result;
    }

    public static boolean canOpen() {
        // The expression reduces to three conditions: no record is running, no footer message is
        // pending, and either no menu exists or the open menu is closed.
        return !(!hasTarget && message != null || hasTarget) && (GameState.activeMenu == null || GameState.activeMenu.isClosed());
    }

    /**
     * Flags the group 0..2 at the tier of each active record that has a hint. When none are found, the
     * hint banner is hidden and released.
     */
    public static boolean[] computeFlags(int tier) {
        boolean[] result = new boolean[3];
        boolean found = false;

        for (int i = 0; i < records.length; i++) {
            if (states[i] == 0) {
                byte index = records[i].getGroupAt(tier);
                // The group at the tier indexes a three-slot result, so it must be -1 or in 0..2.
                if (index != -1 && records[i].getFirstHint(0) != -1) {
                    result[index] = true;
                    found = true;
                }
            }
        }

        // When no hinted group is left, the banner's arg 1 is cleared and the reference is
        // dropped.
        if (!found && hintBanner != null) {
            hintBanner.setArg(1, 0);
            hintBanner = null;
        }

        return result;
    }

    /**
     * Searches active and completed records in index order and returns the first track a record
     * picks for the group, or null if none does.
     */
    public static Track findEntry(int groupId) {
        for (int i = 0; i < records.length; i++) {
            if (states[i] == 0 || states[i] == 2) {
                Track entry = records[i].pickRandomTrack(groupId);
                if (entry != null) {
                    return entry;
                }
            }
        }

        return null;
    }

    /**
     * Completes at most one record per call. The first active record whose stage flags are all
     * true becomes 2; it then unlocks records, grants rewards and updates the HUD text before the
     * loop stops. The group pass after the loop runs on every call.
     */
    private static void checkCompletions() {
        for (int i = 0; i < done.length; i++) {
            if (states[i] == 0) {
                boolean allDone = true;

                for (int j = 0; j < done[i].length; j++) {
                    if (!done[i][j]) {
                        allDone = false;
                        break;
                    }
                }

                if (allDone) {
                    states[i] = 2;
                    if (records[i].getGroup() == 0) {
                        updateHud(records[i].getTier(), false);
                    }

                    updateBadge(records[i].getGroup(), false);
                    byte group = records[i].getGroup();
                    footers[group] = records[i].getFooterText();

                    // When the group is -1, every record is tried; otherwise only records in the
                    // same group are tried.
                    for (int j = 0; j < records.length; j++) {
                        byte otherGroup = records[j].getGroup();
                        if (group != -1 && otherGroup != group) {
                            continue;
                        }

                        if (states[j] == 1) {
                            // Each row of the table is an alternative, and it passes when every
                            // quest id in it is complete (2) in the same group. Example:
                            // {{4},{5,6}} is met when quest 4 is done, or when both 5 and 6 are. A
                            // locked record without a table is never unlocked here.
                            byte[][] requirements = records[j].getTables();

                            if (requirements != null) {
                                boolean prereqMet = false;

                                for (int entry = 0; entry < requirements.length; entry++) {
                                    boolean all = true;

                                    for (int k = 0; k < requirements[entry].length; k++) {
                                        byte need = requirements[entry][k];
                                        boolean ok = false;

                                        for (int m = 0; m < records.length; m++) {
                                            if (records[m].getGroup() == otherGroup && records[m].getQuestId() == need && states[m] == 2) {
                                                ok = true;
                                                break;
                                            }
                                        }

                                        if (!ok) {
                                            all = false;
                                        }
                                    }

                                    if (all) {
                                        prereqMet = true;
                                        break;
                                    }
                                }

                                // The item and attribute minimums pass when the record lists none.
                                byte[] minA = records[j].requiredItems;
                                byte[] minB = records[j].requiredItemCounts;
                                boolean minAOk;

                                if (minA != null && minB != null) {
                                    minAOk = true;

                                    for (int m = 0; m < minA.length; m++) {
                                        byte statId = minA[m];
                                        if (GameState.playerStats.items[statId] < minB[m]) {
                                            minAOk = false;
                                            break;
                                        }
                                    }
                                } else {
                                    minAOk = true;
                                }

                                byte[] minC = records[j].requiredAttributes;
                                byte[] minD = records[j].requiredAttributeValues;
                                boolean minBOk;

                                if (minC != null && minD != null) {
                                    minBOk = true;

                                    for (int m = 0; m < minC.length; m++) {
                                        byte statId = minC[m];
                                        if (GameState.playerStats.attributes[statId] < minD[m]) {
                                            minBOk = false;
                                            break;
                                        }
                                    }
                                } else {
                                    minBOk = true;
                                }

                                // kind also serves as the minimum player level in the group.
                                byte threshold = records[j].kind;
                                boolean levelReached = GameState.playerStats.getLevel(otherGroup) >= threshold;

                                if (prereqMet && minAOk && minBOk && levelReached) {
                                    // In chapter 11, unlocking the second-to-last record of a
                                    // group marks the group's last record as skipped (3).
                                    if (chapter == 11
                                        && j + 1 < records.length
                                            && records[j + 1].getGroup() == otherGroup
                                            && (j + 2 >= records.length
                                            || records[j + 2].getGroup() != otherGroup)) {
                                        states[j + 1] = 3;
                                    }

                                    states[j] = 0;

                                    if (records[j].getGroup() == 0) {
                                        updateHud(records[j].getTier(), true);
                                    }

                                    if (records[j].getTier() == QuestManager.tier) {
                                        updateBadge(records[j].getGroup(), true);
                                    }

                                    // Key 0 reveals the spot tied to unlocking; fail uses line
                                    // keys from 1.
                                    revealSpot(j, 0);
                                }
                            }
                        }
                    }

                    PlayerStats stats = GameState.playerStats;
                    LevelData2 current = records[i];
                    // Rewards depend on the progress the record reached, and each granted reward
                    // adds one line to messageText.
                    int value = progress[i];
                    int messageCount = 0;
                    String messageText = null;

                    // Example: a rewardValue of 3 with progress at the threshold adds 3 standing
                    // and builds text 309 followed by 310; a negative value uses 311.
                    if (value >= current.rewardThreshold && current.rewardValue != 0) {
                        stats.addStanding(group, current.rewardValue);
                        messageText = GameCore.getTextString(309);

                        if (current.rewardValue > 0) {
                            messageText = messageText + GameCore.getTextString(310);
                        } else {
                            messageText = messageText + GameCore.getTextString(311);
                        }

                        messageCount++;
                    }

                    if (current.rewardItems != null) {
                        for (int k = 0; k < current.rewardItems.length; k++) {
                            if (value >= current.rewardItemThresholds[k]) {
                                stats.addItem(current.rewardItems[k]);

                                String prefix = messageCount > 0 ? messageText + "\n" : "";
                                messageText = prefix + TextUtil.getName(current.rewardItems[k]);
                                messageText = messageText + "+1";
                                messageCount++;
                            }
                        }
                    }

                    if (current.rewardAttributes != null) {
                        // Attribute gains are summed per id before they are shown, so the ids must
                        // be in 0..5. Example: amounts 3 and -1 to attribute 2 produce a single
                        // line ending in +2.
                        int[] gains = new int[6];

                        for (int k = 0; k < current.rewardAttributes.length; k++) {
                            if (value >= current.rewardAttributeThresholds[k]) {
                                byte statId = current.rewardAttributes[k];
                                byte amount = current.rewardAttributeAmounts[k];
                                stats.changeAttribute(statId, amount, false);
                                gains[statId] += amount;
                            }
                        }

                        for (int k = 0; k < gains.length; k++) {
                            if (gains[k] != 0) {
                                // Negative totals already carry their minus sign.
                                String sign = gains[k] > 0 ? "+" : "";
                                String prefix = messageCount > 0 ? messageText + "\n" : "";
                                messageText = prefix + GameCore.getTextString(k + 87);
                                messageText = messageText + sign + gains[k];
                                messageCount++;
                            }
                        }
                    }

                    if (messageText != null) {
                        GameState.showMessage(messageText);
                    }

                    // Unlocks run after the prerequisite checks above, so they can override any
                    // state set there.
                    applyUnlocks(i, group);
                    // Points at the next available record of the same group, or at the
                    // chapter-wide text when none is left.
                    int nextIndex = indexOf(group);

                    if (GameState.groupHasMessage[group]) {
                        if (nextIndex != -1) {
                            GameState.setHudMessage(GameState.getText(345) + records[nextIndex].getInfoText());
                        } else {
                            int textIndex = chapter + 284;
                            GameState.setHudMessage(GameState.getText(283) + " " + GameState.getText(textIndex));
                        }
                    }

                    // When attribute 0 has dropped to 0 or below, hint 184 is shown and the player
                    // rests at home.
                    if (GameState.playerStats.attributes[0] <= 0) {
                        GameState.showHint(184);
                        GameState.restAtHome();
                    }

                    if (records[i].isFinale()) {
                        GameState.flags[0] = true;
                        GameState.playMusic(5);
                    }

                    // Stops after the first completed record.
                    break;
                }
            }
        }

        // Outside chapter 11, the break limits the completion hint to the first newly completed
        // group of each call.
        for (int g = 0; g < groupDone.length; g++) {
            boolean allDone = true;

            for (int i = 0; i < states.length; i++) {
                if (states[i] != 2 && states[i] != 3 && records[i].getGroup() == g) {
                    allDone = false;
                    break;
                }
            }

            if (allDone && !groupDone[g]) {
                // Chapter 11 opens the bonus menu for the group and leaves groupDone unset.
                // The group's bonus record sits at index 4, 9 or 14.
                if (chapter == 11) {
                    int bonusSlot = 4;
                    GameState.currentGroup = g;

                    switch (g) {
                        case 0:
                            bonusSlot = 4;
                            break;
                        case 1:
                            bonusSlot = 9;
                            break;
                        case 2:
                            bonusSlot = 14;
                            break;
                    }

                    // bonusFlag is true when the group's bonus record was completed rather than
                    // skipped or still open.
                    GameState.bonusFlag = states[bonusSlot] == 2;
                    GameState.bonusCount = 5;
                    GameState.bonusDelay = 21;
                    GameState.openMenu(10);
                } else {
                    GameState.showHint(283);
                    GameState.showHint(284 + chapter);
                    groupDone[g] = true;
                    break;
                }
            }
        }

        topPriority = maxPriority();
    }

    /**
     * Returns 0 when no record is active, or when every active priority is 0 or below.
     */
    private static byte maxPriority() {
        byte max = 0;

        for (int i = 0; i < states.length; i++) {
            if (states[i] == 0) {
                byte value = records[i].getPriority();
                if (value > max) {
                    max = value;
                }
            }
        }

        return max;
    }

    /**
     * Returns the first active record of the group, or -1; checkCompletions uses it for the
     * next-record HUD text.
     */
    private static int indexOf(int group) {
        for (int i = 0; i < records.length; i++) {
            if (records[i].getGroup() == group && states[i] == 0) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Advances the current entry and clears the typing state, so the next text starts from its
     * first character with new portraits.
     */
    private static void finishStep() {
        currentEntry.advance();
        clearPending();
    }

    /**
     * Resets the typewriter and drops both portraits; drawDialog recreates them on the next drawn
     * frame with the new step's animation.
     */
    private static void clearPending() {
        textPos = 0;
        finished = false;
        nameBubble = null;
        promptBubble = null;
    }
}
