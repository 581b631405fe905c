/*
 * Provides the abstract game canvas for a 480x320 screen: it runs the frame loop, latches key and
 * touch input, draws through a shared Graphics, applies post effects, reads packed resources and
 * keeps saves. Nearly all state is static, so only one instance is meaningful at a time. The
 * constructor calls startGame, which schedules run on the display thread. Each run tick repaints
 * synchronously, so paint latches the input queues and calls onPaint, and then run calls onUpdate
 * and reschedules itself. Resources flow openPack, then selectPack to seek a block, then
 * loadObject or decompressLzma to decode it through readTagged or the LZMA range decoder into
 * arrays, strings and tables.
 */
package com.dorverel.font;

import com.dorverel.app.AssetConfig;
import com.dorverel.app.JMIDlet;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Subclasses override onUpdate for logic and onPaint for drawing; the Runnable side lets the
 * display thread call run once per tick.
 */
public abstract class GameCore extends javax.microedition.lcdui.Canvas implements Runnable {
	/**
	 * Key state as bit masks, one bit per code returned by mapKeyCode. The two Queue fields
	 * collect events from the event thread between frames; paint copies them into keysPressed and
	 * keysReleased once per frame so a whole frame sees one stable set, and keysHeldBits gains
	 * presses and loses releases.
	 */
	private static int keysPressed;
	private static int keysReleased;
	private static int keysHeldBits;
	private static int keysDown;
	private static int keysPressedQueue;
	private static int keysReleasedQueue;
	/**
	 * When true, run sleeps so that each tick lasts at least frameDelayMs; when false, run sleeps
	 * only when paused.
	 */
	public static boolean limitFrameRate = true;
	public static Graphics currentGraphics = null;
	private static Graphics screenGraphics = null;
	private static Graphics defaultGraphics = null;
	public static int screenWidth = 480;
	public static int screenHeight = 320;
	/**
	 * Target tick length in milliseconds; 33 ms gives roughly 30 ticks per second.
	 */
	private static int frameDelayMs = 33;
	private static int lastEventId = -1;
	private static Image backBuffer = null;
	/**
	 * While positive, paint wipes all key state every frame and subtracts frameDeltaMs;
	 * Integer.MAX_VALUE is never counted down, so it holds input off until changed.
	 */
	private static int idleDelay;
	private static Hashtable keyCodeMapPrimary;
	private static Hashtable keyCodeMapSecondary;
	private static Random random;
	/**
	 * Filled from blocks 0 and 1 of the index pack by loadIndex; scaleLookup reads lookupTableB.
	 */
	private static int[] lookupTableA;
	private static int[] lookupTableB;
	private static Graphics tempGraphics = null;
	private static boolean pendingInit = true;
	private static String pendingUrl = null;
	private static int lastState = -9999;
	private static int sentinelPos = -9999;
	public static boolean paused;
	public static int frameDeltaMs;
	public static int frameCount;
	private static int stringCount;
	/**
	 * String table: stringOffsets has stringCount + 1 entries with entry 0 left at 0, so string i
	 * spans stringOffsets[i] up to stringOffsets[i + 1] in stringData. Once buildStringCache has
	 * run, only stringCache remains.
	 */
	private static byte[] stringData;
	private static int[] stringOffsets;
	private static String[] stringCache;
	private static javax.microedition.rms.RecordStore recordStore;
	private static String[] profileNames;
	/**
	 * Profiling records, indexed by event number; profileIndexStack maps the current nesting depth
	 * back to the open event.
	 */
	private static long[] profileStartTimes;
	private static long[] profileTotals;
	private static short[] profileDepths;
	/**
	 * Side outputs of applyEffects and compositeRegion: the width, height and alpha use of the
	 * pixel array they return, which can differ from the input after a rotation.
	 */
	static boolean blitHasAlpha;
	static int blitWidth;
	static int blitHeight;
	/**
	 * Resource pack state: the path of pack 0, the open stream and how many bytes have been
	 * consumed from it, so selectPack can tell whether to skip forward or reopen.
	 */
	private static String resourcePath;
	private static InputStream resourceStream;
	private static int streamPos;
	/**
	 * blockCount is the total number of blocks over all packs; packStarts[p] is the first global
	 * block index held in pack p.
	 */
	private static short blockCount;
	private static int[] blockOffsets;
	private static short packCount;
	private static short[] packStarts;
	/**
	 * lzmaPropByte holds the marker byte of the current block, minus 127 when the block is
	 * compressed; compressed tells loaders which path to take.
	 */
	private static int currentPack;
	private static int lzmaPropByte;
	private static boolean compressed;
	private static byte[] skipBuffer;
	/**
	 * Released only when run shuts down.
	 */
	private static byte[][] cachedFrames;
	/**
	 * LZMA decoder state shared by decompressLzma and its helpers; the 64-bit range and code let
	 * the unsigned 32-bit arithmetic work without sign problems.
	 */
	private static byte[] lzmaInput;
	private static int lzmaInputLen;
	private static long rangeRange;
	private static long rangeCode;
	private static int lzmaEof;
	private static byte[] lzmaOutput;
	private static int lzmaInputPos;
	private static short[] lzmaProbs;
	private static short[] profileIndexStack;
	private static int profileEventCount;
	private static int profileDepth;
	private static boolean profilingEnabled;
	private static boolean namedEventsEnabled;
	/**
	 * Marker colours by pointer age, from bright to dark red over ages 0 to 4.
	 */
	private static int[] gradientColors;
	private static int fillColor;
	/**
	 * 4096 ints, one 64x64 tile of fillColor, used by blitClipped.
	 */
	private static int[] fillBuffer;
	private static boolean ready;
	/**
	 * effectFlags bit n means effect n is on. pendingEffectFlags mirrors bits 0 to 4; while any
	 * are set, drawing goes to effectBuffer, and paint copies that buffer to the screen after
	 * onPaint.
	 */
	private static int effectFlags;
	private static int[][] effectParams;
	private static Image effectBuffer;
	private static Graphics effectGraphics;
	private static int pendingEffectFlags;
	/**
	 * Set to 1 by effect 1's countdown to force the effectBuffer path for a frame; paint clears it
	 * after copying.
	 */
	private static int paintLock;
	private static boolean blinkState;
	private static int viewportX;
	private static int viewportY;
	private static int viewportWidth;
	private static int viewportHeight;
	/**
	 * elapsedTicks is the running sum of the values passed to updateEffects.
	 */
	private static int elapsedTicks;
	private static int[] bandOffsets;
	/**
	 * Ten touch-mark slots: coordinates plus an age, where -1 means the slot is free.
	 */
	private static int[][] pointerCoords;
	private static int[] pointerAges;
	private static int bytesRead;
	private static String textEncoding;
	private static String codeEN;
	private static String codeDE;
	private static String codeFR;
	private static String codeIT;
	private static String codeES;
	private static String codeBR;
	private static String codePT;
	private static String codeJP;
	private static String codeCN;
	private static String codeKR;
	private static String codeRU;
	private static String codeTR;
	private static String codePL;
	private static String codeCZ;
	private static String codeNL;
	private static int angle90Fixed;
	private static int angle180Fixed;
	private static int angle270Fixed;
	private static int angle360Fixed;
	/**
	 * Final values assigned once in the static block through mulDiv.
	 */
	private static final int maxPackSize;
	private static final int maxBlockSize;
	private static int[][] scratchMatrix;
	/**
	 * Negative means stopped; run keeps rescheduling only while it is 0 or more.
	 */
	private static int gameState;
	private static long nowMs;
	private static boolean renderPending;
	private static javax.microedition.lcdui.Display platformHandler;
	/**
	 * Blocks paint from running frame logic re-entrantly, and stays true from the constructor
	 * until the first run tick clears it.
	 */
	private static boolean inPaint;
	private static MIDlet midlet;
	private static long startMs;
	/**
	 * totalFrameMs sums the clamped frame deltas; averageFps holds frames per second multiplied by
	 * 100.
	 */
	private static int totalFrameMs;
	private static int averageFps;
	private static GameCore instance;
	private static long lastFrameMs;
	/**
	 * Time of the last tick's end, used by run to shorten the next sleep by the time already
	 * spent.
	 */
	private long lastUpdateMs;

	public GameCore(Object midletObj, Object displayObj) {
		// The order matters: gameState -1 lets the guard in startGame pass, inPaint true keeps
		// paint idle until run starts, settleFrame shows this canvas, key maps exist before any
		// key event, and startGame seeds the random generator and schedules run.
		instance = this;
		gameState = -1;
		inPaint = true;
		midlet = (MIDlet) midletObj;
		platformHandler = (javax.microedition.lcdui.Display) displayObj;

		settleFrame();

		initKeyMaps();

		startMs = System.currentTimeMillis();
		lastUpdateMs = startMs;

		startGame();
	}

	/**
	 * Scans bits 23 down to 0 and returns the first one set, or -1. Example: keysPressed 0b1010
	 * returns 3. Bits 24 and up are never reported.
	 */
	public static int highestPressedKey() {
		if (keysPressed != 0) {
			int i = 24;

			do {
				if (--i < 0) {
					return -1;
				}
			} while ((keysPressed & 1 << i) == 0);

			return i;
		} else {
			return -1;
		}
	}

	/**
	 * Converts to fixed point with 8 fractional bits: 3 gives 768.
	 */
	public static final int toFixed8(int value) {
		return value << 8;
	}

	/**
	 * Bit 19 is the code that initKeyMaps assigns to key code -7; this is true only in the frame
	 * in which that key was released.
	 */
	public static boolean isReleaseLatched() {
		return (keysReleased & 524288) != 0;
	}

	/**
	 * Gives 500 ms of ignored input, counted down in paint.
	 */
	public static final void resetIdleDelay() {
		idleDelay = 500;
	}

	/**
	 * random exists only after seedRandom, which startGame calls.
	 */
	public static final int nextRandom() {
		return random.nextInt();
	}

	/**
	 * streamPos goes back to 0 so that a later open is known to start at byte 0; resourcePath is
	 * kept so selectPack can reopen the same file.
	 */
	public static void closeResource() {
		if (resourceStream != null) {
			try {
				resourceStream.close();
			} catch (Exception e) {
			}

			resourceStream = null;
		}

		streamPos = 0;
		System.gc();
	}

	public static final int getScreenWidth() {
		return screenWidth;
	}

	public static final int getScreenHeight() {
		return screenHeight;
	}

	public static final void collectGarbage() {
		System.gc();
	}

	/**
	 * Must pair with beginProfileEvent: it pops one depth level and writes the end time into
	 * profileTotals at the index of the matching begin.
	 */
	static void endProfileEvent() {
		if (namedEventsEnabled) {
			System.getProperty("EMU://EndNamedEvent");
		}

		if (profilingEnabled) {
			--profileDepth;
			profileTotals[profileIndexStack[profileDepth]] = System.currentTimeMillis();
		}

	}

	protected static final void initEffects() {
		// Only effects 0, 1, 7, 8, 9, 10 and 11 get parameter arrays, so setEffectParam and
		// getEffectParam must only be called with those indices. The effect buffer matches the
		// screen size, and ready lets paint start using effectParams.
		effectFlags = 0;
		elapsedTicks = 0;
		viewportX = 0;
		viewportY = 0;
		viewportWidth = screenWidth;
		viewportHeight = screenHeight;
		effectParams = new int[12][];
		effectParams[0] = new int[5];
		initEffectDefaults(0);
		effectParams[1] = new int[6];
		initEffectDefaults(1);
		effectParams[7] = new int[3];
		initEffectDefaults(7);
		effectParams[8] = new int[6];
		initEffectDefaults(8);
		effectParams[9] = new int[20];
		initEffectDefaults(9);
		effectParams[10] = new int[2];
		initEffectDefaults(10);
		effectParams[11] = new int[3];
		initEffectDefaults(11);
		effectBuffer = Image.createEmpty(screenWidth, screenHeight);
		effectGraphics = effectBuffer.getGraphics();
		pendingEffectFlags = 0;
		ready = true;
	}

	static final int getActiveEffectBits() {
		// 3552 is bits 5, 6, 7, 8, 10 and 11, the effects handled per sprite by applyEffects; bits
		// 0 to 4 are screen-wide effects and are left out.
		return effectFlags & 3552;
	}

	static final void clearEffectBits() {
		// -3553 equals ~3552, so this clears exactly those bits.
		effectFlags &= -3553;
	}

	protected static final void resetFadeParams() {
		// Sets effect 0 to mode 0, target 130048, current level 0 and phase 0 (rising). At the
		// default rate of 250 per elapsed unit, the level reaches 130048 after 521 units, and
		// applyBlur then uses 130048 >> 10 = 127 as its weight.
		effectParams[0][0] = 0;
		effectParams[0][1] = 130048;
		effectParams[0][2] = 0;
		effectParams[0][3] = 0;
	}

	private static int readFully(InputStream stream, byte[] buffer, int length) {
		// Loops until length bytes have arrived and swallows exceptions; bytesRead and the return
		// value both count the requested length, not what the stream delivered.
		int remaining = length;

		int offset;
		int read;
		try {
			for (offset = 0; remaining > 0; offset += read) {
				read = stream.read(buffer, offset, remaining);
				remaining -= read;
			}
		} catch (Exception e) {
		}

		bytesRead += length;
		return length;
	}

	private static int readResourceBytes(byte[] buffer, int length) {
		// Same as readFully, but it advances streamPos, which keeps the position in step for
		// selectPack's seek logic.
		int remaining = length;

		int offset;
		int read;
		try {
			for (offset = 0; remaining > 0; offset += read) {
				read = resourceStream.read(buffer, offset, remaining);
				remaining -= read;
			}
		} catch (Exception e) {
		}

		streamPos += length;
		return length;
	}

	private static String decodeUtf8(byte[] bytes, int pos, int count) {
		// Each char uses at least one byte, so count chars is enough room. One-, two- and
		// three-byte sequences are decoded, and any malformed sequence makes the whole result "".
		// Examples: C3 A9 gives (3 << 6) | 0x29 = 0xE9, and E2 82 AC gives 0x2000 | 0x80 | 0x2C =
		// 0x20AC.
		char[] chars = new char[count];
		int end = pos + count;
		int outLen;
		for (outLen = 0; pos < end; ++outLen) {
			if ((bytes[pos] & 128) == 0) {
				chars[outLen] = (char) bytes[pos];
				++pos;
			} else {
				if ((bytes[pos] & 224) != 224 || pos + 2 >= end || (bytes[pos + 1] & 192) != 128 || (bytes[pos + 2] & 192) != 128) {
					if ((bytes[pos] & 192) == 192 && pos + 1 < end && (bytes[pos + 1] & 192) == 128) {
						chars[outLen] = (char) ((bytes[pos] & 31) << 6 | bytes[pos + 1] & 63);
						pos += 2;
					} else {
						return "";
					}
				} else {
					chars[outLen] = (char) ((bytes[pos] & 15) << 12 | (bytes[pos + 1] & 63) << 6 | bytes[pos + 2] & 63);
					pos += 3;
				}
			}
		}

		return new String(chars, 0, outLen);
	}

	static final Image createImage(int[] pixels, int width, int height, boolean alpha) {
		return Image.createFromPixels(pixels, width, height, alpha);
	}

	public static void drawGradientBar(int x, int y, int w, int h, int color) {
		// Draws a horizontal gradient, one vertical line per column, from pure red at x to color
		// at the right edge, with the channels kept in 16.16 fixed point. w must be at least 2 so
		// that endX is not zero. Example: w 256 and color 0x0000FF give dR -65536 and dB 65536, so
		// red drops and blue rises by one per column.
		int right = x + w - 1;
		int bottom = y + h - 1;
		int endX = right - x;
		int dR = ((color >> 16 & 255) - 255 << 16) / endX;
		int dG = ((color >> 8 & 255) - 0 << 16) / endX;
		int dB = ((color >> 0 & 255) - 0 << 16) / endX;
		int bAcc = 0;
		int gAcc = 0;
		int rAcc = 16711680;

		while (x <= right) {
			currentGraphics.setColor(-16777216 | rAcc >> 16 << 16 | gAcc >> 16 << 8 | bAcc >> 16);
			drawLine(x, y, x, bottom);
			rAcc += dR;
			gAcc += dG;
			bAcc += dB;
			++x;
		}

	}

	public static final void seedRandom(long seed) {
		// Reuses the existing generator, so reseeding with the same value replays the same
		// sequence.
		if (random == null) {
			random = new Random(seed);
		} else {
			random.setSeed(seed);
		}

	}

	protected static void loadTextPack(String path, int index) {
		// Drops the previous table first so the old strings can be collected. The header is read
		// either from the decompressed bytes or straight from the stream. The stream is closed
		// before buildStringCache, which needs only the arrays in memory.
		int i;
		if (stringCache != null) {
			for (i = 0; i < stringCount; ++i) {
				stringCache[i] = null;
			}

			stringCache = null;
		}

		stringOffsets = null;
		stringData = null;
		stringCount = 0;
		openPack(path);
		selectPack(index);
		if (compressed) {
			byte[] data = decompressLzma(index);
			loadHeader(new ByteArrayInputStream(data));
		} else {
			loadHeader(resourceStream);
		}

		closeResource();
		buildStringCache();
	}

	public static void saveRecord(String name, byte[] data) {
		// Overwrites the store's record when one exists and adds one otherwise; a
		// RecordStoreException is ignored, and the store reference is dropped afterwards either
		// way.
		int length = data.length;

		try {
			openRecordStore(name);
			if (recordStore.getNumRecords() > 0) {
				recordStore.setRecord(data, length);
			} else {
				recordStore.addRecord(data, length);
			}
		} catch (javax.microedition.rms.RecordStoreException e) {
		}

		clearRecord();
	}

	static final void clipRect(Graphics g, int x, int y, int w, int h) {
		g.intersectClip(x, y, w, h);
	}

	static void drawBorderBox(Graphics g, int x, int y, int w, int h, int color) {
		// Splits the ARGB colour into its alpha byte and RGB, then draws the four edges with
		// drawLineSegment at constant alpha.
		int alpha = color >> 24 & 255;
		int rgb = color & 16777215;
		drawLineSegment(g, x + 1, y, x + w, y, rgb, alpha, alpha);
		drawLineSegment(g, x, y, x, y + h, rgb, alpha, alpha);
		drawLineSegment(g, x + w, y + h, x + w, y, rgb, alpha, alpha);
		drawLineSegment(g, x + w + 1, y + h, x, y + h, rgb, alpha, alpha);
	}

	// Anti-aliased line: two pixels per step, alpha split by the sub-pixel fraction.
	private static void drawLineSegment(Graphics g, int x0, int y0, int x1, int y1, int color, int alpha0, int alpha1) {
		// The major axis is the one with the larger absolute delta, and endpoints swap so that the
		// step always increases. Example: (0,0) to (4,1) gives slope 16384; the first yPos
		// fraction is 16384, so the upper pixel gets weight 191 and the lower 64. At alpha 255 the
		// upper alpha byte is (191 * 255 << 16) >>> 24 = 190. The end point itself is not drawn.
		int dx = x1 - x0;
		int dy = y1 - y0;
		int startX;
		int endX;
		int startY;
		int endY;
		int startAlpha;
		int endAlpha;
		if ((dx < 0 ? -dx : dx) > (dy < 0 ? -dy : dy)) {
			if (x1 < x0) {
				startX = x1;
				endX = x0;
				startY = y1;
				endY = y0;
				startAlpha = alpha1;
				endAlpha = alpha0;
			} else {
				startX = x0;
				endX = x1;
				startY = y0;
				endY = y1;
				startAlpha = alpha0;
				endAlpha = alpha1;
			}

			int runX = endX - startX;
			int runY = endY - startY;
			int slope;
			if (runX != 0) {
				slope = (runY << 16) / runX;
			} else {
				slope = 0;
			}

			// The minor coordinate starts one slope step in from the start point.
			int yPos = (startY << 16) + (slope * 0 + slope);
			int alphaStep = runX != 0 ? (endAlpha - startAlpha << 16) / runX : 0;
			int[] buffer = Sprite.getBuffer(null);
			int alphaAcc = startAlpha << 16;

			for (int step = startX; step < endX; ++step) {
				int frac = 65535 & yPos;
				buffer[0] = (65535 - frac >> 8) * alphaAcc & -16777216 | color;
				buffer[1] = (frac >> 8) * alphaAcc & -16777216 | color;
				// A row length of 1 with size 1x2 draws the two pixels stacked one above the
				// other; the horizontal-minor branch below uses row length 2 with size 2x1 to draw
				// them side by side.
				blitPixels(g, buffer, 1, step, yPos >> 16, 1, 2, true);
				yPos += slope;
				alphaAcc += alphaStep;
			}
		} else {
			if (y1 < y0) {
				startX = x1;
				endX = x0;
				startY = y1;
				endY = y0;
				startAlpha = alpha1;
				endAlpha = alpha0;
			} else {
				startX = x0;
				endX = x1;
				startY = y0;
				endY = y1;
				startAlpha = alpha0;
				endAlpha = alpha1;
			}

			int runX = endX - startX;
			int runY = endY - startY;
			int slope;
			if (runY != 0) {
				slope = (runX << 16) / runY;
			} else {
				slope = 0;
			}

			int xPos = (startX << 16) + (slope * 0 + slope);
			int alphaStep = runY != 0 ? (endAlpha - startAlpha << 16) / runY : 0;
			int alphaAcc = startAlpha << 16;
			int[] buffer = Sprite.tempInts;

			for (int step = startY; step < endY; ++step) {
				int frac = 65535 & xPos;
				buffer[0] = (65535 - frac >> 8) * alphaAcc & -16777216 | color;
				buffer[1] = (frac >> 8) * alphaAcc & -16777216 | color;
				blitPixels(g, buffer, 2, xPos >> 16, step, 2, 1, true);
				xPos += slope;
				alphaAcc += alphaStep;
			}
		}

	}

	protected static final void blitPixels(Graphics g, int[] pixels, int offset, int x, int y, int w, int h, boolean flag) {
		// The argument called offset reaches drawRGB right after the pixel array as the row length
		// of pixels; see blitPixelsFx.
		blitPixelsFx(g, pixels, offset, x, y, w, h, flag, 0);
	}

	static final void blitPixelsFx(Graphics g, int[] pixels, int offset, int x, int y, int w, int h, boolean flag, int flags) {
		// When flag value 4 is set, the pixels are transformed with width and height swapped, and
		// the original h, now the width, becomes drawRGB's row length. Otherwise offset fills that
		// slot. With flags 0 the pixels are drawn untouched.
		int[] result;
		int temp;
		if (flags != 0) {
			if ((flags & 4) != 0) {
				temp = w;
				w = h;
			} else {
				temp = h;
				h = offset;
			}

			result = Sprite.transformPixels(pixels, w, temp, flags);
		} else {
			temp = h;
			h = offset;
			result = pixels;
		}

		g.drawRGB(result, h, x, y, w, temp, flag);
	}

	protected static final void drawSprite(Image image, int x, int y, int flags) {
		// Exceptions from drawImage are swallowed, so a bad image or anchor skips this sprite
		// without ending the frame.
		Graphics g = currentGraphics;

		try {
			g.drawImage(image, x, y, flags);
		} catch (Exception e) {
		}

	}

	public static final void readPixels(Image image, int[] pixels, int scanLength, int x, int y, int width, int height) {
		image.getPixels(pixels, scanLength, x, y, width, height);
	}

	private static final void readEffectBuffer(int[] pixels, int scanLength, int x, int y, int width, int height) {
		readPixels(effectBuffer, pixels, scanLength, x, y, width, height);
	}

	private static final void blendRows(int[] src, int srcRow, int srcCol, int srcRowStep, int[] dst, int dstRow, int dstRowStep, int rowEnd, int colCount, int srcColStep) {
		// Additive blend with per-channel saturation. dst is written in order from index 0, and
		// each row takes colCount + 1 source pixels stepping by srcColStep. Rows continue until
		// dstRow reaches rowEnd. Example: src 0xC08000 plus dst 0x808080 clamps red and green and
		// gives 0xFFFFFF80 with opaque alpha.
		int d = 0;

		while (dstRow != rowEnd) {
			int s = srcRow + srcCol;

			for (int c = colCount; c >= 0; --c) {
				int srcPx = src[s];
				int dstPx = dst[d];
				int srcG = srcPx & '\uff00';
				int srcB = srcPx & 255;
				int dstG = dstPx & '\uff00';
				int dstB = dstPx & 255;
				int redSum = (srcPx & 16711680) + (dstPx & 16711680);
				if (redSum > 16711680) {
					redSum = 16711680;
				}

				int greenSum = srcG + dstG;
				if (greenSum > '\uff00') {
					greenSum = '\uff00';
				}

				int blueSum = srcB + dstB;
				if (blueSum > 255) {
					blueSum = 255;
				}

				dst[d] = -16777216 | redSum | greenSum | blueSum;
				s += srcColStep;
				++d;
			}

			dstRow += dstRowStep;
			srcRow += srcRowStep;
		}

	}

	public static boolean isPointInRect(int x, int y, int rx, int ry, int rw, int rh) {
		// Inclusive on all sides, with one extra pixel of slack on the left and top. Example: for
		// rect (10,10,5,5), x from 9 through 15 passes.
		if (x + 1 < rx) {
			return false;
		} else if (x > rx + rw) {
			return false;
		} else if (y + 1 < ry) {
			return false;
		} else {
			return y <= ry + rh;
		}
	}

	public static boolean rectOverlaps(int x1, int y1, int x2, int y2, int x3, int y3, int x4, int y4) {
		// The rectangles are given as corner pairs (x1,y1)-(x2,y2) and (x3,y3)-(x4,y4); edges are
		// inclusive, so touching counts as overlapping.
		return x2 >= x3 && x1 <= x4 && y2 >= y3 && y1 <= y4;
	}

	protected static boolean pointInRect(int x, int y, int[] rect) {
		// rect is {x, y, width, height}.
		return isPointInRect(x, y, rect[0], rect[1], rect[2], rect[3]);
	}

	private static boolean openUrl(String url) {
		// Any exception from platformRequest is reported as false.
		boolean result;
		try {
			result = midlet.platformRequest(url);
		} catch (Exception e) {
			result = false;
		}

		return result;
	}

	private static final boolean resolveFlag(boolean flag, int mode) {
		// Mode 1 forces false, mode 2 forces true, and any other mode, including the default -1,
		// keeps the caller's flag.
		if (mode == 1) {
			return false;
		} else if (mode == 2) {
			return true;
		} else {
			return flag;
		}
	}

	protected static boolean rectsIntersect(int[] a, int[] b) {
		// Both arrays are {left, top, right, bottom} with inclusive edges.
		if (a[2] < b[0]) {
			return false;
		} else if (a[0] > b[2]) {
			return false;
		} else if (a[3] < b[1]) {
			return false;
		} else {
			return a[1] <= b[3];
		}
	}

	public static byte[] readAll(InputStream stream) {
		// Reads in 1000-byte chunks until end of stream; an IOException returns null.
		byte[] result;
		try {
			byte[] buf = new byte[1000];
			ByteArrayOutputStream out = new ByteArrayOutputStream();

			while (true) {
				int read = stream.read(buf);
				if (read == -1) {
					result = out.toByteArray();
					return result;
				}

				out.write(buf, 0, read);
			}
		} catch (IOException e) {
			e.printStackTrace();
			result = null;
		}

		return result;
	}

	static final int[] applyEffectsFromBuffer(Graphics g, Image image, int x, int y, int w, int h, int flags, boolean hasAlpha, boolean flag) {
		// Copies the image into the shared Sprite buffer with row length w and then runs the
		// normal effect path.
		int[] buf = Sprite.getBuffer(null);
		readPixels(image, buf, w, 0, 0, w, h);
		return applyEffects(g, buf, x, y, w, h, flags, hasAlpha, flag);
	}

	// Runs the pixels through the active post effect; returns the resulting pixels or null if nothing applies.
	static final int[] applyEffects(Graphics g, int[] pixels, int x, int y, int width, int height, int flags, boolean hasAlpha, boolean flag) {
		// The blit fields start as the input size and are swapped below when flag value 4 rotates
		// the pixels.
		blitHasAlpha = hasAlpha;
		blitWidth = width;
		blitHeight = height;
		int[] out;
		// 3456 is bits 7, 8, 10 and 11; those effects work on pre-transformed pixels, while
		// effects 5 and 6 use compositeRegion, which follows the flags itself.
		if ((effectFlags & 3456) != 0) {
			if ((flags & 4) != 0) {
				blitWidth = height;
				blitHeight = width;
				width = blitWidth;
				height = blitHeight;
			}

			out = Sprite.transformPixels(pixels, width, height, flags);
		} else {
			out = pixels;
		}

		int[] dst = Sprite.acquireBuffer(out);
		// Effect 11 takes precedence over every other effect. With non-default parameters it draws
		// scaled strips itself and returns null; with scale 100 and alpha -1 it returns the pixels
		// unchanged.
		if ((effectFlags & 2048) != 0) {
			boolean resolved = resolveFlag(flag, effectParams[11][0]);
			if (effectParams[11][1] != 100 || effectParams[11][2] != -1) {
				int scalePct = effectParams[11][1];
				int alphaOverride = effectParams[11][2];
				int srcLen = out.length;
				// Nearest-neighbour scale by percent. Example: width 40 at 50 percent gives cols
				// 21, and column 20 samples source column 800 / 21 = 38.
				int cols = (width * scalePct / 100) + 1;
				int rows = (scalePct * height / 100) + 1;
				// Rows are emitted in strips as tall as dst can hold. Example: a 4096-entry dst
				// with 21 columns flushes every 195 rows.
				int rowLen = dst.length / cols;
				int remaining;
				int k;
				int rowBase;
				int c;
				int srcIdx;
				// A negative alphaOverride copies the pixels and keeps the caller's alpha mode.
				if (alphaOverride < 0) {
					remaining = rowLen;
					k = 0;

					for (int r = 0; r < rows; ++r) {
						rowBase = (r * height / rows) * width;

						for (c = 0; c < cols; ++c) {
							srcIdx = c * width / cols + rowBase;
							if (srcIdx < srcLen) {
								dst[k] = out[srcIdx];
								++k;
							} else {
								dst[k] = 0;
								++k;
							}
						}

						if (--remaining == 0) {
							blitRegion(g, dst, cols, x, y, cols, rowLen, hasAlpha);
							k = 0;
							y += rowLen;
							remaining = rowLen;
						}
					}
				} else if (resolved || hasAlpha) {
					// This is reached only when resolved is true. Each pixel's own alpha is scaled
					// by alphaOverride / 256, so alpha 200 at override 128 becomes 100.
					if (resolved || !hasAlpha) {
						remaining = rowLen;
						k = 0;

						for (int r = 0; r < rows; ++r) {
							rowBase = (r * height / rows) * width;

							for (c = 0; c < cols; ++c) {
								srcIdx = c * width / cols + rowBase;
								if (srcIdx < srcLen) {
									int alphaPx = ((out[srcIdx] >> 24 & 255) * alphaOverride >> 8 & 255) << 24;
									dst[k] = out[srcIdx] & 16777215 | alphaPx;
									++k;
								} else {
									dst[k] = 0;
									++k;
								}
							}

							if (--remaining == 0) {
								blitRegion(g, dst, cols, x, y, cols, rowLen, true);
								k = 0;
								y += rowLen;
								remaining = rowLen;
							}
						}

						hasAlpha = true;
					} else {
						// Source without a resolved flag but with alpha: pixels whose RGB is
						// 0xFF00FF become fully transparent, and every other pixel takes
						// alphaOverride as its alpha.
						int alphaBits = alphaOverride << 24;
						remaining = rowLen;
						k = 0;

						for (int r = 0; r < rows; ++r) {
							rowBase = (r * height / rows) * width;

							for (c = 0; c < cols; ++c) {
								srcIdx = c * width / cols + rowBase;
								if (srcIdx < srcLen) {
									int px = out[srcIdx] & 16777215;
									if (px != 16711935) {
										dst[k] = px | alphaBits;
										++k;
									} else {
										dst[k] = 0;
										++k;
									}
								} else {
									dst[k] = 0;
									++k;
								}
							}

							if (--remaining == 0) {
								blitRegion(g, dst, cols, x, y, cols, rowLen, true);
								k = 0;
								y += rowLen;
								remaining = rowLen;
							}
						}

						hasAlpha = true;
					}
				} else {
					// Opaque source: every pixel takes alphaOverride as its alpha.
					int alphaBits = alphaOverride << 24;
					remaining = rowLen;
					k = 0;

					for (int r = 0; r < rows; ++r) {
						rowBase = (r * height / rows) * width;

						for (c = 0; c < cols; ++c) {
							srcIdx = c * width / cols + rowBase;
							if (srcIdx < srcLen) {
								dst[k] = out[srcIdx] & 16777215 | alphaBits;
								++k;
							} else {
								dst[k] = 0;
								++k;
							}
						}

						if (--remaining == 0) {
							blitRegion(g, dst, cols, x, y, cols, rowLen, true);
							k = 0;
							y += rowLen;
							remaining = rowLen;
						}
					}

					hasAlpha = true;
				}

				// Flushes the last strip when the row count was not a multiple of rowLen.
				if (remaining != rowLen) {
					blitRegion(g, dst, cols, x, y, cols, rowLen - remaining, hasAlpha);
				}

				out = null;
			}
		} else {
			int alpha;
			// Effect 10 applies a uniform alpha clamped to 0..255, using the same three cases as
			// effect 11 but without scaling, and returns the result in dst for the caller to draw.
			if ((effectFlags & 1024) != 0) {
				boolean resolved = resolveFlag(flag, effectParams[10][0]);
				int count = width * height;
				alpha = effectParams[10][1];
				if (alpha < 0) {
					alpha = 0;
				} else if (alpha > 255) {
					alpha = 255;
				}

				alpha &= 255;
				if (resolved) {
					while (count > 0) {
						--count;
						dst[count] = ((out[count] >> 24 & 255) * alpha >> 8 & 255) << 24 | out[count] & 16777215;
					}
				} else if (hasAlpha) {
					int alphaShifted = alpha << 24;

					while (count > 0) {
						--count;
						if ((out[count] & 16777215) != 16711935) {
							dst[count] = out[count] & 16777215 | alphaShifted;
						} else {
							dst[count] = 0;
						}
					}
				} else {
					int alphaShifted = alpha << 24;

					while (count > 0) {
						--count;
						dst[count] = out[count] & 16777215 | alphaShifted;
					}
				}

				blitHasAlpha = true;
				out = dst;
			} else if ((effectFlags & 128) != 0) {
				// Effect 7 uses parameter 1 as alpha and parameter 2 as a blend amount. A
				// non-negative alpha makes a grey image from the red channel at that alpha and
				// returns early.
				boolean resolved = resolveFlag(flag, effectParams[7][0]);
				int count = width * height;
				int threshold = effectParams[7][2];
				alpha = effectParams[7][1];
				if (alpha >= 0) {
					blitHasAlpha = true;
					int alphaShifted;
					int gray;
					int px;
					if (resolved) {
						while (count != 0) {
							--count;
							gray = (out[count] & 16711680) >> 16 & 255;
							dst[count] = gray | (((out[count] >> 24 & 255) * alpha >> 8 & 255) << 24 | gray << 16 | gray << 8);
						}

						return dst;
					}

					if (hasAlpha) {
						alphaShifted = alpha << 24;

						while (count != 0) {
							--count;
							px = out[count];
							if ((px & 16777215) != 16711935) {
								gray = (px & 16711680) >> 16 & 255;
								dst[count] = gray | (gray << 16 | alphaShifted | gray << 8);
							} else {
								dst[count] = 0;
							}
						}

						return dst;
					}

					alphaShifted = alpha << 24;

					while (count != 0) {
						--count;
						gray = (out[count] & 16711680) >> 16 & 255;
						dst[count] = gray | (gray << 16 | alphaShifted | gray << 8);
					}

					return dst;
				}

				// With no alpha and a blend amount of 0 or less, green and blue are replaced by
				// red, giving full grey.
				if (threshold <= 0) {
					while (count != 0) {
						--count;
						int px = out[count];
						int gray = (px & 16711680) >> 16 & 255;
						dst[count] = px & -65536 | gray << 8 | gray;
					}

					return dst;
				}

				// Between 1 and 254, green and blue move from the red value back toward their own
				// values by blend/256. Example: red 200, green 100 at 128 gives ((100 - 200) * 128
				// >> 8) + 200 = 150. At 255 or more, the pixels pass through unchanged.
				if (threshold < 255) {
					while (count != 0) {
						--count;
						int px = out[count];
						int gray = (px & 16711680) >> 16 & 255;
						dst[count] = -65536 & px;
						dst[count] = (((((px & '\uff00') >> 8 & 255) - gray) * threshold >> 8) + gray & 255) << 8 | dst[count];
						dst[count] = (((px & 255) - gray) * threshold >> 8) + gray & 255 | dst[count];
					}

					return dst;
				}
			} else if ((effectFlags & 256) != 0) {
				// Effect 8 draws the sprite first, then returns a mask tinted with parameter 3.
				// Opaque pixels strictly inside the column band left..left+span get alpha that
				// peaks at the band centre and falls to 0 at its edges. A nonzero parameter 4
				// offsets left by -x - span/2, so the band follows the screen rather than the
				// sprite.
				boolean resolved = resolveFlag(flag, effectParams[8][0]);
				int left = effectParams[8][1];
				int span = effectParams[8][2];
				int color = effectParams[8][3] & 16777215;
				int shift = effectParams[8][5];
				int maxValue = (1 << shift) - 1;
				if (effectParams[8][4] != 0) {
					left += -x - (span >> 1);
				}

				blitRegion(g, out, width, x, y, width, height, true);
				int idx;
				int row;
				int col;
				int value;
				if (!resolved) {
					idx = 0;

					for (row = 0; row < height; ++row) {
						for (col = 0; col < width; ++col) {
							value = 0;
							if (col > left && col < left + span && (out[idx] & -16777216) != 0) {
								// Example: span 40 and shift 8 give maxValue 255; a column 10 from
								// the centre gets 255 - ((10 << 8) - 1) / 20 = 128.
								value = maxValue - (((col - (left + (span >> 1)) < 0 ? -(col - (left + (span >> 1))) : col - (left + (span >> 1))) << shift) - 1) / (span >> 1);
							}

							dst[idx] = (value & 255) << 24 | color;
							++idx;
						}
					}
				} else {
					idx = 0;

					for (row = 0; row < height; ++row) {
						for (col = 0; col < width; ++col) {
							value = 0;
							if (col > left && col < left + span && (out[idx] & -16777216) != 0) {
								// The same ramp without the -1, scaled by the pixel's own alpha:
								// 255 - 2560 / 20 = 127 before scaling.
								value = maxValue - ((col - (left + (span >> 1)) < 0 ? -(col - (left + (span >> 1))) : col - (left + (span >> 1))) << shift) / (span >> 1);
							}

							dst[idx] = (value * (out[idx] >> 24 & 255) >> 8 & 255) << 24 | color;
							++idx;
						}
					}
				}

				blitHasAlpha = true;
				out = dst;
			} else if ((effectFlags & 32) != 0) {
				// Effects 5 and 6 blend the sprite into what is already in effectBuffer: bit 5
				// additively, bit 6 multiplicatively, and both when both are set.
				out = compositeRegion(g, out, dst, x, y, width, height, flags, (effectFlags & 32) != 0, (effectFlags & 64) != 0, true);
			} else if ((effectFlags & 64) != 0) {
				out = compositeRegion(g, out, dst, x, y, width, height, flags, (effectFlags & 32) != 0, (effectFlags & 64) != 0, true);
			} else {
				out = null;
			}
		}

		return out;
	}

	static final int[] compositeRegion(Graphics g, int[] src, int[] dst, int x, int y, int w, int h, int flags, boolean blend, boolean multiply, boolean clear) {
		// Reads from effectBuffer the area under the sprite, clipped to g's clip, and combines the
		// sprite into it. The result is opaque and has the output size recorded in the blit
		// fields. When the clip leaves nothing, src comes back unchanged.
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipW = g.getWidth();
		int clipH = g.getHeight();
		int rowSpan;
		// From here on, rowSpan is the number of output rows and h the number of output columns;
		// flag value 4 rotates, so a w x h sprite yields h columns by w rows.
		if ((flags & 4) != 0) {
			rowSpan = w;
		} else {
			rowSpan = h;
			h = w;
		}

		int clippedRows = y + rowSpan > clipH + clipY ? clipH + clipY - y : rowSpan;
		int clippedCols = x + h > clipW + clipX ? clipW + clipX - x : h;
		int skipCols;
		if (x < clipX) {
			skipCols = clipX - x;
			x = clipX;
			clippedCols = h - skipCols;
		} else {
			skipCols = 0;
		}

		int skipRows;
		if (y < clipY) {
			skipRows = clipY - y;
			clippedRows = rowSpan - skipRows;
			y = clipY;
		} else {
			skipRows = 0;
		}

		int[] result;
		if (h > 0 && clippedCols > 0) {
			if (rowSpan > 0 && clippedRows > 0) {
				if (clear) {
					readEffectBuffer(dst, clippedCols, x, y, clippedCols, clippedRows);
				}

				// When clipping cut the area, the packed rows read with stride clippedCols are
				// moved out to full stride h at their offset. Going from the last row backward
				// means no row is overwritten before it has been moved.
				if (clippedCols != h || clippedRows != rowSpan) {
					for (int row = clippedRows - 1; row >= 0; --row) {
						System.arraycopy(dst, row * clippedCols, dst, (row + skipRows) * h + skipCols, clippedCols);
					}
				}

				int step;
				int start;
				int end;
				// In the rotated case, flag value 1 reverses the row order and flag value 2
				// reverses the column walk through src, so mirrored sprites are read back to
				// front.
				if ((flags & 4) != 0) {
					if ((flags & 1) != 0) {
						step = -1;
						start = rowSpan - 1;
						end = -1;
					} else {
						step = 1;
						start = 0;
						end = rowSpan;
					}

					int last = h - 1;
					int colStep = -rowSpan;
					int colStart = (h - 1) * rowSpan;
					if ((flags & 2) != 0) {
						colStep = rowSpan;
						colStart = 0;
					}

					if (blend) {
						blendRows(src, start, colStart, step, dst, start, step, end, last, colStep);
					}

					if (multiply) {
						multiplyRows(src, start, colStart, step, dst, start, step, end, last, colStep);
					}
				} else {
					if ((flags & 2) != 0) {
						step = -1;
						start = -1;
						end = rowSpan - 1;
					} else {
						step = rowSpan;
						start = 1;
						end = 0;
					}

					int last = h - 1;
					int colStep;
					int colStart;
					if ((flags & 1) != 0) {
						colStep = -1;
						colStart = h - 1;
					} else {
						colStep = 1;
						colStart = 0;
					}

					int rowStepA = start * w;
					int rowStepB = end * w;
					if (blend) {
						blendRows(src, rowStepB, colStart, rowStepA, dst, end, start, step, last, colStep);
					}

					if (multiply) {
						multiplyRows(src, rowStepB, colStart, rowStepA, dst, end, start, step, last, colStep);
					}
				}

				// The composite is opaque, so callers must draw it without alpha.
				blitWidth = h;
				blitHeight = rowSpan;
				blitHasAlpha = false;
				result = dst;
			} else {
				result = src;
			}
		} else {
			result = src;
		}

		return result;
	}

	// Reads a tagged array: low 3 bits element type, bit 3 wide count, high bits element width or nesting.
	private static Object readTagged(InputStream stream) {
		// The count is one byte, or a little-endian short when the tag's 8 bit is set. Types 1 and
		// 2 with kind 0 or 1 hold sign-extended narrower values. Example: tag 0x12 means kind 1,
		// type 2 and a one-byte count, giving an int[] of signed shorts. Types 3 to 7 nest: their
		// low two bits pick byte, short or int, kind 2 means a 2-D array and any other kind 3-D,
		// and each element carries its own tag. Any exception yields null.
		Object result;
		try {
			int tag = readByte(stream);
			int kind = tag >> 4;
			int type = tag & 7;
			int count;
			if ((tag & 8) != 0) {
				count = readUnsignedShort(stream);
			} else {
				count = readByte(stream);
			}

			switch (type) {
			case 0: {
				byte[] bs = new byte[count];
				result = bs;
				for (int n = 0; n < count; ++n) {
					bs[n] = (byte) readByte(stream);
				}
				break;
			}
			case 1: {
				short[] ss = new short[count];
				result = ss;
				if (kind == 0) {
					for (int n = 0; n < count; ++n) {
						ss[n] = (byte) readByte(stream);
					}
					break;
				}

				for (int n = 0; n < count; ++n) {
					ss[n] = (short) readUnsignedShort(stream);
				}
				break;
			}
			case 2: {
				int[] is = new int[count];
				result = is;
				if (kind == 0) {
					for (int n = 0; n < count; ++n) {
						is[n] = (byte) readByte(stream);
					}
					break;
				}

				if (kind == 1) {
					for (int n = 0; n < count; ++n) {
						is[n] = (short) readUnsignedShort(stream);
					}
					break;
				}

				for (int n = 0; n < count; ++n) {
					is[n] = readInt(stream);
				}
				break;
			}
			default:
				switch (type & 3) {
				case 0:
					if (kind == 2) {
						byte[][] bs = new byte[count][];

						for (int n = 0; n < count; ++n) {
							bs[n] = (byte[]) readTagged(stream);
						}

						result = bs;
					} else {
						byte[][][] bs = new byte[count][][];

						for (int n = 0; n < count; ++n) {
							bs[n] = (byte[][]) readTagged(stream);
						}

						result = bs;
					}
					break;
				case 1:
					if (kind == 2) {
						short[][] ss = new short[count][];

						for (int n = 0; n < count; ++n) {
							ss[n] = (short[]) readTagged(stream);
						}

						result = ss;
					} else {
						short[][][] ss = new short[count][][];

						for (int n = 0; n < count; ++n) {
							ss[n] = (short[][]) readTagged(stream);
						}

						result = ss;
					}
					break;
				default:
					if (kind == 2) {
						int[][] is = new int[count][];

						for (int n = 0; n < count; ++n) {
							is[n] = (int[]) readTagged(stream);
						}

						result = is;
					} else {
						int[][][] is = new int[count][][];

						for (int n = 0; n < count; ++n) {
							is[n] = (int[][]) readTagged(stream);
						}

						result = is;
					}
					break;
				}
				break;
			}
		} catch (Exception e) {
			result = null;
		}

		return result;
	}

	static final void setEffectParam(int effect, int index, int value) {
		effectParams[effect][index] = value;
	}

	private static void openRecordStore(String name) {
		recordStore = javax.microedition.rms.RecordStore.open(name);
	}

	public static final void drawString(String text, int x, int flags) {
		int anchor;
		// Anchor bit 2 is replaced by 64 before drawing; text is always drawn at y = 5.
		if ((flags & 2) != 0) {
			anchor = flags & -3 | 64;
		} else {
			anchor = flags;
		}

		try {
			currentGraphics.drawString(text, x, 5, anchor);
		} catch (Exception e) {
		}

	}

	protected static final void setGraphics(Graphics g) {
		// Passing null returns drawing to the screen Graphics chosen for this frame, which is
		// effectBuffer's Graphics while effects are pending.
		if (g == null) {
			currentGraphics = screenGraphics;
		} else {
			currentGraphics = g;
		}

	}

	static final void setClip(Graphics g, int x, int y, int w, int h) {
		g.setClip(x, y, w, h);
	}

	private static final void blitRegion(Graphics g, int[] pixels, int cols, int x, int y, int w, int h, boolean flag) {
		blitPixels(g, pixels, cols, x, y, w, h, flag);
	}

	private static final void multiplyRows(int[] src, int srcRow, int srcCol, int srcRowStep, int[] dst, int dstRow, int dstRowStep, int rowEnd, int colCount, int srcColStep) {
		// Multiplicative blend: each channel becomes dst + src * dst / 64, clamped to 255.
		// Example: src 128 and dst 100 give 100 + 200 = 300, clamped to 255, while src 0 leaves
		// dst unchanged. The walk order matches blendRows.
		int d = 0;

		while (dstRow != rowEnd) {
			int s = srcRow + srcCol;

			for (int c = colCount; c >= 0; --c) {
				int srcPx = src[s];
				int dstPx = dst[d];
				int srcG = (srcPx & '\uff00') >> 8;
				int srcB = srcPx & 255;
				int dstR = (dstPx & 16711680) >> 16;
				int dstG = (dstPx & '\uff00') >> 8;
				int dstB = dstPx & 255;
				int red = (((srcPx & 16711680) >> 16) * dstR >> 6) + dstR;
				if (red > 255) {
					red = 255;
				}

				int green = (srcG * dstG >> 6) + dstG;
				if (green > 255) {
					green = 255;
				}

				int blue = (srcB * dstB >> 6) + dstB;
				if (blue > 255) {
					blue = 255;
				}

				dst[d] = -16777216 | red << 16 | green << 8 | blue;
				s += srcColStep;
				++d;
			}

			dstRow += dstRowStep;
			srcRow += srcRowStep;
		}

	}

	private static int readByte(InputStream stream) throws IOException {
		// The end-of-stream -1 passes through without being counted, and callers masking it with
		// 255 read it as 255.
		int read = stream.read();
		if (read >= 0) {
			++bytesRead;
		}

		return read;
	}

	static final int getClipX(Graphics g) {
		return g.getClipX();
	}

	static short readShortLE(byte[] bytes, int pos) {
		// Little-endian: bytes 0x34, 0x12 give 0x1234.
		int low = bytes[pos] & 255;
		return (short) ((bytes[pos + 1] & 255) << 8 | low);
	}

	public static final void setClip(int x, int y, int w, int h) {
		setClip(currentGraphics, x, y, w, h);
	}

	static final void fillRect(Graphics g, int x, int y, int w, int h) {
		g.fillRect(x, y, w, h);
	}

	private static byte[] readRecord(String name) {
		// Returns null when the store is empty or a RecordStoreException occurs; the store
		// reference is dropped afterwards.
		byte[] result;
		try {
			openRecordStore(name);
			result = recordStore.getNumRecords() > 0 ? recordStore.getRecord() : null;
		} catch (javax.microedition.rms.RecordStoreException e) {
			result = null;
		}

		clearRecord();
		return result;
	}

	private static int readUnsignedShort(InputStream stream) throws IOException {
		// Little-endian: the first byte read is the low byte.
		return readByte(stream) & 255 | (readByte(stream) & 255) << 8;
	}

	static final int getClipHeight(Graphics g) {
		return g.getHeight();
	}

	public static final void drawLine(int x1, int y1, int x2, int y2) {
		currentGraphics.drawLine(x1, y1, x2, y2);
	}

	public static void blitClipped(Graphics g, int x, int y, int w, int h) {
		// Fills the intersection of the rectangle and the current clip with fillColor, so
		// setFillColor must run first. Under 4096 pixels, a single blit with row length cw fits in
		// the buffer; larger areas use 64x64 tiles, and the temporary clip trims the tiles that
		// overhang. Example: 100x50 is 5000 pixels, so two tiles are drawn at x 0 and 64. The
		// original clip is restored afterwards.
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipW = g.getWidth();
		int clipH = g.getHeight();
		int x0;
		if (x > clipX) {
			x0 = x;
		} else {
			x0 = clipX;
		}

		int y0;
		if (y > clipY) {
			y0 = y;
		} else {
			y0 = clipY;
		}

		int rightBound;
		if (x + w < clipX + clipW) {
			rightBound = x + w;
		} else {
			rightBound = clipX + clipW;
		}

		int bottomBound;
		if (y + h < clipY + clipH) {
			bottomBound = y + h;
		} else {
			bottomBound = clipY + clipH;
		}

		int cw = rightBound - x0;
		int ch = bottomBound - y0;
		if (cw > 0 && ch > 0) {
			setClip(g, x0, y0, cw, ch);
			if (cw * ch < 4096) {
				blitPixels(g, fillBuffer, cw, x0, y0, cw, ch, true);
			} else {
				int endX = cw + x0;

				for (int endY = ch + y0; x0 < endX; x0 += 64) {
					for (int yy = y0; yy < endY; yy += 64) {
						blitPixels(g, fillBuffer, 64, x0, yy, 64, 64, true);
					}
				}
			}

			setClip(g, clipX, clipY, clipW, clipH);
		}
	}

	private static int toFixedAngle(int angle) {
		// 256 units per full turn: 90 gives 64, 180 gives 128, 270 gives 192 and 360 gives 256.
		return angle * 256 / 360;
	}

	private static int readInt(InputStream stream) throws IOException {
		// 32-bit little-endian.
		return readByte(stream) & 255 | (readByte(stream) & 255) << 8 | (readByte(stream) & 255) << 16 | (readByte(stream) & 255) << 24;
	}

	static final int getClipWidth(Graphics g) {
		return g.getWidth();
	}

	public static final void fillRect(int x, int y, int w, int h) {
		fillRect(currentGraphics, x, y, w, h);
	}

	// Positions the resource stream at the given block, switching pack files as needed; returns the block's payload length.
	private static int selectPack(int index) {
		// Picks the last pack whose first block is at or below index. Example: packStarts {0, 40,
		// 90} with index 57 gives pack 1 and local block 17. Pack 0 is resourcePath itself, and
		// pack n lives at the base path plus "_n" plus the image extension.
		int pack;
		String path;
		for (pack = packCount - 1; pack >= 0 && packStarts[pack] > index; --pack) {
		}

		if (currentPack != pack) {
			currentPack = pack;
			closeResource();
			// resourcePath is cleared before openPack so that openPack sees a new path and rereads
			// pack 0's header and block table.
			if (currentPack == 0) {
				path = resourcePath;
				resourcePath = null;
				openPack(path);
			} else {
				path = resourcePath;
				String base = resourcePath.endsWith(AssetConfig.imageExtension) ? resourcePath.substring(0, resourcePath.length() - AssetConfig.imageExtension.length()) : path;
				resourceStream = openResource(base + "_" + currentPack + AssetConfig.imageExtension);
				// A pack file other than pack 0 starts directly with its block table.
				loadBlockTable();
			}
		} else if (resourceStream == null) {
			if (currentPack == 0) {
				path = resourcePath;
				resourcePath = null;
				openPack(path);
			} else {
				path = resourcePath;
				String base = resourcePath.endsWith(AssetConfig.imageExtension) ? resourcePath.substring(0, resourcePath.length() - AssetConfig.imageExtension.length()) : path;
				resourceStream = openResource(base + "_" + currentPack + AssetConfig.imageExtension);
			}
		}

		int rel = index - packStarts[currentPack];
		int offset = blockOffsets[rel];
		int len = blockOffsets[rel + 1] - blockOffsets[rel];
		// Streams only move forward, so a target behind the current position means reopening the
		// file; closeResource has reset streamPos to 0, so the absolute offset is skipped. A
		// target ahead skips only the difference.
		if (streamPos != offset) {
			if (streamPos > offset) {
				closeResource();
				if (currentPack == 0) {
					resourceStream = openResource(resourcePath);
				} else {
					String base = resourcePath.endsWith(AssetConfig.imageExtension) ? resourcePath.substring(0, resourcePath.length() - AssetConfig.imageExtension.length()) : resourcePath;
					resourceStream = openResource(base + "_" + currentPack + AssetConfig.imageExtension);
				}

				if (resourceStream == null) {
				}
			} else {
				offset -= streamPos;
			}

			skipBytes(offset);
		}

		compressed = false;
		if (len > 0) {
			// first byte of a block: values from 127 up mark LZMA-compressed data
			lzmaPropByte = readResourceByte() & 255;
			if (lzmaPropByte >= 127) {
				lzmaPropByte -= 127;
				compressed = true;
			}

			// The returned length excludes the marker byte just consumed.
			--len;
		}

		return len;
	}

	private static int mulDiv(int value, int divisor) {
		// Computes value * 256 / divisor rounded to nearest: twice the quotient, plus 1, halved.
		// Example: 256 and 360 give (131072 / 360 + 1) >> 1 = 182.
		return (int) (((long) value << 8 << 1) / divisor + 1L) >> 1;
	}

	private static int loadHeader(InputStream stream) {
		// Layout: a count, then count end offsets (entry 0 stays 0), then the string bytes sized
		// by the last offset. Example: count 3 with offsets 5, 9, 9 gives 9 data bytes, and string
		// 2 has length 0. The return value is the data size plus 4 * (count + 1).
		try {
			stringCount = readInt(stream);
			stringOffsets = new int[stringCount + 1];

			for (int i = 1; i < stringCount + 1; ++i) {
				stringOffsets[i] = readInt(stream);
			}

			stringData = new byte[stringOffsets[stringCount]];
			readFully(stream, stringData, stringData.length);
		} catch (Exception e) {
		}

		return stringData.length + (stringCount + 1 << 2);
	}

	static final int getClipY(Graphics g) {
		return g.getClipY();
	}

	public static final void drawRect(int x, int y, int w, int h) {
		currentGraphics.drawRect(x, y, w, h);
	}

	private static int decodeBits(int base, int count) {
		// LZMA bit-tree decode, most significant bit first. v starts at 1 and gains one bit per
		// step, so count 3 ends with v in 8..15 and returns 0..7.
		int v = 1;

		for (int n = count; n > 0; --n) {
			v = decodeRangeBit(v + base) + (v << 1);
		}

		return v - (1 << count);
	}

	private static void skipBytes(int count) {
		// Reads into a reusable 256-byte buffer instead of calling skip, so every byte passes
		// through readResourceBytes and streamPos stays exact.
		if (count == 0) {
			return;
		}

		if (skipBuffer == null) {
			skipBuffer = new byte[256];
		}

		while (count > 256) {
			readResourceBytes(skipBuffer, 256);
			count -= 256;
		}

		if (count > 0) {
			readResourceBytes(skipBuffer, count);
		}
	}

	public static final void fillEllipse(int x, int y, int w, int h) {
		currentGraphics.fillArc(x, y, w, h, 0, 360);
	}

	protected static void loadIndex(String path) {
		// The index pack holds the two lookup tables as blocks 0 and 1.
		openPack(path);
		lookupTableA = (int[]) loadObject(0);
		lookupTableB = (int[]) loadObject(1);
		closeResource();
	}

	static final boolean hasGraphics(Graphics g) {
		return g != null;
	}

	public static int randomInRange(int min, int max) {
		// Returns a value from min up to but not including max, and max itself when both are
		// equal. Example: 3 and 7 give |n| % 4 + 3, which is 3 to 6.
		if (max != min) {
			int nextInt = random.nextInt();
			max = (nextInt < 0 ? nextInt * -1 : nextInt) % (max - min) + min;
		}

		return max;
	}

	public static InputStream openResource(String name) {
		return JMIDlet.current.getClass().getResourceAsStream(name);
	}

	private static Object loadObject(int index) {
		// bytesRead is zeroed because readTagged reads resourceStream directly and bypasses
		// readResourceByte; adding exactly what it consumed keeps streamPos correct for the next
		// seek. The compressed path advances streamPos inside decompressLzma.
		selectPack(index);
		bytesRead = 0;
		Object o;
		if (compressed) {
			byte[] data = decompressLzma(index);
			o = readTagged(new ByteArrayInputStream(data));
		} else {
			o = readTagged(resourceStream);
			streamPos += bytesRead;
		}

		return o;
	}

	private void settleFrame() {
		// Makes this canvas the current display when it is not already, then sleeps 10 ms.
		if (platformHandler != null && javax.microedition.lcdui.Display.getCurrent() != this) {
			platformHandler.setCurrent(this);
		}

		try {
			Thread.sleep(10L);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

	}

	// Smears the viewport by blending each pixel with the running colour, in bands of rows.
	protected static void applyBlur(Graphics g) {
		// Mode 0 runs top to bottom and mode 1 bottom to top; bands are as tall as the shared
		// buffer allows for the viewport width. The weight is effectParams[0][2] >> 10, at most
		// 127 with the default fade, and each pixel moves toward the carried colour by weight/128.
		// Red and blue are blended together under mask 0xFF00FF, green separately. Example: weight
		// 64, carry red 200, pixel red 100 gives 150.
		if ((effectFlags & 1) != 0) {
			int[] is = Sprite.getBuffer(null);
			if (is != null) {
				int vx = viewportX;
				int vy = viewportY;
				int vw = viewportWidth;
				int vh = viewportHeight;
				int mode = effectParams[0][0];
				int alpha = effectParams[0][2] >> 10;
				int rowsPerBand = is.length / vw;
				int carry = 0;
				if (mode == 0) {
					int yOff = 0;
					int rows = rowsPerBand - 1;
					int done = 0;

					while (done == 0) {
						if (vh - yOff < rowsPerBand) {
							done = 1;
							rows = vh - yOff;
						}

						readEffectBuffer(is, vw, vx, vy + yOff, vw, rows);
						if (yOff == 0) {
							carry = is[0];
						}

						int n = vw * rows;
						int cb = 16711935 & carry;
						int cg = carry & '\uff00';

						for (int i = 0; i < n; ++i) {
							int px = is[i];
							int pb = 16711935 & px;
							int pg = px & '\uff00';
							cb = ((cb - pb) * alpha >> 7) + pb & 16711935;
							cg = ((cg - pg) * alpha >> 7) + pg & '\uff00';
							is[i] = -16777216 | cb | cg;
						}

						blitRegion(g, is, vw, vx, vy + yOff, vw, rows, false);
						// The colour carries over into the next band, so the smear continues
						// across band edges.
						carry = cg | cb;
						yOff += rows;
					}
				} else if (mode == 1) {
					int rows = rowsPerBand - 1;
					int next = vh - (rowsPerBand - 1);
					int done = 0;

					while (done == 0) {
						int start;
						if (next < 0) {
							done = 1;
							start = 0;
							rows = rowsPerBand - 1 + next;
						} else {
							start = next;
						}

						readEffectBuffer(is, vw, vx, vy + start, vw, rows);
						if (start == vh - (rowsPerBand - 1)) {
							carry = is[vw * rows - 1];
						}

						int cb = 16711935 & carry;
						int cg = carry & '\uff00';

						for (int i = vw * rows - 1; i >= 0; --i) {
							int px = is[i];
							int pb = 16711935 & px;
							int pg = px & '\uff00';
							cb = ((cb - pb) * alpha >> 7) + pb & 16711935;
							cg = ((cg - pg) * alpha >> 7) + pg & '\uff00';
							is[i] = -16777216 | cb | cg;
						}

						blitRegion(g, is, vw, vx, vy + start, vw, rows, false);
						carry = cb | cg;
						next = start - rows;
					}
				}
			}
		}

	}

	private static int decodeRangeBit(int index) {
		// Probabilities are 11-bit, with 2048 meaning certainty; each one moves 1/32 of the way
		// toward the decoded bit. The range is renormalised one input byte at a time whenever it
		// drops below 2^24.
		long bound = (rangeRange >> 11) * (long) lzmaProbs[index];
		int bit;
		if (rangeCode < bound) {
			rangeRange = bound;
			lzmaProbs[index] = (short) (lzmaProbs[index] + (2048 - lzmaProbs[index] >> 5));
			if (rangeRange < 16777216L) {
				rangeCode = rangeCode << 8 | (long) nextLzmaByte();
				rangeRange <<= 8;
			}

			bit = 0;
		} else {
			rangeRange -= bound;
			rangeCode -= bound;
			lzmaProbs[index] = (short) (lzmaProbs[index] - (lzmaProbs[index] >> 5));
			if (rangeRange < 16777216L) {
				rangeCode = rangeCode << 8 | (long) nextLzmaByte();
				rangeRange <<= 8;
			}

			bit = 1;
		}

		return bit;
	}

	public static final int maxOf(int a, int b) {
		return Math.max(a, b);
	}

	private static void loadBlockTable() {
		// Reads count + 1 little-endian offsets, so the length of block i is offsets[i + 1] -
		// offsets[i]; the last pack's count comes from blockCount.
		int count;
		if (currentPack == packCount - 1) {
			count = blockCount - packStarts[currentPack];
		} else {
			count = packStarts[currentPack + 1] - packStarts[currentPack];
		}

		blockOffsets = new int[count + 1];

		for (int i = 0; i < count + 1; ++i) {
			blockOffsets[i] = readResourceByte() & 255 | (readResourceByte() & 255) << 8 | (readResourceByte() & 255) << 16 | (readResourceByte() & 255) << 24;
		}

	}

	public static void openPack(String path) {
		// Header layout: the total block count, the pack count and each pack's first block, all
		// little-endian shorts, followed by pack 0's block table. A call with the same path does
		// nothing, even when the stream has been closed.
		if (resourcePath == null || path.compareTo(resourcePath) != 0) {
			closeResource();
			resourcePath = path;
			resourceStream = openResource(path);
			blockCount = (short) readUnsignedShortLE();
			packCount = (short) readUnsignedShortLE();
			packStarts = new short[packCount];

			for (int i = 0; i < packCount; ++i) {
				packStarts[i] = (short) readUnsignedShortLE();
			}

			currentPack = 0;
			loadBlockTable();
		}

	}

	private static void drawPointerMarks(Graphics g) {
		// Every live touch draws a circle growing with age: size 1, 6, 11, 16 and 21 pixels for
		// ages 0 to 4, coloured by age and tinted by slot.
		for (int i = 0; i < 10; ++i) {
			if (pointerAges[i] >= 0) {
				g.setColor(gradientColors[pointerAges[i]] | bandOffsets[i]);
				int size = pointerAges[i] * 5 + 1;
				g.drawArc(pointerCoords[i][0] - size / 2, pointerCoords[i][1] - size / 2, size, size, 0, 360);
			}
		}

	}

	private static int readResourceByte() {
		// streamPos counts every call, including a failed read or the -1 at end of stream.
		int value = 0;

		try {
			value = resourceStream.read();
		} catch (Exception e) {
		}

		++streamPos;
		return value;
	}

	public static final int minOf(int a, int b) {
		return Math.min(a, b);
	}

	private static void initEffectDefaults(int effect) {
		// Effects without a case keep zeros in their arrays.
		switch (effect) {
		case 0:
			effectParams[0][4] = 250;
			break;
		case 1:
			effectParams[1][3] = 250;
			break;
		case 7:
			effectParams[7][1] = -1;
			effectParams[7][0] = -1;
			effectParams[7][2] = 0;
			break;
		case 8:
			effectParams[8][1] = 0;
			effectParams[8][2] = 40;
			effectParams[8][3] = 16777215;
			effectParams[8][4] = 0;
			effectParams[8][5] = 8;
			effectParams[8][0] = -1;
			break;
		case 9:
			effectParams[9][0] = 172;
			effectParams[9][1] = 104;
			effectParams[9][2] = 2;
			effectParams[9][3] = 0;
			effectParams[9][4] = 0;
			effectParams[9][5] = 0;
			effectParams[9][6] = 256;
			effectParams[9][7] = 512;
			effectParams[9][8] = 4;
			effectParams[9][9] = 4;
			effectParams[9][10] = 16;
			effectParams[9][11] = 112;
			effectParams[9][12] = 64;
			effectParams[9][13] = 72;
			effectParams[9][14] = 3;
			break;
		case 10:
			effectParams[10][1] = 255;
			effectParams[10][0] = -1;
			break;
		case 11:
			effectParams[11][1] = 100;
			effectParams[11][2] = -1;
			effectParams[11][0] = -1;
			break;
		default:
			break;
		}

	}

	public static byte[] readRecordBytes(String name) {
		return readRecord(name);
	}

	public static byte mapKeyCode(int keyCode) {
		// Checks the primary map, then the secondary map; unknown codes, and any code before
		// initKeyMaps runs, map to 0. Example: 53 maps to 11.
		Integer key = new Integer(keyCode);
		byte code;
		if (keyCodeMapPrimary == null) {
			code = 0;
		} else {
			Integer primary = (Integer) keyCodeMapPrimary.get(key);
			if (primary != null) {
				code = primary.byteValue();
			} else {
				Integer secondary = (Integer) keyCodeMapSecondary.get(key);
				if (secondary != null) {
					code = secondary.byteValue();
				} else {
					code = 0;
				}
			}
		}

		return code;
	}

	private static int readUnsignedShortLE() {
		return readResourceByte() & 255 | (readResourceByte() & 255) << 8;
	}

	private static int decodeLength(int base, int posState) {
		// LZMA length coder: a first choice bit of 0 gives 3 bits per position state (0..7), a
		// second choice bit of 0 gives 3 more bits plus 8, and otherwise 8 bits plus 16. Callers
		// add 2, for lengths 2 to 273.
		return decodeRangeBit(base) == 0 ? decodeBits(base + 2 + (posState << 3), 3) : (decodeRangeBit(base + 1) == 0 ? (decodeBits(base + 130 + (posState << 3), 3) + 8) : decodeBits(base + 258, 8) + 16);
	}

	static void beginProfileEvent(String name) {
		// Records the name, the start time and the current depth, then pushes the event index;
		// profilingEnabled must only be true once the profile arrays exist.
		if (namedEventsEnabled) {
			System.getProperty("EMU://BeginNamedEvent:" + name);
		}

		if (profilingEnabled) {
			profileNames[profileEventCount] = name;
			profileStartTimes[profileEventCount] = System.currentTimeMillis();
			profileDepths[profileEventCount] = (short) profileDepth;
			profileIndexStack[profileDepth] = (short) profileEventCount;
			++profileEventCount;
			++profileDepth;
		}

	}

	private static int nextLzmaByte() {
		// Past the end of the input, lzmaEof is set and 0xFF is supplied.
		int value;
		if (lzmaInputPos == lzmaInputLen) {
			lzmaEof = 1;
			value = 255;
		} else {
			value = lzmaInput[lzmaInputPos++] & 255;
		}

		return value;
	}

	private static int decodeReverseBits(int base, int count) {
		// Bit-tree decode with the first bit placed lowest, used for LZMA distance low bits.
		int result = 0;
		int node = 1;

		for (int i = 0; i < count; ++i) {
			int bit = decodeRangeBit(base + node);
			node = (node << 1) + bit;
			result |= bit << i;
		}

		return result;
	}

	public static boolean isKeyHeld(int key) {
		return (keysHeldBits & 1 << key) != 0;
	}

	/**
	 * stringCache is assigned only after the loop, because getTextString reads from the cache
	 * whenever it is non-null.
	 */
	private static void buildStringCache() {
		// Decodes every string once, so later lookups are array reads.
		String[] strings = new String[stringCount];

		for (int i = 0; i < stringCount; ++i) {
			strings[i] = getTextString(i);
		}

		stringCache = strings;
		stringOffsets = null;
		stringData = null;
		System.gc();
	}

	public static boolean isKeyPressed(int key) {
		return (keysPressed & 1 << key) != 0;
	}

	public static int scaleLookup(int value) {
		// Each range normalises the value by an even shift to an index between 64 and 255, or
		// below 64 for values under 256, and shifts the result back by half that amount, so the
		// result keeps the same scale across the ranges. lookupTableB therefore needs at least 256
		// entries. Negative values give 0.
		int result;
		if (value >= 65536) {
			if (value >= 16777216) {
				if (value >= 268435456) {
					if (value >= 1073741824) {
						result = lookupTableB[value >> 24] << 8;
					} else {
						result = lookupTableB[value >> 22] << 7;
					}
				} else if (value >= 67108864) {
					result = lookupTableB[value >> 20] << 6;
				} else {
					result = lookupTableB[value >> 18] << 5;
				}
			} else if (value >= 1048576) {
				if (value >= 4194304) {
					result = lookupTableB[value >> 16] << 4;
				} else {
					result = lookupTableB[value >> 14] << 3;
				}
			} else if (value >= 262144) {
				result = lookupTableB[value >> 12] << 2;
			} else {
				result = lookupTableB[value >> 10] << 1;
			}
		} else if (value >= 256) {
			if (value >= 4096) {
				if (value >= 16384) {
					result = lookupTableB[value >> 8];
				} else {
					result = lookupTableB[value >> 6] >> 1;
				}
			} else if (value >= 1024) {
				result = lookupTableB[value >> 4] >> 2;
			} else {
				result = lookupTableB[value >> 2] >> 3;
			}
		} else if (value >= 0) {
			result = lookupTableB[value] >> 4;
		} else {
			result = 0;
		}

		return result;
	}

	private static void clearRecord() {
		// Only drops the reference; the store is not closed here.
		if (recordStore != null) {
			recordStore = null;
		}

	}

	public static final int absInt(int value) {
		return Math.abs(value);
	}

	private static boolean hasPendingEffects() {
		// True while a screen-wide effect is active or the blink countdown holds paintLock; both
		// redirect drawing into effectBuffer.
		return paintLock != 0 || pendingEffectFlags != 0;
	}

	// Reads a block; compressed blocks carry a 13-byte LZMA header followed by the range-coded data.
	public static byte[] decompressLzma(int index) {
		// The header is 5 property bytes and a 4-byte little-endian output size. The first
		// property is lc + 9 * lp + 45 * pb; for 0x5D (93) that gives pb 2, lp 0 and lc 3, so 768
		// << 3 plus 1846, or 7990 probabilities. The offsets used below are 0 is-match, 192
		// is-rep, 204 to 240 the rep choices, 432 position slots, 688 special distances, 802
		// alignment, 818 match lengths, 1332 rep lengths and 1846 literals.
		int packLen = selectPack(index);
		byte[] result = null;
		if (compressed) {
			try {
				InputStream stream = resourceStream;
				byte[] header = new byte[13];
				byte[] data = new byte[packLen - 13];
				readFully(stream, header, 13);
				readFully(stream, data, packLen - 13);
				int[] props = new int[5];

				for (int n = 0; n < 5; ++n) {
					props[n] = header[n] & 255;
				}

				int outSize = 0;

				for (int n = 0; n < 4; ++n) {
					outSize += (header[n + 5] & 255) << (n << 3);
				}

				int propByte = props[0];
				int pb = propByte / 45;
				int rem = propByte % 45;
				int lp = rem / 9;
				int lc = rem % 9;
				int probCount = (768 << lc + lp) + 1846;
				lzmaOutput = new byte[outSize];
				lzmaProbs = new short[probCount];
				int dataLen = data.length;
				int probsToInit = (768 << lc + lp) + 1846;
				short[] probs = lzmaProbs;
				int afterMatch = 0;
				int posMask = (1 << pb) - 1;
				int literalPosMask = (1 << lp) - 1;
				if (probCount * 2 >= probsToInit << 1) {
					for (int n = 0; n < probsToInit; ++n) {
						probs[n] = 1024;
					}

					lzmaInput = data;
					lzmaInputLen = dataLen;
					lzmaInputPos = 0;
					lzmaEof = 0;
					rangeCode = 0L;
					// Every probability starts at 1024, one half; the range starts at 2^32 - 1 and
					// the code is primed with five input bytes.
					rangeRange = 4294967295L;

					for (int n = 0; n < 5; ++n) {
						rangeCode = rangeCode << 8 | (long) nextLzmaByte();
					}

					int pos = 0;
					int rep3 = 1;
					int rep2 = 1;
					int rep1 = 1;
					int rep0 = 1;
					int state = 0;
					int prevByte = 0;

					while (pos < outSize) {
						int posState = pos & posMask;
						if (decodeRangeBit((state << 4) + 0 + posState) == 0) {
							// literal
							int base = (((prevByte & 255) >> 8 - lc) + ((pos & literalPosMask) << lc)) * 768 + 1846;
							// Literal context: the top lc bits of the previous byte and the low lp
							// bits of the position, with 768 probabilities per context. The state
							// then steps back toward the literal states.
							if (state < 4) {
								state = 0;
							} else if (state < 10) {
								state -= 3;
							} else {
								state -= 6;
							}

							// After a match, the literal is decoded against the byte at distance
							// rep0 until the first bit differs; after that the rest is decoded as
							// a plain literal.
							if (afterMatch != 0) {
								byte matchByte = lzmaOutput[pos - rep0];
								int sym = 1;

								do {
									int matchBit = matchByte >> 7 & 1;
									matchByte <<= 1;
									int bit = decodeRangeBit((matchBit + 1 << 8) + base + sym);
									sym = sym << 1 | bit;
									if (matchBit != bit) {
										for (; sym < 256; sym = decodeRangeBit(sym + base) | sym << 1) {
										}
										break;
									}
								} while (sym < 256);

								prevByte = sym & 255;
								afterMatch = 0;
							} else {
								int sym = 1;

								do {
									int shifted = sym << 1;
									sym = decodeRangeBit(sym + base) | shifted;
								} while (sym < 256);

								prevByte = sym & 255;
							}

							lzmaOutput[pos] = (byte) prevByte;
							++pos;
							continue;
						}

						int len;
						if (decodeRangeBit(state + 192) == 1) {
							// repeated match
							if (decodeRangeBit(state + 204) == 0) {
								// A short rep copies a single byte from distance rep0.
								if (decodeRangeBit((state << 4) + 240 + posState) == 0) {
									state = state < 7 ? 9 : 11;
									prevByte = lzmaOutput[pos - rep0] & 255;
									lzmaOutput[pos] = (byte) prevByte;
									++pos;
									afterMatch = 1;
									continue;
								}
							} else {
								int tmp;
								// Rep 1, 2 or 3 rotates the chosen distance to the front, keeping
								// the rest in order.
								if (decodeRangeBit(state + 216) != 0) {
									if (decodeRangeBit(state + 228) != 0) {
										tmp = rep2;
										rep2 = rep3;
										rep3 = tmp;
									}

									tmp = rep1;
									rep1 = rep2;
									rep2 = tmp;
								}

								tmp = rep0;
								rep0 = rep1;
								rep1 = tmp;
							}

							len = decodeLength(1332, posState);
							state = state < 7 ? 8 : 11;
						} else {
							// new match
							state = state < 7 ? 7 : 10;
							len = decodeLength(818, posState);
							// The distance slot is chosen with the length state capped at 3. Slots
							// under 4 are the distance itself.
							int dist = decodeBits(((len < 4 ? len : 3) << 6) + 432, 6);
							if (dist >= 4) {
								// Example: slot 9 gives 3 extra bits over base 24, so distances 24
								// to 31 through reverse bits. From slot 14 the upper extra bits
								// are read at a fixed half probability and the low 4 come from the
								// alignment tree.
								int numDirectBits = (dist >> 1) - 1;
								int distBase = (dist & 1 | 2) << numDirectBits;
								if (dist >= 14) {
									long range = rangeRange;
									long code = rangeCode;
									int direct = 0;

									for (int n = numDirectBits - 4; n > 0; --n) {
										range >>= 1;
										direct <<= 1;
										if (code >= range) {
											code -= range;
											direct |= 1;
										}

										if (range < 16777216L) {
											range <<= 8;
											code = code << 8 | (long) nextLzmaByte();
										}
									}

									rangeRange = range;
									rangeCode = code;
									dist = (direct << 4) + distBase + decodeReverseBits(802, 4);
								} else {
									dist = decodeReverseBits(distBase + 688 - dist - 1, numDirectBits) + distBase;
								}
							}

							// rep0 holds the real copy distance, one more than the decoded value.
							++dist;
							rep3 = rep2;
							rep2 = rep1;
							rep1 = rep0;
							rep0 = dist;
						}

						// Copies one byte at a time, so a distance shorter than the length repeats
						// bytes already written; the copy stops at outSize even in the middle of a
						// match.
						len += 2;
						int nextPos;

						while (true) {
							prevByte = lzmaOutput[pos - rep0] & 255;
							nextPos = pos + 1;
							lzmaOutput[pos] = (byte) prevByte;
							--len;
							if (len <= 0 || nextPos >= outSize) {
								break;
							}

							pos = nextPos;
						}

						pos = nextPos;
						afterMatch = 1;
					}
				}

				lzmaProbs = null;
				lzmaInput = null;
				System.gc();
				// The compressed bytes were read through readFully, which does not move streamPos,
				// so the whole block length is added here.
				streamPos = packLen + streamPos;
				result = lzmaOutput;
				lzmaOutput = null;
				return result;
			} catch (Exception e) {
			}

			return result;
		} else {
			// An uncompressed block is returned as its raw bytes.
			result = new byte[packLen];
			readResourceBytes(result, result.length);
			return result;
		}
	}

	public static final void setColor(int color) {
		currentGraphics.setColor(color);
	}

	public static String getTextString(int index) {
		// Reads the cache once it exists, otherwise decodes from the raw table; an empty entry or
		// any error gives null. Encodings other than UTF-8 go through the String constructor.
		String s;
		if (stringCache != null) {
			s = stringCache[index];
		} else {
			try {
				int len = stringOffsets[index + 1] - stringOffsets[index];
				if (len == 0) {
					s = null;
				} else {
					s = !textEncoding.equals("UTF-8") ? new String(stringData, stringOffsets[index], len, textEncoding) : decodeUtf8(stringData, stringOffsets[index], len);
				}
			} catch (Exception e) {
				s = null;
			}
		}

		return s;
	}

	public static void setFillColor(int color) {
		// The 4096-entry tile is refilled only when the colour changes or on first use.
		if (color != fillColor || fillBuffer == null) {
			fillColor = color;
			if (fillBuffer == null) {
				fillBuffer = new int[4096];
			}

			int n = 4096;

			while (n > 0) {
				--n;
				fillBuffer[n] = color;
			}

		}
	}

	static final int redToGrey(int color) {
		// Copies red into green and blue and keeps alpha and red: 0xFF804020 becomes 0xFF808080.
		int red = (color & 16711680) >> 16 & 255;
		return red | (-65536 & color | red << 8);
	}

	protected static final void enableEffect(int effect) {
		// Effects 0 to 4 (mask 31) also become pending, which sends drawing to effectBuffer.
		effectFlags |= 1 << effect;
		if ((1 << effect & 31) != 0) {
			pendingEffectFlags |= 1 << effect;
		}

	}

	protected static final void disableEffect(int effect) {
		// Disabling effect 0 normally only moves it to phase 2 so it fades out; updateEffects sets
		// phase 3 when the level reaches 0 and calls this again, and only then is the bit cleared.
		if (effect == 0 && effectParams[0][3] != 3) {
			if (effectParams[0][3] < 2) {
				effectParams[0][3] = 2;
			}
		} else {
			effectFlags &= ~(1 << effect);
			if ((1 << effect & 31) != 0) {
				pendingEffectFlags &= ~(1 << effect);
			}

			if (effect == 1) {
				blinkState = false;
			}
		}

	}

	static final boolean isEffectEnabled(int effect) {
		return (effectFlags & 1 << effect) != 0;
	}

	static final int getEffectParam(int effect) {
		// Returns element 1, which is the current level of effect 1 and the alpha of effect 10.
		return effectParams[effect][1];
	}

	public static void initKeyMaps() {
		// The primary map turns digit codes 48 to 57 into 6 to 15, 42 into 16, 35 into 17, -6 into
		// 18 and -7 into 19. The secondary map turns -1 to -5 into 1 to 5, and 0 into 23, because
		// the second put for key 0 replaces the first.
		keyCodeMapSecondary = new Hashtable();
		keyCodeMapPrimary = new Hashtable();
		keyCodeMapPrimary.put(new Integer(48), new Integer(6));
		keyCodeMapPrimary.put(new Integer(49), new Integer(7));
		keyCodeMapPrimary.put(new Integer(50), new Integer(8));
		keyCodeMapPrimary.put(new Integer(51), new Integer(9));
		keyCodeMapPrimary.put(new Integer(52), new Integer(10));
		keyCodeMapPrimary.put(new Integer(53), new Integer(11));
		keyCodeMapPrimary.put(new Integer(54), new Integer(12));
		keyCodeMapPrimary.put(new Integer(55), new Integer(13));
		keyCodeMapPrimary.put(new Integer(56), new Integer(14));
		keyCodeMapPrimary.put(new Integer(57), new Integer(15));
		keyCodeMapPrimary.put(new Integer(35), new Integer(17));
		keyCodeMapPrimary.put(new Integer(42), new Integer(16));
		keyCodeMapPrimary.put(new Integer(-6), new Integer(18));
		keyCodeMapPrimary.put(new Integer(-7), new Integer(19));
		keyCodeMapSecondary.put(new Integer(-5), new Integer(5));
		keyCodeMapSecondary.put(new Integer(-1), new Integer(1));
		keyCodeMapSecondary.put(new Integer(-2), new Integer(2));
		keyCodeMapSecondary.put(new Integer(-3), new Integer(3));
		keyCodeMapSecondary.put(new Integer(-4), new Integer(4));
		keyCodeMapSecondary.put(new Integer(0), new Integer(22));
		keyCodeMapSecondary.put(new Integer(0), new Integer(23));
	}

	public static final void markStopped() {
		// run's next tick sees the negative state and shuts down.
		gameState = -1;
	}

	protected static final void updateEffects(int elapsed) {
		// Effect 0 ramps its level up by rate * elapsed to the target and then holds (phase 1), or
		// in phase 2 ramps down and finishes. Example: rate 250 and elapsed 33 add 8250 per call
		// and reach 130048 on the 16th call.
		int cur;
		if (isEffectEnabled(0)) {
			cur = effectParams[0][2];
			if (effectParams[0][3] == 0) {
				if (cur < effectParams[0][1]) {
					int next = cur + effectParams[0][4] * elapsed;
					if (next >= effectParams[0][1]) {
						next = effectParams[0][1];
						effectParams[0][3] = 1;
					}

					effectParams[0][2] = next;
				}
			} else if (effectParams[0][3] == 2 && cur > 0) {
				int next = cur - effectParams[0][4] * elapsed;
				if (next <= 0) {
					effectParams[0][3] = 3;
					disableEffect(0);
					next = 0;
				}

				effectParams[0][2] = next;
			}
		}

		if (isEffectEnabled(1)) {
			// A nonzero effectParams[1][5] is a countdown in calls, negative meaning no end,
			// during which blinkState is off and paintLock is forced on.
			if (effectParams[1][5] != 0) {
				if (effectParams[1][5] > 0) {
					--effectParams[1][5];
				}

				blinkState = false;
				paintLock = 1;
			} else {
				blinkState = true;
			}

			cur = effectParams[1][1];
			// Effect 1's level moves toward effectParams[1][0] at rate effectParams[1][3], and
			// reaching it also turns the effect off.
			if (effectParams[1][2] == 0) {
				if (cur < effectParams[1][0]) {
					int next = cur + effectParams[1][3] * elapsed;
					if (next >= effectParams[1][0]) {
						next = effectParams[1][0];
						effectParams[1][2] = 1;
						disableEffect(1);
					}

					effectParams[1][1] = next;
				}
			} else if (effectParams[1][2] == 2 && cur > 0) {
				int next = cur - effectParams[1][3] * elapsed;
				if (next <= 0) {
					effectParams[1][2] = 3;
					disableEffect(1);
					next = 0;
				}

				effectParams[1][1] = next;
			}
		}

		// Redirects the rest of this frame's drawing into effectBuffer.
		if (hasPendingEffects()) {
			currentGraphics = screenGraphics = effectGraphics;
		}

		elapsedTicks += elapsed;
	}

	public static final int roundToByte(int value) {
		// Rounds an 8-bit fixed-point value to the nearest integer: 383 gives 1 and 384 gives 2.
		return value + 128 >> 8;
	}

	public static void resetKeyState() {
		// Clears both the latched state and the queues, so input pending from before the call is
		// lost.
		keysPressed = 0;
		keysReleased = 0;
		keysHeldBits = 0;
		keysDown = 0;
		keysPressedQueue = 0;
		keysReleasedQueue = 0;
	}

	@Override
	public final void keyPressed(int keyCode) {
		// Runs on the event thread: the press is queued for paint to latch, while keysDown changes
		// at once.
		int bit = 1 << mapKeyCode(keyCode);
		keysPressedQueue |= bit;
		keysDown = keysDown | bit;
	}

	@Override
	public final void paint(Graphics graphics) {
		// Frame logic runs only when not paused and not re-entrant; the overlay and touch marks
		// are drawn either way.
		defaultGraphics = graphics;
		if (!paused && !inPaint) {
			inPaint = true;
			keysPressed = keysPressedQueue;
			// A key pressed and released within one frame keeps its release queued for the next
			// frame, so it is seen as pressed for exactly one frame first.
			int both = keysPressedQueue & keysReleasedQueue;
			if (both != 0) {
				keysReleased = keysReleasedQueue & ~both;
				keysReleasedQueue = both;
			} else {
				keysReleased = keysReleasedQueue;
				keysReleasedQueue = 0;
			}

			keysHeldBits &= ~keysReleased;
			keysHeldBits |= keysPressed;
			keysPressedQueue = 0;
			lastFrameMs = nowMs;
			if (idleDelay > 0) {
				if (idleDelay != Integer.MAX_VALUE) {
					idleDelay -= frameDeltaMs;
				}

				resetKeyState();
			}

			nowMs = System.currentTimeMillis();
			// startMs holds the previous frame's time here; the delta is clamped to 0..1000 ms so
			// clock jumps or long stalls stay bounded.
			frameDeltaMs = (int) (nowMs - startMs);
			if (frameDeltaMs < 0) {
				frameDeltaMs = 0;
			}

			if (frameDeltaMs > 1000) {
				frameDeltaMs = 1000;
			}

			startMs = nowMs;
			totalFrameMs += frameDeltaMs;
			// Frames per second times 100. Example: 300 frames over 10000 ms gives 30000000 /
			// 10001 = 2999.
			averageFps = 100000 * frameCount / (totalFrameMs + 1);
			++frameCount;

			try {
				if (hasPendingEffects()) {
					currentGraphics = screenGraphics = effectGraphics;
				} else {
					screenGraphics = graphics;
					currentGraphics = graphics;
				}

				this.onPaint();
				if (ready) {
					int wasSet = effectParams[1][4] != 0 ? 1 : 0;
					effectParams[1][4] = 0;
					// When effects are pending, effectBuffer is copied to the screen after onPaint
					// unless effectParams[1][4] asked to skip this frame; that request is cleared
					// every frame.
					if (hasPendingEffects()) {
						if (wasSet == 0) {
							graphics.drawImage(effectBuffer, 0, 0, 20);
						}

						paintLock = 0;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				// Any exception in frame code stops the game at the next run tick.
				gameState = -1;
			}

			inPaint = false;
			defaultGraphics = null;
		}

		if (GameEngine.overlayVisible) {
			GameEngine.drawOverlay(graphics);
		}

		drawPointerMarks(graphics);
	}

	@Override
	public final void keyReleased(int keyCode) {
		int bit = 1 << mapKeyCode(keyCode);
		keysReleasedQueue |= bit;
		keysDown = keysDown & ~bit;
	}

	@Override
	protected void pointerPressed(int x, int y) {
		// Takes the first free mark slot; when all ten are busy the touch is not marked.
		super.pointerPressed(x, y);

		for (int i = 0; i < 10; ++i) {
			if (pointerAges[i] < 0) {
				pointerCoords[i][0] = x;
				pointerCoords[i][1] = y;
				pointerAges[i] = 0;
				break;
			}
		}

	}

	@Override
	protected void pointerReleased(int x, int y) {
		super.pointerReleased(x, y);
	}

	@Override
	public final void hideNotify() {
		// Hiding the canvas pauses the game, and showing it again resumes.
		this.pauseGame();
	}

	@Override
	public final void showNotify() {
		this.resumeGame();
	}

	/**
	 * Runs one tick per call and reschedules itself at the end. Once gameState is below 0, or
	 * after an exception, it falls through to shutdown: it frees cachedFrames, opens any
	 * pendingUrl, then calls midlet.notifyDestroyed().
	 */
	@Override
	public void run() {
		try {
			// Clearing inPaint lets the repaint forced next run the frame logic; serviceRepaints
			// waits for paint before onUpdate runs.
			inPaint = false;
			if (gameState >= 0) {
				if (!paused) {
					this.publicRepaint();
					serviceRepaints();
					this.onUpdate();

					// Mark ages advance once per tick and the slot frees at 5, so drawPointerMarks
					// only sees ages 0 to 4.
					for (int i = 0; i < 10; ++i) {
						if (pointerAges[i] >= 0) {
							++pointerAges[i];
							if (pointerAges[i] >= 5) {
								pointerAges[i] = -1;
							}
						}
					}

					renderPending = false;
					long currentTimeMillis = System.currentTimeMillis();
					// Guards against the clock moving backwards. The sleep is frameDelayMs minus
					// the time since the last tick ended, and at least 1 ms: for example 33 - 20
					// gives 13 ms.
					this.lastUpdateMs = Math.min(this.lastUpdateMs, currentTimeMillis);
					if (limitFrameRate) {
						Thread.sleep(Math.max(1L, (long) frameDelayMs - (currentTimeMillis - this.lastUpdateMs)));
					}

					this.lastUpdateMs = System.currentTimeMillis();
				} else {
					this.lastUpdateMs = Math.min(this.lastUpdateMs, System.currentTimeMillis());
					Thread.sleep(1L);
				}

				// Schedules the next tick.
				javax.microedition.lcdui.Display.callSerially(this);
				return;
			}
		} catch (Exception e) {
			e.printStackTrace();
			gameState = -1;
		}

		cachedFrames = null;
		System.gc();
		if (pendingUrl != null) {
			openUrl(pendingUrl);
			pendingUrl = null;
		}

		midlet.notifyDestroyed();
	}

	public void onUpdate() {
	}

	public void onPaint() {
	}

	protected void resumeGame() {
		// Resets every timing base to now so the first frame delta does not include the paused
		// time, repaints unless a paint is running, and drops keys held before the pause.
		if (paused) {
			long currentTimeMillis = System.currentTimeMillis();
			nowMs = currentTimeMillis;
			startMs = currentTimeMillis;
			this.lastUpdateMs = currentTimeMillis;
			paused = false;
			settleFrame();
			renderPending = true;
			if (!inPaint) {
				this.publicRepaint();
			}

			resetKeyState();
		}

	}

	protected void pauseGame() {
		// While paused, paint skips frame logic and run only sleeps and reschedules.
		if (!paused) {
			paused = true;
		}

	}

	public final void startGame() {
		// Acts only when stopped. It fixes the screen size, reseeds the random generator from the
		// clock, and schedules run only when a display was given.
		if (gameState < 0) {
			screenWidth = 480;
			screenHeight = 320;
			seedRandom(System.currentTimeMillis());
			gameState = 0;
			if (platformHandler != null) {
				javax.microedition.lcdui.Display.callSerially(this);
			}

		}
	}

	static {
		// Mark slots start free (-1). namedEventsEnabled depends only on whether that system
		// property exists. The fixed values work out to angles 64, 128, 192 and 256, maxPackSize
		// 14672 and maxBlockSize 182.
		gradientColors = new int[]{16711680, 13565952, 10420224, 7274496, 4128768};
		bandOffsets = new int[]{0, 4096, 8192, 12288, 16384, 20480, 24576, 28672, 32768, 36864};
		pointerCoords = new int[10][2];
		pointerAges = new int[10];

		for (int i = 0; i < 10; ++i) {
			pointerAges[i] = -1;
		}

		angle90Fixed = toFixedAngle(90);
		angle180Fixed = toFixedAngle(180);
		angle270Fixed = toFixedAngle(270);
		angle360Fixed = toFixedAngle(360);
		maxPackSize = mulDiv(46080, 804);
		maxBlockSize = mulDiv(256, 360);
		scratchMatrix = new int[2][2];
		bytesRead = 0;
		textEncoding = "UTF-8";
		codeEN = "EN";
		codeDE = "DE";
		codeFR = "FR";
		codeIT = "IT";
		codeES = "ES";
		codeBR = "BR";
		codePT = "PT";
		codeJP = "JP";
		codeCN = "CN";
		codeKR = "KR";
		codeRU = "RU";
		codeTR = "TR";
		codePL = "PL";
		codeCZ = "CZ";
		codeNL = "NL";
		namedEventsEnabled = System.getProperty("EMU://EndNamedEvent") != null;
		ready = false;
		effectFlags = 0;
		effectParams = null;
		effectBuffer = null;
		effectGraphics = null;
		pendingEffectFlags = 0;
		paintLock = 0;
		blinkState = false;
	}
}
