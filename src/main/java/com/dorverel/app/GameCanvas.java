/*
 * Runs a chain of configured screens, each a section of JYWrapper.config that gives its type (T),
 * animations, text lines, sounds, key bindings and the name of the next section (N). run() ticks
 * about every 100 ms: it repaints, then either counts down a timed screen, maps a queued key to a
 * result, or hands the display to another screen. loadScript fills the shared static per-screen
 * state and releaseResources empties it; nextScript and paint are synchronized so painting never
 * sees a half-switched screen. Keys reach the loop through keyPressed and a 16-slot ring buffer
 * read by pollEvent. When the chain names a missing section, moreGameState decides between
 * starting the game and ending the loop, after which the MIDlet is destroyed.
 */
package com.dorverel.app;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Hashtable;
import com.dorverel.font.GameCore;
import com.dorverel.font.Sprite;

public final class GameCanvas extends javax.microedition.lcdui.Canvas implements Runnable {
    /**
     * Loop condition of run(); cleared only when loadScript meets a missing section with
     * moreGameState 1, after which paint also stops drawing.
     */
    private boolean running;
    /**
     * While set, run() only sleeps 100 ms per pass; set before handing over to startGame and
     * cleared again by showNotify.
     */
    public boolean paused;
    /**
     * Zero means no tick has been timed yet, so the first tick measures a delta of 0.
     */
    private long lastTime;
    private long currentTime;
    /**
     * The first paint re-reads the canvas size, since the size seen in the constructor may differ
     * once the canvas is shown.
     */
    private boolean dimensionsReady;
    /**
     * Read as hex from BGCOLOR of BEG in the constructor, then from each section that nextScript
     * moves to.
     */
    private int bgColor;
    /**
     * Parallel to keyResults, both keyCount long: the key code at index i selects the result at
     * index i.
     */
    private static int[] keyCodes;
    private static int[] keyResults;
    private static String optionKey;
    private static String scriptId;
    private static int pointTarget;
    /**
     * Created on demand by a type 3 tick and dropped when that screen is released.
     */
    private static DefaultTask menuScreen;
    /**
     * When non-null during a type 3 tick, this screen replaces the canvas on the display.
     */
    private static javax.microedition.lcdui.Canvas pendingScreen;
    private static String pendingName;
    /**
     * The most recently constructed canvas; loadScript uses it to pause and repaint.
     */
    private static GameCanvas instance;
    private static int keyCount;
    private static int animCount;
    /**
     * Parallel arrays of animCount entries; offsets are percentages of the screen size and align
     * is the anchor passed to the sprite.
     */
    private static Sprite[] animations;
    private static byte[] animOffsetX;
    private static byte[] animOffsetY;
    private static byte[] animAlign;
    /**
     * Current frame and ticks spent on it, per animation.
     */
    private static int[] animFrame;
    private static int[] animTick;
    private static int soundCount;
    private static String[] soundNames;
    /**
     * Parallel to soundNames; a null entry means that sound was not played.
     */
    private static javax.microedition.media.Player[] sounds;
    private static String[] soundKeys;
    private static int textCount;
    private static String[] texts;
    /**
     * Text positions as percentages of the screen, parallel to texts, textColors and textAlign.
     */
    private static byte[] textX;
    private static byte[] textY;
    private static int[] textColors;
    private static byte[] textAlign;
    // [0] screen type of the current section, [1] remaining display time for timed screens
    private static int[] mode = new int[2];
    /**
     * Index 0 holds the latest chosen key result; both entries are zeroed when a section loads.
     */
    private static int[] resultArgs = new int[2];
    private static String[] spareNames = new String[0];
    private static javax.microedition.lcdui.Font font = javax.microedition.lcdui.Font.getSmall();
    private static String scriptPath = "";
    // ring buffer of pending key codes
    private static int[] eventQueue = new int[16];
    private static int queueHead = 0;
    private static int queueTail = 0;
    /**
     * 0 or 1, set by the MOREGAME screen; read when the chain reaches a missing section.
     */
    private static int moreGameState;
    private static Hashtable cache;
    private static int frameDelay = 10;
    /**
     * Section now shown; null makes the next tick call nextScript.
     */
    public static String currentScript;
    /**
     * If non-null when the loop ends, it is passed to platformRequest; an EXIT choice other than 1
     * clears it.
     */
    private static String exitUrl;

    /**
     * Reads the count SC and names SND0..SND(n-1), then plays them all at once; with SC of 0 or
     * less nothing is played.
     */
    private static void loadSounds(final String section) {
        if ((soundCount = JYWrapper.config.getInt(section, "SC")) > 0) {
            soundNames = new String[soundCount];
            sounds = new javax.microedition.media.Player[soundCount];
            soundKeys = new String[soundCount];
            for (int i = 0; i < soundCount; ++i) {
                soundNames[i] = JYWrapper.config.getString(section, "SND" + i);
            }
        }
        startSounds();
    }

    /**
     * Reads the whole resource into memory and plays it from a byte stream right away. Returns
     * null when sound is off or on any failure, including a file under 4 bytes, so callers must
     * allow null entries.
     */
    private static javax.microedition.media.Player loadSoundFile(final String name) {
        javax.microedition.media.Player player;
        if (!JYWrapper.soundEnabled) {
            player = null;
        } else {
            try {
                final InputStream is = GameCore.openResource("/" + name);
                final byte[] data = GameCore.readAll(is);
                is.close();
                final String header = "" + (char) data[0] + (char) data[1] + (char) data[2] + (char) data[3];
                ByteArrayInputStream bais = new ByteArrayInputStream(data);
                player = javax.microedition.media.Manager.createPlayer(bais);
                javax.microedition.media.control.VolumeControl vol = (javax.microedition.media.control.VolumeControl) player.getControl("VolumeControl");
                if (vol != null) vol.getValue();
                player.prefetch();
                player.start();
                bais.close();
            } catch (Exception ex) {
                ex.printStackTrace();
                player = null;
            }
        }
        return player;
    }

    /**
     * Reads KC pairs of key code K<i> and result R<i>; when KC is 0 or less no pairs are read.
     */
    private static void loadKeys(final String section) {
        if ((keyCount = JYWrapper.config.getInt(section, "KC")) > 0) {
            keyCodes = new int[keyCount];
            keyResults = new int[keyCount];
            for (int i = 0; i < keyCount; ++i) {
                keyCodes[i] = JYWrapper.config.getInt(section, "K" + i);
                keyResults[i] = JYWrapper.config.getInt(section, "R" + i);
            }
        }
    }

    /**
     * Linear search in file order, so with duplicate key codes the first pair wins; -1 means
     * unbound. Example: K0=5, R0=2 makes key 5 return 2.
     */
    private static int findKeyResult(final int key) {
        for (int i = 0; i < keyCount; ++i) {
            if (keyCodes[i] == key) {
                return keyResults[i];
            }
        }
        return -1;
    }

    /**
     * Reads PC text lines with their text, percent position, anchor and color from P, PX, PY, A
     * and C plus the index.
     */
    private static void loadTexts(final String section) {
        if ((textCount = JYWrapper.config.getInt(section, "PC")) > 0) {
            texts = new String[textCount];
            textX = new byte[textCount];
            textY = new byte[textCount];
            textAlign = new byte[textCount];
            textColors = new int[textCount];
            for (int i = 0; i < textCount; ++i) {
                texts[i] = JYWrapper.config.getString(section, "P" + i);
                textX[i] = (byte) JYWrapper.config.getInt(section, "PX" + i);
                textY[i] = (byte) JYWrapper.config.getInt(section, "PY" + i);
                textAlign[i] = (byte) JYWrapper.config.getInt(section, "A" + i);
                textColors[i] = JYWrapper.config.getInt(section, "C" + i);
            }
        }
    }

    /**
     * Registers this canvas as the shared instance, records the screen size and creates the cache
     * once, so later instances reuse it.
     */
    public GameCanvas() {
        this.running = true;
        this.paused = false;
        this.lastTime = 0L;
        this.currentTime = 0L;
        this.dimensionsReady = false;
        this.bgColor = 0;
        GameCanvas.instance = this;
        JYWrapper.displayWidth = this.getWidth();
        JYWrapper.displayHeight = this.getHeight();
        GameState.init();
        if (GameCanvas.cache == null) {
            GameCanvas.cache = new Hashtable();
        }
        GameCanvas.frameDelay = 0;
        this.bgColor = JYWrapper.config.getIntHex("BEG", "BGCOLOR");
    }

    /**
     * Re-creates the array if it was ever nulled, so a result can always be stored.
     */
    private static void setResult(final int value) {
        if (GameCanvas.resultArgs == null) {
            GameCanvas.resultArgs = new int[2];
        }
        GameCanvas.resultArgs[0] = value;
    }

    private static void loadOptions(final String section) {
        loadKeys(section);
        optionKey = JYWrapper.config.getString(section, "OP");
        scriptId = JYWrapper.config.getString(section, "ID");
        pointTarget = JYWrapper.config.getInt(section, "PT");
    }

    /**
     * Any exception while clearing is ignored; animFrame and animTick are left as they are and are
     * replaced on the next load.
     */
    private static void clearAnimations() {
        try {
            for (int i = 0; i < animCount; ++i) {
                animations[i] = null;
            }
            animCount = 0;
            animations = null;
            animOffsetX = null;
            animOffsetY = null;
            animAlign = null;
        } catch (Exception ex) {
        }
    }

    /**
     * Each animation stays on a frame for the number of ticks given by getAnimFrameTime, then moves
     * on and wraps to frame 0 after the last one. For example, n=3 shows each frame for 3 steps.
     */
    private static void advanceAnimations() {
        for (int i = 0; i < animCount; ++i) {
            // Frame times come from sequence 0 only; a time of 0 or less still advances one frame
            // per tick, since the incremented tick is at least 1.
            final int n = animations[i].getAnimFrameTime(0, animFrame[i]);
            animTick[i] = animTick[i] + 1;
            if (animTick[i] >= n) {
                animTick[i] = 0;
                animFrame[i] = animFrame[i] + 1;
                if (animFrame[i] >= animations[i].getAnimFrameCount(0)) {
                    animFrame[i] = 0;
                }
            }
        }
    }

    /**
     * Needs sounds and soundNames allocated to soundCount entries, as loadSounds does first.
     */
    private static void startSounds() {
        for (int i = 0; i < soundCount; ++i) {
            sounds[i] = loadSoundFile(GameCanvas.soundNames[i]);
        }
    }

    private static void clearKeys() {
        keyCount = 0;
        keyCodes = null;
        keyResults = null;
    }

    private static void clearTexts() {
        textCount = 0;
        texts = null;
        textX = null;
        textY = null;
        textAlign = null;
        textColors = null;
    }

    /**
     * Returns 0 when empty and only then leaves the head in place. Example: keys 5 and 8 queued
     * give 5, then 8, then 0.
     */
    private static int pollEvent() {
        final int n = eventQueue[queueHead];
        if (GameCanvas.eventQueue[queueHead] != 0) {
            GameCanvas.eventQueue[queueHead] = 0;
            queueHead = queueHead + 1;
            if (queueHead >= 16) {
                queueHead = 0;
            }
        }
        return n;
    }

    // The loader's thread switches screens while the UI thread paints; the two take turns.
    private synchronized void nextScript() {
        if (currentScript != null) {
            final String s = JYWrapper.config.getString(currentScript, "N");
            releaseResources();
            currentScript = s;
            bgColor = JYWrapper.config.getIntHex(currentScript, "BGCOLOR");
        } else {
            currentScript = "BEG";
        }
        loadScript(currentScript);
    }

    /**
     * Clears what the screen type loaded, then everything shared, then winds each player down by
     * state: STARTED (400) is stopped, PREFETCHED (300) deallocated, REALIZED (200) closed. A
     * failing player is logged and skipped so the others are still released. Always returns 0.
     */
    private static int releaseResources() {
        switch (GameCanvas.mode[0]) {
            case 1: {
                clearTexts();
                clearAnimations();
                break;
            }
            case 2: {
                clearKeys();
                break;
            }
            case 3: {
                clearKeys();
                pendingName = null;
                GameCanvas.menuScreen = null;
                break;
            }
        }
        currentScript = null;
        clearAnimations();
        clearTexts();
        for (int i = 0; i < soundCount; ++i) {
            try {
                if (GameCanvas.sounds[i] != null) {
                    if (GameCanvas.sounds[i].getState() == 400) {
                        GameCanvas.sounds[i].stop();
                    }
                    if (GameCanvas.sounds[i].getState() == 300) {
                        GameCanvas.sounds[i].deallocate();
                    }
                    if (GameCanvas.sounds[i].getState() == 200) {
                        GameCanvas.sounds[i].close();
                    }
                    GameCanvas.sounds[i] = null;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        sounds = null;
        soundCount = 0;
        soundNames = null;
        return 0;
    }

    /**
     * mode[0] is reset first so that, if the section is missing, run() treats the screen as having
     * no type. A missing section either pauses and hands over to startGame (moreGameState 0) or
     * stops the loop (1). Otherwise animations, texts and sounds load in that order, then the
     * type-specific data; any error while loading animations is ignored and leaves fewer sprites
     * loaded. Always returns 0.
     */
    public final int loadScript(final String section) {
        GameCanvas.mode[0] = 0;
        if (section == null || JYWrapper.config.sections.get(section) == null) {
            switch (GameCanvas.moreGameState) {
                case 0: {
                    instance.paused = true;
                    if (pendingScreen != null) {
                        instance.paused = true;
                        releaseResources();
                        pendingScreen = null;
                        currentScript = null;
                    }
                    instance.publicRepaint();
                    serviceRepaints();
                    JYWrapper.wrapper.startGame();
                    return 0;
                }
                case 1: {
                    this.running = false;
                    return 0;
                }
                default: {
                    return 0;
                }
            }
        } else {
            if (GameCanvas.resultArgs != null) {
                for (int i = 0; i < 2; ++i) {
                    resultArgs[i] = 0;
                }
            }
            GameCanvas.mode[0] = JYWrapper.config.getInt(section, "T");
            try {
                if ((animCount = JYWrapper.config.getInt(section, "AC")) > 0) {
                    animations = new Sprite[animCount];
                    animOffsetX = new byte[animCount];
                    animOffsetY = new byte[animCount];
                    animAlign = new byte[animCount];
                    animFrame = new int[animCount];
                    animTick = new int[animCount];
                    for (int j = 0; j < animCount; ++j) {
                        GameCanvas.animations[j] = new Sprite();
                        final Sprite sprite = GameCanvas.animations[j];
                        final InputStream is = GameCore.openResource("/" + JYWrapper.config.getString(section, "S" + j));
                        sprite.load(GameCore.readAll(is));
                        is.close();
                        // With CACH set in section CNF, each sprite builds its caches and then
                        // releases them right after loading.
                        if (JYWrapper.config.getInt("CNF", "CACH") != 0) {
                            sprite.buildCaches();
                            sprite.releaseCaches();
                        }
                        // Stored as bytes, so values outside -128..127 wrap; percentages from 0 to
                        // 100 fit.
                        GameCanvas.animOffsetX[j] = (byte) JYWrapper.config.getInt(section, "AX" + j);
                        GameCanvas.animOffsetY[j] = (byte) JYWrapper.config.getInt(section, "AY" + j);
                        GameCanvas.animAlign[j] = (byte) JYWrapper.config.getInt(section, "AA" + j);
                    }
                }
            } catch (Exception ex) {
            }
            loadTexts(section);
            loadSounds(section);
            switch (GameCanvas.mode[0]) {
                case 1: {
                    // D is in milliseconds, since run() subtracts the measured tick time from it.
                    GameCanvas.mode[1] = JYWrapper.config.getInt(section, "D");
                    return 0;
                }
                case 2: {
                    loadKeyConfig(section);
                    return 0;
                }
                case 3: {
                    loadOptions(section);
                    break;
                }
            }
            return 0;
        }
    }

    /**
     * When the tail slot is still occupied the key is dropped, so at most 16 unread keys are kept.
     */
    @Override
    public final void keyPressed(final int key) {
        if (GameCanvas.eventQueue[queueTail] == 0) {
            GameCanvas.eventQueue[queueTail] = key;
            queueTail = queueTail + 1;
            if (queueTail >= 16) {
                queueTail = 0;
            }
        }
    }

    @Override
    protected final synchronized void paint(final javax.microedition.lcdui.Graphics g) {
        if (!this.dimensionsReady) {
            this.dimensionsReady = true;
            JYWrapper.displayWidth = this.getWidth();
            JYWrapper.displayHeight = this.getHeight();
        }
        if (!this.running) {
            return;
        }
        g.setColor(this.bgColor);
        g.setClip(0, 0, JYWrapper.displayWidth, JYWrapper.displayHeight);
        g.fillRect(0, 0, JYWrapper.displayWidth, JYWrapper.displayHeight);
        // With no animations the background is painted black, covering bgColor.
        if (GameCanvas.animCount <= 0) {
            g.setColor(0);
            g.setClip(0, 0, JYWrapper.displayWidth, JYWrapper.displayHeight);
            g.fillRect(0, 0, JYWrapper.displayWidth, JYWrapper.displayHeight);
        }
        for (int i = 0; i < GameCanvas.animCount; ++i) {
            // Position is percent times size over 100; with offset 50 on a 240-pixel width x is
            // 240*50/100 = 120.
            GameCanvas.animations[i].paintFrameWithFlags(g, 0, GameCanvas.animFrame[i], JYWrapper.displayWidth * GameCanvas.animOffsetX[i] / 100, JYWrapper.displayHeight * GameCanvas.animOffsetY[i] / 100, GameCanvas.animAlign[i]);
        }
        for (int i = 0; i < GameCanvas.textCount; ++i) {
            g.setColor(GameCanvas.textColors[i]);
            g.setStyle(GameCanvas.font);
            // Same percent scaling as the sprites; small fonts keep lines short.
            g.drawString(GameCanvas.texts[i], GameCanvas.textX[i] * JYWrapper.displayWidth / 100, GameCanvas.textY[i] * JYWrapper.displayHeight / 100, GameCanvas.textAlign[i]);
        }
    }

    @Override
    protected final void pointerPressed(final int x, final int y) {
    }

    @Override
    protected final void pointerReleased(final int x, final int y) {
        // touches in the bottom-left and bottom-right thirds act as the soft keys
        if (x >= 0 && x < this.getWidth() / 3 && y > this.getHeight() - 40) {
            this.keyPressed(-6);
        } else if (x > this.getWidth() * 2 / 3 && y > this.getHeight() - 40) {
            this.keyPressed(-7);
        }
    }

    @Override
    public final void hideNotify() {
    }

    @Override
    public final void showNotify() {
        paused = false;
    }

    @Override
    public final void run() {
        try {
            while (this.running) {
                if (paused) {
                    Thread.sleep(100L);
                } else {
                    this.currentTime = System.currentTimeMillis();
                    if (this.lastTime == 0L) {
                        this.lastTime = this.currentTime;
                    }
                    int deltaMs = (int) (this.currentTime - this.lastTime);
                    this.lastTime = this.currentTime;
                    // Capping at 200 ms keeps a long stall from ending a timed screen at once. The
                    // sleep below is counted in the next pass's delta, since lastTime is set
                    // before sleeping: 30 ms here sleeps 70.
                    if (deltaMs > 200) {
                        deltaMs = 200;
                    } else if (deltaMs < 100) {
                        Thread.sleep(100 - deltaMs);
                    }
                    this.publicRepaint();
                    serviceRepaints();
                    if (GameCanvas.currentScript == null) {
                        this.nextScript();
                    } else {
                        switch (GameCanvas.mode[0]) {
                            case 1:
                                // Example: D=3000 with passes of about 100 ms ends the screen
                                // after roughly 30 passes.
                                GameCanvas.mode[1] -= deltaMs;
                                if (GameCanvas.mode[1] <= 0) {
                                    this.nextScript();
                                } else {
                                    advanceAnimations();
                                }
                                break;
                            case 2:
                                // Keys are mapped through GameState.mapKey before lookup; an
                                // unbound key leaves the screen in place.
                                int keyEvent = pollEvent();
                                if (keyEvent != 0) {
                                    int mapped = GameState.mapKey(keyEvent);
                                    int result = findKeyResult(mapped);
                                    boolean go = false;
                                    if (result >= 0) {
                                        setResult(result);
                                        if (GameCanvas.currentScript.equals("SOF")) {
                                            // On the SOF screen result 1 turns sound on in both
                                            // places and any other result turns it off.
                                            if (result == 1) {
                                                JYWrapper.soundEnabled = true;
                                                GameState.soundEnabled = true;
                                            } else {
                                                JYWrapper.soundEnabled = false;
                                                GameState.soundEnabled = false;
                                            }
                                        } else if (GameCanvas.currentScript.equals("MOREGAME")) {
                                            if (result == 1) {
                                                GameCanvas.moreGameState = 1;
                                            } else {
                                                GameCanvas.moreGameState = 0;
                                            }
                                        } else if (GameCanvas.currentScript.equals("EXIT") && result != 1) {
                                            GameCanvas.exitUrl = null;
                                        }
                                        go = true;
                                    }
                                    if (go) {
                                        this.nextScript();
                                    }
                                }
                                advanceAnimations();
                                break;
                            case 3:
                                // If no other screen is pending, the next section loads on this
                                // same pass, so such a section lasts one tick.
                                if (GameCanvas.menuScreen == null) {
                                    GameCanvas.menuScreen = new DefaultTask();
                                }
                                if (GameCanvas.pendingScreen != null) {
                                    javax.microedition.lcdui.Display.getDisplay(JYWrapper.wrapper).setCurrent(GameCanvas.pendingScreen);
                                    synchronized (this) {
                                        releaseResources();
                                    }
                                } else {
                                    this.nextScript();
                                }
                                // Unlike a type 2 screen, only results above 0 are stored here.
                                keyEvent = pollEvent();
                                if (keyEvent != 0) {
                                    final int menuResult = findKeyResult(GameState.mapKey(keyEvent));
                                    if (menuResult > 0) {
                                        setResult(menuResult);
                                    }
                                }
                                break;
                        }
                    }
                }
            }
            // After the loop ends, the optional request runs, then the MIDlet is paused and
            // destroyed; an exception in the loop also destroys it.
            if (GameCanvas.exitUrl != null) {
                try {
                    JYWrapper.wrapper.platformRequest(GameCanvas.exitUrl);
                } catch (Exception ex) {
                }
            }
            JYWrapper.wrapper.handlePause(true);
            JYWrapper.wrapper.notifyDestroyed();
        } catch (Exception ex2) {
            JYWrapper.wrapper.handlePause(true);
            JYWrapper.wrapper.notifyDestroyed();
        }
    }

    /**
     * Type 2 screens need only the key pairs.
     */
    private static void loadKeyConfig(final String section) {
        loadKeys(section);
    }
}
