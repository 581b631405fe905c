package com.dorverel.app;

import com.dorverel.font.AnimationPlayer;
import com.dorverel.font.GameCore;
import com.dorverel.font.Sprite;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * The game: loads the game's data, runs the places (maps, their objects, the walking player),
 * the transitions between them, the travel map and the message boxes, and hands the quests to
 * QuestManager. menuState is the state: 1 walking, 5 travel map, 10 transition.
 */
public class GameState extends GameCore {

	static final int STATE_START = 0;
	static final int STATE_WALK = 1;
	static final int STATE_TRAVEL = 5;
	static final int STATE_TRANSITION = 10;
	static final int STATE_BATTLE = 7;

	/** The places that the travel map lists; tier 0 is home. */
	static final int[] PLACES = {0, 1, 2};
	/** How long the fade of a transition takes each way: GameCore's fade rises 250 a ms to 130048. */
	static final int FADE_MS = 520;
	/** Sprite sheets in sprites[]. */
	static final int SHEET_TILES = 0;
	static final int SHEET_PLAYER = 1;
	static final int ENERGY_START = 50;
	static final int MONEY_START = 1500;
	/** Quest events: reaching place t is PLACE_EVENT + t. */
	static final int PLACE_EVENT = 20;
	/** The quest log's menu id; menu titles are texts MENU_TITLES + id. */
	static final int MENU_LOG = 0;
	static final int MENU_TITLES = 60;
	/** Texts of the quest states 0 open, 1 locked, 2 done, 3 skipped. */
	static final int QUEST_STATES = 76;
	static final int SCORE_TEXT = 298;
	/** Quest events: finishing activity i is ACTIVITY_EVENT + i. */
	static final int ACTIVITY_EVENT = 40;
	static final int ACTIVITY_COST = 40;
	/** Texts of a battle's end: won, lost. */
	static final int BATTLE_WON = 57;
	static final int BATTLE_LOST = 58;
	private static java.util.Vector solids = new java.util.Vector();
	private static boolean mapLoaded;
	static final int STRENGTH_START = 10;
	static final String SAVE_NAME = "dorverel";
	private static int startEnergy;
	private static long dialogClicks;

	static final boolean LOCKED = false;

	static int frameDelta;
	static int mode;
	static int subMode;
	static int menuState = STATE_START;
	private static int stateTime;
	private static boolean transitionDone;
	private static int travelCursor;

	static boolean soundEnabled = false;

	// the data cursor of LevelData2 and the place files
	private static byte[] buffer;
	private static int bufferPos;

	static int cameraX;
	static int cameraY;
	static Sprite font;
	static Sprite[] sprites;
	/** Per character slot, the sheet of its portraits, and the first animation on that sheet. */
	static int[] portraitSheets = {11, 12, 13};
	static int[] portraitAnims = {0, 0, 0};
	static AnimationPlayer bubble;
	static AnimationPlayer scratch;
	static AnimationPlayer cameraPlayer;
	static AnimationPlayer player;

	// message boxes
	static String messageText;
	private static java.util.Vector hints = new java.util.Vector();
	static String hudMessage;
	static int promptId;
	private static String promptText;
	static String[] softLabels;
	private static boolean chapterDone;

	static boolean choiceLocked;
	static boolean choiceDone;
	static boolean answerReady;
	static boolean dialogActive;
	static boolean pendingDialog;
	static boolean buyConfirm;
	static boolean exitRequested;
	static boolean saveRequested;
	static boolean showHud;
	static int answeredPrompt;
	static int promptAnswer;
	static int dialogKind;
	static int pendingActivity;
	static int selectedGroup;
	static Menu activeMenu;

	static boolean[] flags = new boolean[6];
	static boolean[] groupHasMessage = {true, true, true};
	static PlayerStats playerStats = new PlayerStats();
	static Mover playerTank;
	static PlayerSprite mainMover;
	static Sprite2 focusSprite;
	static boolean playerTankAlive;
	static boolean bonusFlag;
	static int enemiesLeft;
	static int score;
	static int currentGroup;
	static int bonusCount;
	static int bonusDelay;

	/** The licence key that a code must match; none is shipped. */
	static String licensed = null;
	/** 0 while the check runs, 1 refused, 2 verified. */
	static int licenseState = 0;

	public GameState(Object midlet, Object display) {
		super(midlet, display);
		new StartupThread().start();
	}

	/** Loads what the game reads, once (it is called by the loader and again by the MIDlet). */
	static void init() {
		if (font != null) {
			return;
		}
		loadTextPack("/texts.bin", 0);
		initEffects();
		AnimationPlayer.initTileset();
		AnimationPlayer.initLayer(0);
		AnimationPlayer.initLayer(3);
		sprites = new Sprite[36];
		openPack("/sprites.bin");
		for (int i = 0; i < sprites.length; i++) {
			byte[] data = decompressLzma(i);
			if (data != null && data.length > 0) {
				sprites[i] = new Sprite();
				sprites[i].load(data);
			}
		}
		closeResource();
		ResourceTable.tables = new ResourceTable[3];
		for (int i = 0; i < ResourceTable.tables.length; i++) {
			ResourceTable.tables[i] = new ResourceTable();
			ResourceTable.tables[i].id = i;
			ResourceTable.tables[i].text = getTextString(i + 1);
		}
		bubble = new AnimationPlayer(sprites[10], 0, 0);
		bubble.play(0);
		scratch = new AnimationPlayer(sprites[10], 240, 320);
		scratch.play(1);
		cameraPlayer = new AnimationPlayer(sprites[10], 0, 0);
		cameraPlayer.play(2);
		QuestManager.seen = new boolean[10];
		Sprite f = new Sprite();
		f.loadFont("/font.bin");
		// palettes: 0 white text, 1 black text, 2 yellow names (main colour, edge colour)
		f.setFrameOffsets(new int[] {0xFFFFFF, 0x000000, 0x000000, 0xFFFFFF, 0xFFFF00, 0x000000});
		font = f;
	}

	void resume() {
		showNotify();
	}

	void pause() {
		hideNotify();
		pauseAll();
	}

	static void pauseAll() {
		SoundManager.stopAll();
	}

	static int mapKey(int keyCode) {
		return mapKeyCode(keyCode);
	}

	// ------------------------------------------------------------------ the loop

	public void onUpdate() {
		frameDelta = frameDeltaMs;
		updateEffects(frameDelta);
		stateTime += frameDelta;
		switch (menuState) {
		case STATE_START:
			if (!continueGame(readRecordBytes(SAVE_NAME))) {
				newGame();
			}
			break;
		case STATE_TRANSITION:
			updateTransition();
			break;
		case STATE_TRAVEL:
			updateTravelMap();
			break;
		case STATE_WALK:
			updateWorld();
			break;
		case STATE_BATTLE:
			updateBattle();
			break;
		}
	}

	private static boolean okPressed() {
		return isKeyPressed(5) || isKeyPressed(11);
	}

	private static void newGame() {
		playerStats = new PlayerStats();
		playerStats.attributes[0] = STRENGTH_START;
		playerStats.attributes[4] = MONEY_START;
		QuestManager.chapter = 0;
		QuestManager.reset();
		QuestManager.loadChapter(0);
		QuestManager.itemsTaken = 0;
		QuestManager.tier = 0;
		enterPlace(-1, -1, 2, ENERGY_START);
	}

	/** Starts the walk into place QuestManager.tier at x, y (-1: its spawn), facing phase. */
	private static void enterPlace(int x, int y, int phase, int energy) {
		QuestManager.entryX = x;
		QuestManager.entryY = y;
		QuestManager.entryPhase = phase;
		mainMover = null;
		startEnergy = energy;
		showHud = true;
		mode = 6;
		subMode = 11;
		setState(STATE_TRANSITION);
	}

	// ------------------------------------------------------------------ saving

	/**
	 * The saved game: place, position, facing and energy; the chapter; the player's items,
	 * attributes and standing; then QuestManager's part (saveData): seen spots, items taken
	 * today, and per record its state, progress, level and done stages.
	 */
	static byte[] saveGame() {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		try {
			out.writeInt(QuestManager.tier);
			out.writeInt(mainMover.getPixelX());
			out.writeInt(mainMover.getPixelY());
			out.writeInt(mainMover.phase);
			out.writeInt(mainMover.args[0]);
			out.writeInt(QuestManager.chapter);
			writeInts(out, playerStats.items);
			writeInts(out, playerStats.attributes);
			writeInts(out, playerStats.groupPoints);
			QuestManager.saveData = questData();
			out.write(QuestManager.saveData);
		} catch (IOException e) {
			// a byte array stream does not fail
		}
		byte[] record = bytes.toByteArray();
		saveRecord(SAVE_NAME, record);
		return record;
	}

	private static byte[] questData() throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		for (int i = 0; i < QuestManager.seen.length; i++) {
			out.writeBoolean(QuestManager.seen[i]);
		}
		out.writeInt(QuestManager.itemsTaken);
		out.writeInt(QuestManager.states.length);
		for (int i = 0; i < QuestManager.states.length; i++) {
			out.writeInt(QuestManager.states[i]);
			out.writeInt(QuestManager.progress[i]);
			out.writeInt(QuestManager.levels[i]);
			out.writeInt(QuestManager.done[i].length);
			for (int j = 0; j < QuestManager.done[i].length; j++) {
				out.writeBoolean(QuestManager.done[i][j]);
			}
		}
		return bytes.toByteArray();
	}

	private static void writeInts(DataOutputStream out, int[] values) throws IOException {
		for (int i = 0; i < values.length; i++) {
			out.writeInt(values[i]);
		}
	}

	private static void readInts(DataInputStream in, int[] values) throws IOException {
		for (int i = 0; i < values.length; i++) {
			values[i] = in.readInt();
		}
	}

	/** Goes on from a saved game; false when there is none or it can't be read. */
	static boolean continueGame(byte[] record) {
		if (record == null) {
			return false;
		}
		QuestManager.saveBackup = record;
		try {
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(record));
			int tier = in.readInt();
			int x = in.readInt();
			int y = in.readInt();
			int phase = in.readInt();
			int energy = in.readInt();
			int chapter = in.readInt();
			PlayerStats stats = new PlayerStats();
			readInts(in, stats.items);
			readInts(in, stats.attributes);
			readInts(in, stats.groupPoints);
			QuestManager.chapter = chapter;
			QuestManager.reset();
			QuestManager.loadChapter(chapter);
			for (int i = 0; i < QuestManager.seen.length; i++) {
				QuestManager.seen[i] = in.readBoolean();
			}
			QuestManager.itemsTaken = in.readInt();
			int records = in.readInt();
			if (records != QuestManager.states.length) {
				return false;
			}
			for (int i = 0; i < records; i++) {
				QuestManager.states[i] = in.readInt();
				QuestManager.progress[i] = in.readInt();
				QuestManager.levels[i] = in.readInt();
				int stages = in.readInt();
				for (int j = 0; j < stages; j++) {
					QuestManager.done[i][j] = in.readBoolean();
				}
			}
			playerStats = stats;
			QuestManager.tier = tier;
			enterPlace(x, y, phase, energy);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	private static void updateWorld() {
		if (dialogActive) {
			return;
		}
		if (exitRequested) {
			exitRequested = false;
			saveRequested = JMIDlet.lastClickTime != dialogClicks;
			if (saveRequested) {
				saveGame();
				markStopped();
				return;
			}
		}
		softLabels = null;
		if (messageText != null) {
			if (okPressed()) {
				clearMessage();
			}
			return;
		}
		if (!hints.isEmpty()) {
			if (okPressed()) {
				hints.removeElementAt(0);
			}
			return;
		}
		if (promptId != 0) {
			if (okPressed() || isKeyPressed(18)) {
				answer(1);
			} else if (isKeyPressed(19)) {
				answer(0);
			}
			return;
		}
		if (activeMenu != null && !activeMenu.isClosed()) {
			if (okPressed() || isKeyPressed(18) || isKeyPressed(19)) {
				closeMenu();
			}
			return;
		}
		if (pendingDialog) {
			pendingDialog = false;
			QuestManager.selectRecord(QuestManager.tier, selectedGroup);
		}
		if (QuestManager.isActive() || QuestManager.message != null) {
			QuestManager.update();
			return;
		}
		if (isKeyPressed(18) && QuestManager.canOpen()) {
			chapterDone = QuestManager.anyGroupDone();
			openMenu(MENU_LOG);
			return;
		}
		Sprite2.dialogText = null;
		for (int i = 0; i < 3; i++) {
			Sprite2.updateLayer(i);
		}
		followPlayer();
	}

	private static void followPlayer() {
		if (mainMover != null) {
			AnimationPlayer.setCamera(0, mainMover.getPixelX() - 240, mainMover.getPixelY() - 160);
			cameraX = toFixed(AnimationPlayer.getCameraX());
			cameraY = toFixed(AnimationPlayer.getCameraY());
		}
	}

	static void setState(int state) {
		menuState = state;
		stateTime = 0;
		if (state == STATE_TRANSITION) {
			transitionDone = false;
			enableEffect(0);
			resetFadeParams();
		}
	}

	/** Fades out, does what mode/subMode ask for, then fades in. */
	private static void updateTransition() {
		if (!transitionDone && stateTime >= FADE_MS) {
			transitionDone = true;
			if (mode == 5 && subMode == 7) {
				travelCursor = 0;
			} else if (mode == 7 && subMode == 12) {
				startBattle();
			} else {
				loadPlace(QuestManager.tier);
			}
			disableEffect(0);
			stateTime = 0;
		} else if (transitionDone && stateTime >= FADE_MS) {
			menuState = mode == 5 ? STATE_TRAVEL : mode == 7 ? STATE_BATTLE : STATE_WALK;
			stateTime = 0;
			resetIdleDelay();
		}
	}

	private static void updateTravelMap() {
		if (isKeyPressed(1) || isKeyPressed(8)) {
			travelCursor = (travelCursor + PLACES.length - 1) % PLACES.length;
		} else if (isKeyPressed(2) || isKeyPressed(14)) {
			travelCursor = (travelCursor + 1) % PLACES.length;
		} else if (okPressed()) {
			QuestManager.tier = PLACES[travelCursor];
			QuestManager.entryX = -1;
			QuestManager.entryY = -1;
			QuestManager.entryPhase = 2;
			mode = 6;
			subMode = 11;
			setState(STATE_TRANSITION);
		}
	}

	// ------------------------------------------------------------------ places

	/**
	 * Loads place tier from "/place<tier>.bin", a pack of two blocks. Block 0 is the map: width,
	 * height, spawn x, spawn y (shorts), then width*height tiles of layer 0 and as many of the
	 * collision layer 3 (0 free). Block 1 holds the objects: a count, then per object kind, sheet,
	 * animation (bytes), x, y, hit box x, y, w, h (shorts), an argument count (byte) and the
	 * arguments (shorts). The player appears at QuestManager.entryX/entryY, or at the spawn.
	 */
	static void loadPlace(int tier) {
		int spawn = loadMap("/place" + tier + ".bin");
		int energy = mainMover != null ? mainMover.args[0] : startEnergy;
		mainMover = new PlayerSprite();
		mainMover.init(10, new int[] {0, 0, toFixed(1)});
		Sprite2.insertIntoLayer(mainMover, 0);
		mainMover.setArgs(new int[] {energy}, 1);
		mainMover.setSecondaryBox(0, 0, 12, 8);
		mainMover.setAnimation(sprites[SHEET_PLAYER]);
		mainMover.phase = QuestManager.entryPhase;
		mainMover.setPixelPosition(QuestManager.entryX >= 0 ? QuestManager.entryX : spawn >> 16,
				QuestManager.entryY >= 0 ? QuestManager.entryY : spawn & 0xFFFF);
		focusSprite = mainMover;
		followPlayer();

		QuestManager.flags = QuestManager.computeFlags(tier);
		// characters who have a quest to give here wear a marker
		byte[] ids = QuestManager.collectIds(tier);
		for (int i = 0; ids != null && i < ids.length; i++) {
			Sprite2 character = Sprite2.findByType(62, ids[i]);
			if (character != null) {
				character.setOverlay(sprites[10]);
				character.setSecondaryParam(0, -1);
			}
		}
		QuestManager.markDone(PLACE_EVENT + tier, 0, false);
		QuestManager.tryAutoSelect();
	}

	/**
	 * Loads a map file (the layout above) and its objects; tanks (kinds 15 and 16) are Movers.
	 * Returns the spawn point as x << 16 | y.
	 */
	private static int loadMap(String path) {
		Sprite2.resetAll();
		Sprite2.dialogText = null;
		solids.removeAllElements();
		openPack(path);
		byte[] map = decompressLzma(0);
		byte[] objects = decompressLzma(1);
		closeResource();

		setBuffer(map, 0);
		int width = readShort();
		int height = readShort();
		int spawnX = readShort();
		int spawnY = readShort();
		byte[] ground = new byte[width * height];
		byte[] walls = new byte[width * height];
		readBytes(ground, ground.length);
		readBytes(walls, walls.length);
		byte[] size = {map[0], map[1], map[2], map[3]};
		AnimationPlayer.loadLayer(0, size, ground, null, sprites[SHEET_TILES]);
		AnimationPlayer.loadLayer(3, size, walls, null, sprites[SHEET_TILES]);

		setBuffer(objects, 0);
		int count = readByte();
		for (int i = 0; i < count; i++) {
			int kind = readByte();
			int sheet = readByte();
			int anim = readByte();
			int x = readShort();
			int y = readShort();
			int[] position = {toFixed(x), toFixed(y), 0};
			Sprite2 s = kind == 15 || kind == 16 ? Mover.create(kind, 0, position) : Sprite2.createInLayer0(kind, position);
			s.setHitBox(readShort(), readShort(), readShort(), readShort());
			int[] args = new int[readByte()];
			for (int a = 0; a < args.length; a++) {
				args[a] = readShort();
			}
			s.setArgs(args, args.length);
			s.key = args.length > 0 ? args[0] : 0;
			s.id = i + 1;
			s.setAnimation(sprites[sheet]);
			s.setAnimationParamOn(anim, -1);
			if (kind == 64) {
				QuestManager.hintBanner = s;
			}
			if (s instanceof Mover) {
				s.setSecondaryBox(7, 14, 14, 14);
				solids.addElement(s);
				((Mover) s).onCreate();
				if (kind == 16) {
					playerTank = (Mover) s;
				} else {
					enemiesLeft++;
				}
			}
		}
		mapLoaded = true;
		return spawnX << 16 | spawnY;
	}

	// ------------------------------------------------------------------ the tank battle

	private static int returnX;
	private static int returnY;

	/** The activity pendingActivity: the tank battle in the arena, for 40 of the player's energy. */
	private static void startBattle() {
		returnX = mainMover.getPixelX();
		returnY = mainMover.getPixelY();
		startEnergy = mainMover.args[0] - ACTIVITY_COST;
		mainMover = null;
		enemiesLeft = 0;
		score = 0;
		playerTank = null;
		loadMap("/arena.bin");
		AnimationPlayer.setCamera(0, 0, 0);
		cameraX = 0;
		cameraY = 0;
		playerTankAlive = true;
	}

	/** Runs the battle until all enemies are gone (won) or the player's tank is (lost). */
	private static void updateBattle() {
		for (int i = 0; i < 3; i++) {
			Sprite2.updateLayer(i);
		}
		boolean won = enemiesLeft == 0;
		if (won || !playerTankAlive) {
			SoundManager.stop(11);
			SoundManager.play(won ? 3 : 4);
			showMessage(getTextString(won ? BATTLE_WON : BATTLE_LOST) + score);
			QuestManager.markDone(ACTIVITY_EVENT + pendingActivity, score, true);
			playerTank = null;
			enterPlace(returnX, returnY, 2, startEnergy);
		}
	}


	/** True when the box (pixels, corners inclusive) touches a wall of the collision layer or leaves the map. */
	static boolean isBlocked(boolean withMovers, int left, int top, int right, int bottom) {
		if (AnimationPlayer.getTile(left >> 4, top >> 4) != 0 || AnimationPlayer.getTile(right >> 4, top >> 4) != 0
				|| AnimationPlayer.getTile(left >> 4, bottom >> 4) != 0 || AnimationPlayer.getTile(right >> 4, bottom >> 4) != 0) {
			return true;
		}
		for (int i = 0; withMovers && i < solids.size(); i++) {
			Sprite2 s = (Sprite2) solids.elementAt(i);
			int x = s.getPixelX() + s.collisionBox[0];
			int y = s.getPixelY() + s.collisionBox[1];
			// a box that stands at most 3 pixels from the asked one is the asking tank's own
			if (Math.abs(x - left) + Math.abs(y - top) > 3
					&& rectOverlaps(left, top, right, bottom, x, y, x + s.collisionBox[2] - 1, y + s.collisionBox[3] - 1)) {
				return true;
			}
		}
		return false;
	}

	/** Boxes are {x, y, w, h} relative to their sprite's pixel position. */
	static boolean overlaps(int[] boxA, Sprite2 a, int[] boxB, Sprite2 b) {
		int ax = a.getPixelX() + boxA[0];
		int ay = a.getPixelY() + boxA[1];
		int bx = b.getPixelX() + boxB[0];
		int by = b.getPixelY() + boxB[1];
		return rectOverlaps(ax, ay, ax + boxA[2] - 1, ay + boxA[3] - 1, bx, by, bx + boxB[2] - 1, by + boxB[3] - 1);
	}

	/** What 1: the sprite leaves the solid boxes that tanks can't drive through. */
	static void release(Sprite2 sprite, int what) {
		if (what == 1) {
			solids.removeElement(sprite);
		}
	}

	static void setFocus(Sprite2 sprite) {
		focusSprite = sprite;
	}

	static boolean isExhausted() {
		return playerStats.attributes[0] <= 0;
	}

	// ------------------------------------------------------------------ the data cursor

	static void setBuffer(byte[] data, int offset) {
		buffer = data;
		bufferPos = offset;
	}

	static byte readByte() {
		return buffer[bufferPos++];
	}

	static boolean readBoolean() {
		return readByte() != 0;
	}

	/** A little-endian short, as everywhere in the game's data. */
	static int readShort() {
		int value = buffer[bufferPos] & 255 | buffer[bufferPos + 1] << 8;
		bufferPos += 2;
		return value;
	}

	static void readBytes(byte[] dst, int length) {
		System.arraycopy(buffer, bufferPos, dst, 0, length);
		bufferPos += length;
	}

	// ------------------------------------------------------------------ coordinates

	static int toFixed(int pixels) {
		return toFixed8(pixels);
	}

	static int toPixels(int fixed) {
		return fixed >> 8;
	}

	static int offsetFor(int pixels) {
		return toFixed8(pixels);
	}

	// ------------------------------------------------------------------ texts and messages

	static String getText(int id) {
		return getTextString(id);
	}

	/** Wraps text in palette markup: palette, then restore (-1: the saved palette). */
	static String formatText(String text, int palette, int restore) {
		return "\u0001" + (char) palette + text + "\u0001" + (restore == -1 ? '\u00ff' : (char) restore);
	}

	/** Breaks a dialogue line at each |; the text keeps its length, as the reveal counts on it. */
	static String formatText(String text) {
		return text.replace('|', '\n');
	}

	/** Drops a leading marker "{x,y,w,h}" (a screen rectangle that the line points at). */
	static String stripMarkup(String text) {
		return text.startsWith("{") ? text.substring(text.indexOf('}') + 1) : text;
	}

	static int[] findMarkerRect(String text) {
		if (!text.startsWith("{")) {
			return null;
		}
		String[] parts = text.substring(1, text.indexOf('}')).split(",");
		int[] rect = new int[4];
		for (int i = 0; i < 4; i++) {
			rect[i] = Integer.parseInt(parts[i].trim());
		}
		return rect;
	}

	static boolean isEmptyText(String text) {
		return text == null || text.trim().length() == 0;
	}

	static void showText(String text) {
		messageText = text;
	}

	static void showMessage(int textId) {
		showText(getTextString(textId));
	}

	static void showMessage(String text) {
		showText(text);
	}

	/** The box waits for a new press: keys held until now are let go. */
	static void waitForInput() {
		resetKeyState();
	}

	static void clearMessage() {
		messageText = null;
	}

	static void showHint(int textId) {
		hints.addElement(getTextString(textId));
	}

	static void setHudMessage(String text) {
		hudMessage = text;
	}

	static void openMenu(int id) {
		activeMenu = new Menu(id);
	}

	static void closeMenu() {
		if (activeMenu != null) {
			activeMenu.close();
		}
	}

	/**
	 * Asks text textId in an Android dialog: yes (RetryClickListener) or no. The world waits until
	 * it closes; a yes shows in JMIDlet.lastClickTime.
	 */
	static void openDialog(int kind, final int textId, final boolean cancelable) {
		dialogKind = kind;
		dialogActive = true;
		dialogClicks = JMIDlet.lastClickTime;
		final Activity activity = (Activity) AppContext.getContext();
		activity.runOnUiThread(new Runnable() {
			public void run() {
				new AlertDialog.Builder(activity).setMessage(getTextString(textId))
						.setPositiveButton(android.R.string.yes, new RetryClickListener(JMIDlet.gameCore))
						.setNegativeButton(android.R.string.no, null).setCancelable(cancelable)
						.setOnDismissListener(new DialogInterface.OnDismissListener() {
							public void onDismiss(DialogInterface dialog) {
								dialogActive = false;
							}
						}).show();
			}
		});
	}

	/** Asks prompt textId: yes (OK or the left soft key) or no (the right soft key). */
	static void showPrompt(int textId, int arg) {
		promptId = textId;
		promptText = getTextString(textId);
		promptAnswer = arg;
	}

	private static void answer(int yes) {
		answeredPrompt = promptId;
		promptAnswer = yes;
		answerReady = true;
		promptId = 0;
	}

	/** Shows an exam's score and asks whether to retry (prompt 299). */
	static void askRetry(int score) {
		QuestManager.pendingExit = true;
		showPrompt(299, 0);
		promptText = getTextString(SCORE_TEXT) + score + "\n" + promptText;
	}

	static void startChoice() {
		choiceDone = false;
	}

	static void endChoice() {
		choiceLocked = false;
	}

	static boolean canChoose() {
		return messageText == null;
	}

	static boolean isPaused() {
		return false;
	}

	/** The exhausted player goes home to rest. */
	static void restAtHome() {
		playerStats.attributes[0] = STRENGTH_START;
		QuestManager.tier = 0;
		enterPlace(-1, -1, 2, mainMover.args[0]);
	}

	/** Labels the soft keys while a choice waits: OK (key bit okKey) and back. */
	static void setSoftLabels(int okKey, int leftText, int rightText) {
		softLabels = new String[] {getTextString(leftText), getTextString(rightText)};
	}

	static void playMusic(int id) {
		SoundManager.stopAll();
		SoundManager.playLooped(id);
	}

	/** Writes the keys (character codes) that use the helper items on the panel's four item cells. */
	static void drawItemKeys(Sprite panel, int frame, int[] codes) {
		int[] cell = new int[4];
		font.setFrame(2);
		for (int i = 0; i < codes.length; i++) {
			panel.getModuleTransform(frame, 0, i, cell, 0);
			font.drawText(currentGraphics, String.valueOf((char) codes[i]), cell[0] + 3, cell[1] + 3, 20);
		}
	}

	// ------------------------------------------------------------------ licence

	static String decode(int id) {
		return getTextString(id);
	}

	static boolean verify(String code, String key) {
		return code != null && code.equals(key);
	}

	// ------------------------------------------------------------------ drawing

	public void onPaint() {
		Graphics g = currentGraphics;
		g.setColor(0);
		g.fillRect(0, 0, 480, 320);
		if (mapLoaded && menuState != STATE_TRAVEL) {
			AnimationPlayer.drawAll(g, 0);
			for (int i = 0; i < 3; i++) {
				Sprite2.drawLayer(i);
			}
			if (Sprite2.dialogText != null && messageText == null && !QuestManager.isActive()) {
				drawBox(g, Sprite2.dialogText, 8);
			}
			if (mainMover == null) {
				font.setFrame(0);
				font.drawText(g, getTextString(SCORE_TEXT) + score, 4, 4, 20);
			} else if (showHud) {
				font.setFrame(0);
				font.drawText(g, getTextString(12 + QuestManager.tier) + "  " + mainMover.args[0] + "/" + PlayerSprite.ENERGY_MAX, 4, 4, 20);
				if (hudMessage != null) {
					font.drawText(g, hudMessage, 4, 20, 20);
				}
			}
			QuestManager.render(g);
			if (softLabels != null) {
				font.setFrame(2);
				font.drawText(g, softLabels[0], 140, 304, 20);
				font.drawText(g, softLabels[1], 340, 304, 24);
			}
			if (activeMenu != null && !activeMenu.isClosed()) {
				drawMenu(g);
			}
		}
		if (menuState == STATE_TRAVEL) {
			drawTravelMap(g);
		}
		if (messageText != null) {
			drawBox(g, messageText, 200);
		} else if (!hints.isEmpty()) {
			drawBox(g, (String) hints.elementAt(0), 40);
		} else if (promptId != 0) {
			drawBox(g, promptText, 120);
		}
		applyBlur(g);
	}

	/** A text in a dark box across the screen at y. */
	private static void drawBox(Graphics g, String text, int y) {
		String wrapped = font.wrapText(text, 456);
		int lines = 1;
		for (int i = 0; i < wrapped.length(); i++) {
			if (wrapped.charAt(i) == '\n') {
				lines++;
			}
		}
		int h = lines * (font.getLineHeight() + font.getLineGap()) + 8;
		setFillColor(0xCC000040);
		blitClipped(g, 8, y, 464, h);
		setColor(0xFFFFFF);
		drawRect(8, y, 463, h);
		font.setFrame(0);
		font.drawMultiline(g, wrapped, 16, y + 4, 20);
	}

	/** A menu: its title, and for the quest log each quest with its state, progress or needs. */
	private static void drawMenu(Graphics g) {
		StringBuffer text = new StringBuffer(getTextString(MENU_TITLES + activeMenu.id));
		if (activeMenu.id == MENU_LOG) {
			int[] states = QuestManager.getStates();
			for (int group = 0; group < 3; group++) {
				int[] records = QuestManager.findRecords(group);
				for (int k = 0; records != null && k < records.length; k++) {
					int r = records[k];
					if (QuestManager.getTitle(r) != null) {
						text.append('\n').append(QuestManager.getTitle(r)).append(": ").append(getTextString(QUEST_STATES + states[r]));
						if (states[r] == 0) {
							text.append(" - ").append(QuestManager.getRecordName(r)).append(" (").append(QuestManager.progress[r]).append(')');
						} else if (states[r] == 1) {
							text.append(" - ").append(QuestManager.getDescription(r));
						}
					}
				}
			}
			if (chapterDone) {
				text.append('\n').append(getTextString(283));
			}
		}
		drawBox(g, text.toString(), 30);
	}

	private static void drawTravelMap(Graphics g) {
		font.setFrame(2);
		font.drawText(g, getTextString(28), 240, 40, 17);
		for (int i = 0; i < PLACES.length; i++) {
			int y = 90 + i * 40;
			if (i == travelCursor) {
				setFillColor(0xCC405080);
				blitClipped(g, 120, y - 6, 240, 30);
			}
			font.setFrame(0);
			String name = getTextString(12 + PLACES[i]);
			if (QuestManager.hasPending(PLACES[i])) {
				name = name + " " + formatText("!", 2, -1);
			}
			font.drawText(g, name, 140, y, 20);
		}
	}
}
