package com.dorverel.font;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite {
    private static int savedFrame;
    private static byte[] defaultData;
    private static short[] lineBreaks;
    public static int textWidth;
    private static int[] spareBuffer;
    public static int textHeight;
    private static int boundsMinX;
    private static int boundsMinY;
    private static int boundsMaxX;
    private static int boundsMaxY;
    static int[] tempInts;
    private static volatile boolean loading = false;

    // PNG stream building blocks
    private static byte[] pngSignature = {-119, 80, 78, 71, 13, 10, 26, 10};
    private static byte[] ihdrChunkType = {73, 72, 68, 82};
    private static byte[] plteChunkType = {80, 76, 84, 69};
    private static byte[] trnsChunkType = {116, 82, 78, 83};
    private static byte[] idatChunkType = {73, 68, 65, 84};
    private static byte[] iendChunkType = {73, 69, 78, 68};
    private static byte[] ihdrTrueColorAlpha;
    private static byte[] ihdrIndexed;
    private static byte[] iendChunk;
    private static byte[] zlibHeader;
    private static boolean pngPaletteMode;
    private static boolean pngTransparent;
    private static int pngWidth;
    private static int pngHeight;
    private static int[] crcTable;

    private static int lineStart;
    private static int lineEnd;
    private static int maxLength;
    private static int textAreaStart;
    private static int textAreaEnd;
    private static int boundsMode;
    private static int paintCounter;

    // Transform lookup tables
    private static int[] transformMap;
    private static int[] flipHMap;
    private static int[] flipVMap;
    private static int[] turnMap;

    private static int[] boundsOut;
    private static boolean gcEnabled;
    private static boolean debugEnabled;

    private BitmapFont font;
    private int clipTop;
    private int clipBottom;
    private int charHeight;
    private int lineGap;
    private int charSpacing;
    private int spaceWidth;
    private int originY;
    private short[][] charMap; // format: 'char','frame', 'char','frame', ...
    private short charMapBuckets;
    private int[] frameOffsets;
    private byte[] offsetXs;
    private byte[] offsetYs;
    private byte[] moduleFlags;
    private byte[] pixelData;
    private int[] pixelOffsets;
    private int loadFlags; // load flags (read from file)
    private short[][] shortCache;
    private int[][] palettes;
    private byte[] rawData;
    private int paletteSize;
    private int frameIndex;
    private boolean hasAlpha;
    private boolean hasPartialAlpha;
    private int renderFlags;
    private short encoding;
    private int indexMask;
    private int indexShift;
    private int[][][] intCaches; // [palette][module]
    private Image[][] bitmapCaches; // [palette][module]
    private byte[] moduleTypes;
    private int moduleCount;
    private byte[] moduleAttributes;
    private byte[] moduleWidths;
    private byte[] moduleHeights;
    private short[] paramData;
    private short[] paramIndex; // <module,offset>...
    private byte[] frameModuleCountBytes;
    private short[] frameModuleCounts;
    private short[] frameModuleStart;
    private byte[] transformBytes;
    private short[] transformShorts;
    private short[] transformStart;
    private byte[] moduleIdBytes;
    private short[] moduleIdShorts;
    private byte[] moduleFlagBytes;
    private short[] moduleX;
    private short[] moduleY;
    private byte[] frameModuleBytes;
    private short[] frameModuleIndices;
    private short[] frameDataStart;
    private byte[] frameIdBytes;
    private short[] frameIdShorts;
    private byte[] frameDataBytes;
    private int[] moduleColors;
    public int paletteCount;
    private int cachedAnim = -1;
    private int cachedFrame = -1;
    private int cachedModule = -1;
    private int cachedPalette = -1;
    private int cachedColor = -1;
    private boolean cacheValid = false;
    private int[] colorOverrides = null;
    private boolean usesSpriteFont = false;
    private boolean underline = false;
    private boolean bold = false;
    private byte[] activeData = defaultData;
    private int scale = -1;
    private int[] scratchRect = new int[4];
    private int selectedModule = -1;
    private AnimationPlayer listener = null;

    static {
        ihdrTrueColorAlpha = new byte[]{8, 6, 0, 0, 0};
        ihdrIndexed = new byte[]{8, 3, 0, 0, 0};
        iendChunk = new byte[]{0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 96, -126};
        zlibHeader = new byte[]{120, -100, 1};
        pngPaletteMode = false;
        pngTransparent = false;
        pngWidth = 0;
        pngHeight = 0;
        crcTable = null;
        lineStart = -1;
        lineEnd = -1;
        maxLength = -1;
        textAreaStart = -1;
        textAreaEnd = -1;
        boundsMode = 0;
        paintCounter = 0;
        transformMap = new int[]{0, 2, 1, 3, 5, 7, 4, 6};
        flipHMap = new int[]{1, 0, 3, 2, 6, 7, 4, 5};
        flipVMap = new int[]{2, 3, 0, 1, 5, 4, 7, 6};
        turnMap = new int[]{4, 5, 6, 7, 3, 2, 1, 0};
        boundsOut = new int[4];
        gcEnabled = true;
        debugEnabled = false;
    }

    private int readModules(int offset, byte[] data) {
        int countLow = data[6] & 0xFF;
        int bytesRead = offset + 1 + 1;
        this.moduleCount = (short) (countLow + ((data[7] & 0xFF) << 8));
        if (this.moduleCount > 0) {
            this.moduleAttributes = new byte[this.moduleCount];
            this.moduleWidths = new byte[this.moduleCount];
            this.moduleHeights = new byte[this.moduleCount];
            short[][] moduleParams = null;
            this.moduleTypes = new byte[this.moduleCount];
            this.moduleColors = new int[this.moduleCount];
            boolean hasSize = false;
            int paramModules = 0;
            int paramTotal = 0;
            boolean hasColor = false;
            for (int i = 0; i < this.moduleCount; i++) {
                boolean needsQuadParams;
                boolean needsPairParams;
                if ((data[bytesRead] & 0xFF) == 0) {
                    this.moduleTypes[i] = 0;
                    hasSize = true;
                    bytesRead++;
                    needsQuadParams = false;
                    needsPairParams = false;
                    hasColor = false;
                } else if ((data[bytesRead] & 0xFF) == 255) {
                    this.moduleTypes[i] = 1;
                    hasSize = true;
                    bytesRead++;
                    needsQuadParams = false;
                    needsPairParams = false;
                    hasColor = true;
                } else if ((data[bytesRead] & 0xFF) == 254) {
                    this.moduleTypes[i] = 2;
                    hasSize = true;
                    bytesRead++;
                    needsQuadParams = false;
                    needsPairParams = false;
                    hasColor = true;
                } else if ((data[bytesRead] & 0xFF) == 253) {
                    this.moduleTypes[i] = 5;
                    hasSize = true;
                    bytesRead++;
                    needsQuadParams = false;
                    needsPairParams = false;
                    hasColor = false;
                } else if ((data[bytesRead] & 0xFF) == 252) {
                    this.moduleTypes[i] = 3;
                    hasSize = true;
                    bytesRead++;
                    needsQuadParams = false;
                    needsPairParams = true;
                    hasColor = true;
                } else if ((data[bytesRead] & 0xFF) == 251) {
                    this.moduleTypes[i] = 4;
                    hasSize = true;
                    bytesRead++;
                    needsQuadParams = false;
                    needsPairParams = true;
                    hasColor = true;
                } else if ((data[bytesRead] & 0xFF) == 250) {
                    this.moduleTypes[i] = 6;
                    hasSize = false;
                    bytesRead++;
                    needsQuadParams = true;
                    needsPairParams = false;
                    hasColor = true;
                } else if ((data[bytesRead] & 0xFF) == 249) {
                    this.moduleTypes[i] = 7;
                    hasSize = false;
                    bytesRead++;
                    needsQuadParams = true;
                    needsPairParams = false;
                    hasColor = true;
                } else {
                    needsQuadParams = false;
                    needsPairParams = false;
                }
                if (hasColor) {
                    this.moduleColors[i] = (data[bytesRead++] & 0xFF) + ((data[bytesRead++] & 0xFF) << 8) + ((data[bytesRead++] & 0xFF) << 16) + ((data[bytesRead++] & 0xFF) << 24);
                }
                if (hasSize) {
                    this.moduleWidths[i] = data[bytesRead++];
                    this.moduleHeights[i] = data[bytesRead++];
                }
                if (needsPairParams) {
                    if (moduleParams == null) {
                        moduleParams = new short[this.moduleCount][];
                    }
                    short[] arr = new short[2];
                    arr[0] = (short) ((data[bytesRead++] & 0xFF) | ((data[bytesRead++] & 0xFF) << 8));
                    arr[1] = (short) ((data[bytesRead++] & 0xFF) | ((data[bytesRead++] & 0xFF) << 8));
                    moduleParams[i] = arr;
                    paramTotal += 2;
                    paramModules++;
                }
                if (needsQuadParams) {
                    if (moduleParams == null) {
                        moduleParams = new short[this.moduleCount][];
                    }
                    short[] arr = new short[4];
                    arr[0] = (short) ((data[bytesRead++] & 0xFF) | ((data[bytesRead++] & 0xFF) << 8));
                    arr[1] = (short) ((data[bytesRead++] & 0xFF) | ((data[bytesRead++] & 0xFF) << 8));
                    arr[2] = (short) ((data[bytesRead++] & 0xFF) | ((data[bytesRead++] & 0xFF) << 8));
                    arr[3] = (short) ((data[bytesRead++] & 0xFF) | ((data[bytesRead++] & 0xFF) << 8));
                    moduleParams[i] = arr;
                    paramTotal += 4;
                    paramModules++;
                }
            }
            if (paramModules > 0) {
                this.paramData = new short[paramTotal];
                this.paramIndex = new short[paramModules << 1];
                int dst = 0;
                short idx = 0;
                for (short i = 0; i < this.moduleCount; i++) {
                    int expected;
                    if (this.moduleTypes[i] != 3 && this.moduleTypes[i] != 4) {
                        if (this.moduleTypes[i] != 6 && this.moduleTypes[i] != 7) {
                            expected = -1;
                        } else {
                            expected = 4;
                        }
                    } else {
                        expected = 2;
                    }
                    if (expected > 0) {
                        this.paramIndex[(dst << 1) + 0] = i;
                        this.paramIndex[(dst << 1) + 1] = idx;
                        for (int k = 0; k < expected; k++) {
                            this.paramData[idx] = moduleParams[i][k];
                            idx++;
                        }
                        moduleParams[i] = null;
                        dst++;
                    }
                }
                return bytesRead;
            }
            return bytesRead;
        }
        return bytesRead;
    }

    private void drawString(Graphics g, String text, int x, int y, int anchor, boolean resetFrame) {
        GameCore.beginProfileEvent("DrawString");
        if (text != null) {
            int curY;
            if (this.scale >= 0) {
                curY = (this.originY * this.scale >> 8) + y;
            } else {
                curY = this.originY + y;
            }
            boolean isString = text != null;
            measureText(text);
            if ((anchor & 43) != 0) {
                if ((anchor & 8) != 0) {
                    x -= textWidth;
                } else if ((anchor & 1) != 0) {
                    x -= textWidth >> 1;
                }
                if ((anchor & 32) != 0) {
                    curY -= textHeight;
                } else if ((anchor & 2) != 0) {
                    curY -= textHeight >> 1;
                }
            }
            if (resetFrame) {
                savedFrame = this.frameIndex;
            }
            int textStart = lineStart >= 0 ? lineStart : 0;
            int textEnd;
            if (isString) {
                textEnd = lineEnd >= 0 ? lineEnd : text.length();
            } else {
                textEnd = lineEnd >= 0 ? lineEnd : ((Object[]) null).length;
            }
            int stop = maxLength >= 0 && textEnd > maxLength ? maxLength : textEnd;
            int curX = x;
            for (int pos = textStart; pos < stop; pos++) {
                char ch = isString ? text.charAt(pos) : ((char[]) null)[pos];
                if (ch == '\\') {
                    pos++;
                    char code = isString ? text.charAt(pos) : ((char[]) null)[pos];
                    if (code == '_') {
                        this.underline = !this.underline;
                    } else if (code == '^') {
                        this.bold = !this.bold;
                    } else if (code == 'n') {
                        curY = getLineGap() + getLineHeight() + curY;
                        curX = x;
                    } else {
                        setFrame((code & 0xFF) - 48);
                    }
                } else {
                    int moduleId;
                    if (ch <= ' ') {
                        if (this.usesSpriteFont && ch == '|') {
                            continue;
                        }
                        if (ch == ' ') {
                            if (this.underline) {
                                if (this.usesSpriteFont) {
                                    int destX = (getSpaceWidth() - getCharWidth(95) >> 1) + curX;
                                    if (curY >= this.clipTop && curY <= this.clipBottom) {
                                        this.font.drawChar(g, '_', destX, curY);
                                    }
                                } else {
                                    int k = mapChar(95);
                                    paintFrame(g, k, curX + (getSpaceWidth() - getCharWidth(k) >> 1), curY, 0);
                                }
                            }
                            curX = getSpaceWidth() + curX;
                            continue;
                        }
                        if (ch == '\n') {
                            curY = getLineGap() + getLineHeight() + curY;
                            curX = x;
                            continue;
                        }
                        if (ch == '\u0001') {
                            pos++;
                            char palette = isString ? text.charAt(pos) : ((char[]) null)[pos];
                            if (palette < this.paletteCount) {
                                setFrame(palette);
                            }
                            if (palette == '\u00ff') {
                                this.frameIndex = savedFrame;
                            }
                            continue;
                        }
                        if (ch != '\u0002') {
                            continue;
                        }
                        pos++;
                        moduleId = isString ? text.charAt(pos) : ((char[]) null)[pos];
                    } else {
                        moduleId = mapChar(ch);
                    }
                    if (this.usesSpriteFont) {
                        if (curY >= this.clipTop && curY <= this.clipBottom) {
                            this.font.drawChar(g, isString ? text.charAt(pos) : ((char[]) null)[pos], curX, curY);
                        }
                    } else {
                        paintFrame(g, moduleId, curX, curY, 0);
                    }
                    if (this.underline) {
                        if (this.usesSpriteFont) {
                            int destX = (getCharWidth(isString ? (int) text.charAt(pos) : (int) ((char[]) null)[pos]) - getCharWidth(95) >> 1) + curX;
                            if (curY >= this.clipTop && curY <= this.clipBottom) {
                                this.font.drawChar(g, '_', destX, curY);
                            }
                        } else {
                            int k = mapChar(95);
                            paintFrame(g, k, curX + (getCharWidth(moduleId) - getCharWidth(k) >> 1), curY, 0);
                        }
                    }
                    if (this.bold) {
                        curX++;
                        if (this.usesSpriteFont) {
                            if (curY >= this.clipTop && curY <= this.clipBottom) {
                                this.font.drawChar(g, isString ? text.charAt(pos) : ((char[]) null)[pos], curX, curY);
                            }
                        } else {
                            paintFrame(g, moduleId, curX, curY, 0);
                        }
                    }
                    if (this.usesSpriteFont) {
                        curX += getCharWidth(isString ? (int) text.charAt(pos) : (int) ((char[]) null)[pos]) + getCharSpacing();
                    } else {
                        curX += getCharWidth(moduleId) + getCharSpacing();
                    }
                }
            }
            if (resetFrame) {
                this.frameIndex = savedFrame;
            }
            GameCore.endProfileEvent();
            return;
        }
    }

    public static int[] getBuffer(int[] pixels) {
        int[] dest;
        if (pixels != null && pixels == tempInts) {
            if (pixels != null && pixels == spareBuffer) {
                dest = null;
            } else {
                if (spareBuffer == null) {
                    spareBuffer = new int[22000];
                }
                dest = spareBuffer;
            }
        } else {
            if (tempInts == null) {
                tempInts = new int[22000];
            }
            dest = tempInts;
        }
        return dest;
    }

    static final int[] transformPixels(int[] source, int width, int height, int mode) {
        int index = 0;
        int[] dest;
        if ((mode & 7) == 0) {
            dest = source;
        } else {
            dest = getBuffer(source);
            switch (mode & 7) {
            case 1: {
                int sp = (height - 1) * width;
                int dp = width * height;
                while (--height >= 0) {
                    int col = width;
                    while (--col >= 0) {
                        dp--;
                        dest[dp] = source[sp];
                        sp++;
                    }
                    sp -= width << 1;
                }
                break;
            }
            case 2: {
                int dstPos = (height - 1) * width;
                while (--height >= 0) {
                    System.arraycopy(source, index, dest, dstPos, width);
                    dstPos -= width;
                    index += width;
                }
                break;
            }
            case 3: {
                int srcPos = width * height - 1;
                while (srcPos >= 0) {
                    dest[index] = source[srcPos];
                    srcPos--;
                    index++;
                }
                break;
            }
            case 4: {
                int dp = width * height;
                int row = height;
                while (--row >= 0) {
                    int col = width;
                    int sp = row;
                    while (--col >= 0) {
                        dp--;
                        dest[dp] = source[sp];
                        sp += height;
                    }
                }
                break;
            }
            case 5: {
                int dp = width * height;
                int row = height;
                while (--row >= 0) {
                    int col = width;
                    int sp = height - 1 - row;
                    while (--col >= 0) {
                        dp--;
                        dest[dp] = source[sp];
                        sp += height;
                    }
                }
                break;
            }
            case 6: {
                int dp = width * height;
                int sp = dp - 1;
                int row = height;
                while (--row >= 0) {
                    int next = sp - 1;
                    int col = width;
                    while (--col >= 0) {
                        dp--;
                        dest[dp] = source[sp];
                        sp -= height;
                    }
                    sp = next;
                }
                break;
            }
            case 7: {
                int dp = width * height;
                int sp = dp - height;
                int row = height;
                while (--row >= 0) {
                    int next = sp + 1;
                    int col = width;
                    while (--col >= 0) {
                        dp--;
                        dest[dp] = source[sp];
                        sp -= height;
                    }
                    sp = next;
                }
                break;
            }
            default:
                break;
            }
        }
        return dest;
    }

    private int readFrameModules(int offset, byte[] data) {
        int bytesRead = offset;
        short count = (short) ((data[bytesRead++] & 0xFF) | ((data[bytesRead++] & 0xFF) << 8));
        if (count > 0) {
            if ((this.loadFlags & 0x100000) != 0) {
                this.moduleIdShorts = new short[count];
            } else {
                this.moduleIdBytes = new byte[count];
            }
            this.moduleX = new short[count];
            this.moduleY = new short[count];
            this.moduleFlagBytes = new byte[count];
            for (int k = 0; k < count; k++) {
                if ((this.loadFlags & 0x100000) != 0) {
                    this.moduleIdShorts[k] = (short) ((data[bytesRead++] & 0xFF) | ((data[bytesRead++] & 0xFF) << 8));
                } else {
                    this.moduleIdBytes[k] = data[bytesRead++];
                }
                this.moduleX[k] = (short) ((data[bytesRead++] & 0xFF) | ((data[bytesRead++] & 0xFF) << 8));
                this.moduleY[k] = (short) ((data[bytesRead++] & 0xFF) | ((data[bytesRead++] & 0xFF) << 8));
                this.moduleFlagBytes[k] = data[bytesRead++];
            }
            return bytesRead;
        }
        return bytesRead;
    }

    // Replaces the export tool's key colour by a transparent value for the given palette format
    private int applyColorKey(int format, int color) {
        if (format == -30584) {
            if (1709312 == (0xffffff & color)) {
                this.hasAlpha = true;
                color = 1712985344;
            }
        } else if (format == 17476) {
            if (1118464 == (0xffffff & color)) {
                this.hasAlpha = true;
                color = 1712985344;
            }
        } else if (format == 21781) {
            if (1576960 == (0xffffff & color)) {
                this.hasAlpha = true;
                color = 1712985344;
            }
        } else if (format == 25861 && 1577984 == (0xffffff & color)) {
            this.hasAlpha = true;
            color = 1712985344;
        }
        return color;
    }

    private int readFrames(int offset, byte[] data) {
        int index = offset;
        if ((this.loadFlags & 32768) != 0) {
            short rectCount = (short) ((data[index++] & 0xFF) | ((data[index++] & 0xFF) << 8));
            if ((this.loadFlags & 1024) != 0) {
                this.transformShorts = new short[rectCount << 2];
                short[] rects = this.transformShorts;
                for (int i = 0, count = rectCount << 2; i < count; i++) {
                    rects[i + 0] = (short) ((data[index++] & 0xFF) + ((data[index++] & 0xFF) << 8));
                }
            } else {
                this.transformBytes = new byte[rectCount << 2];
                System.arraycopy(data, index, this.transformBytes, 0, rectCount << 2);
                index = (rectCount << 2) + index;
            }
        }

        int bytesRead = index;
        short frameCount = (short) ((data[bytesRead++] & 0xFF) | ((data[bytesRead++] & 0xFF) << 8));
        if (frameCount > 0) {
            if ((this.loadFlags & 2048) == 0) {
                this.frameModuleCounts = new short[frameCount];
            } else {
                this.frameModuleCountBytes = new byte[frameCount];
            }
            this.frameModuleStart = new short[frameCount];
            if ((this.loadFlags & 32768) != 0) {
                this.transformStart = new short[frameCount + 1];
            }
            short totalTransforms = 0;
            for (int i = 0; i < frameCount; i++) {
                if ((this.loadFlags & 2048) == 0) {
                    this.frameModuleCounts[i] = (short) ((data[bytesRead++] & 0xFF) | ((data[bytesRead++] & 0xFF) << 8));
                } else {
                    this.frameModuleCountBytes[i] = data[bytesRead++];
                }
                this.frameModuleStart[i] = (short) ((data[bytesRead++] & 0xFF) | ((data[bytesRead++] & 0xFF) << 8));
                if ((this.loadFlags & 32768) != 0 && (this.loadFlags & 32768) != 0) {
                    this.transformStart[i] = totalTransforms;
                    totalTransforms += data[bytesRead++];
                }
            }
            if ((this.loadFlags & 32768) != 0) {
                this.transformStart[this.transformStart.length - 1] = totalTransforms;
            }
            // skip the per-frame bounding rectangles unless they are absent
            return (this.loadFlags & 4096) == 0 ? (this.loadFlags & 1024) == 0 ? (frameCount << 2) + bytesRead : (frameCount << 3) + bytesRead : bytesRead;
        }
        return bytesRead;
    }

    private void measureText(String text) {
        if (text != null) {
            textWidth = 0;
            textHeight = getLineHeight();
            boolean isString = text != null;
            int start = lineStart >= 0 ? lineStart : 0;
            int end = isString ? lineEnd >= 0 ? lineEnd : text.length() : lineEnd >= 0 ? lineEnd : ((Object[]) null).length;
            boolean boldTop = this.bold;
            int width = 0;
            for (int pos = start; pos < end; pos++) {
                char ch = isString ? text.charAt(pos) : ((char[]) null)[pos];
                if (ch == '\\') {
                    pos++;
                    if ((isString ? text.charAt(pos) : ((char[]) null)[pos]) == '^') {
                        if (boldTop) {
                            boldTop = false;
                        } else {
                            boldTop = true;
                        }
                    }
                    if ((isString ? text.charAt(pos) : ((char[]) null)[pos]) == 'n') {
                        if (width > textWidth) {
                            textWidth = width;
                        }
                        textHeight += getLineGap() + getLineHeight();
                        width = 0;
                    }
                } else {
                    int moduleId;
                    if (ch > ' ') {
                        moduleId = mapChar(ch);
                    } else {
                        if (ch == ' ' || this.usesSpriteFont && ch == '|') {
                            if (ch == ' ') {
                                width += getSpaceWidth();
                            }
                            continue;
                        }
                        if (ch == ' ') {
                            width += getSpaceWidth();
                            continue;
                        }
                        if (ch == '\n') {
                            if (width > textWidth) {
                                textWidth = width;
                            }
                            textHeight += getLineGap() + getLineHeight();
                            width = 0;
                            continue;
                        }
                        if (ch == '\u0001') {
                            pos++;
                            continue;
                        }
                        if (ch != '\u0002') {
                            continue;
                        }
                        pos++;
                        moduleId = isString ? text.charAt(pos) : ((char[]) null)[pos];
                    }
                    if (this.usesSpriteFont) {
                        width = getCharWidth(isString ? (int) text.charAt(pos) : (int) ((char[]) null)[pos]) + getCharSpacing() + width;
                    } else {
                        width = getCharWidth(moduleId) + width;
                    }
                    if (boldTop) {
                        width++;
                    }
                }
            }
            if (width > textWidth) {
                textWidth = width;
            }
            if (textWidth > 0) {
                textWidth -= getCharSpacing();
            }
            return;
        }
    }

    static final int[] acquireBuffer(int[] pixels) {
        return getBuffer(pixels);
    }

    private int readAnimFrames(int offset, byte[] data) {
        int bytesRead = offset;
        short frameCount = (short) ((data[bytesRead++] & 0xFF) | ((data[bytesRead++] & 0xFF) << 8));
        if (frameCount > 0) {
            if ((this.loadFlags & 2097152) != 0) {
                this.frameIdShorts = new short[frameCount];
            } else {
                this.frameIdBytes = new byte[frameCount];
            }
            this.frameDataBytes = new byte[frameCount];
            this.offsetXs = new byte[frameCount];
            this.offsetYs = new byte[frameCount];
            this.moduleFlags = new byte[frameCount];
            for (int i = 0; i < frameCount; i++) {
                if ((this.loadFlags & 2097152) != 0) {
                    this.frameIdShorts[i] = (short) ((data[bytesRead++] & 0xFF) | ((data[bytesRead++] & 0xFF) << 8));
                } else {
                    this.frameIdBytes[i] = data[bytesRead++];
                }
                this.frameDataBytes[i] = data[bytesRead++];
                this.offsetXs[i] = data[bytesRead++];
                this.offsetYs[i] = data[bytesRead++];
                this.moduleFlags[i] = data[bytesRead++];
            }
            return bytesRead;
        }
        return bytesRead;
    }

    public static final int getTextWidth() {
        return textWidth;
    }

    private int readAnims(int offset, byte[] data) {
        int bytesRead = offset;
        short indexCount = (short) ((data[bytesRead++] & 0xFF) | ((data[bytesRead++] & 0xFF) << 8));
        if (indexCount > 0) {
            if ((this.loadFlags & 0x80000) == 0) {
                this.frameModuleIndices = new short[indexCount];
            } else {
                this.frameModuleBytes = new byte[indexCount];
            }
            this.frameDataStart = new short[indexCount];
            for (int i = 0; i < indexCount; i++) {
                if ((this.loadFlags & 0x80000) == 0) {
                    this.frameModuleIndices[i] = (short) ((data[bytesRead++] & 0xFF) | ((data[bytesRead++] & 0xFF) << 8));
                } else {
                    this.frameModuleBytes[i] = data[bytesRead++];
                }
                this.frameDataStart[i] = (short) ((data[bytesRead++] & 0xFF) | ((data[bytesRead++] & 0xFF) << 8));
            }
            return bytesRead;
        }
        return bytesRead;
    }

    public static final int getTextHeight() {
        return textHeight;
    }

    private int readPixelData(int offset, byte[] data) {
        if (offset < data.length) {
            int bytesRead = offset;
            short format = (short) ((data[bytesRead++] & 0xFF) | ((data[bytesRead++] & 0xFF) << 8));
            this.paletteCount = data[bytesRead++] & 0xFF;
            this.paletteSize = data[bytesRead++] & 0xFF;
            if (this.paletteSize == 0) {
                this.paletteSize = 256;
            }
            if (this.palettes == null) {
                this.palettes = new int[16][];
            }
            for (int i = 0; i < this.paletteCount; i++) {
                this.palettes[i] = new int[this.paletteSize];
                if (format == -30584) {
                    for (int j = 0; j < this.paletteSize; j++) {
                        int color = (data[bytesRead++] & 0xFF) + ((data[bytesRead++] & 0xFF) << 8) + ((data[bytesRead++] & 0xFF) << 16) + ((data[bytesRead++] & 0xFF) << 24);
                        if ((color & ~0xffffff) != -16777216) {
                            this.hasAlpha = true;
                            if ((color & ~0xffffff) != 0) {
                                this.hasPartialAlpha = true;
                            }
                        }
                        this.palettes[i][j] = applyColorKey(format, color);
                    }
                } else {
                    if (format == 17476) {
                        for (int j = 0; j < this.paletteSize; j++) {
                            short color = (short) ((data[bytesRead++] & 0xFF) | ((data[bytesRead++] & 0xFF) << 8));
                            if ((color & 0xf000) != 61440) {
                                this.hasAlpha = true;
                                if ((color & 0xf000) != 0) {
                                    this.hasPartialAlpha = true;
                                }
                            }
                            int argb = color & 0xf | ((color & 0xf000) << 16 | (color & 0xf000) << 12 | (color & 0xf00) << 12
                                    | (color & 0xf00) << 8 | (color & 0xf0) << 8 | (color & 0xf0) << 4 | (color & 0xf) << 4);
                            this.palettes[i][j] = applyColorKey(format, argb);
                        }
                        continue;
                    }
                    if (format == 21781) {
                        for (int j = 0; j < this.paletteSize; j++) {
                            short color = (short) ((data[bytesRead++] & 0xFF) | ((data[bytesRead++] & 0xFF) << 8));
                            int alpha;
                            if ((0x8000 & color) != 32768) {
                                this.hasAlpha = true;
                                alpha = 0;
                            } else {
                                alpha = -16777216;
                            }
                            int argb = (color & 0x1f) << 3 | (alpha | (color & 0x7c00) << 9 | (color & 0x3e0) << 6);
                            if (argb == 16253176) {
                                argb = 16711935;
                            }
                            this.palettes[i][j] = applyColorKey(format, argb);
                        }
                        continue;
                    }
                    if (format == 25861) {
                        for (int j = 0; j < this.paletteSize; j++) {
                            short color = (short) ((data[bytesRead++] & 0xFF) | ((data[bytesRead++] & 0xFF) << 8));
                            int alpha;
                            if ((0xffff & color) == 63519) {
                                this.hasAlpha = true;
                                alpha = 0;
                            } else {
                                alpha = -16777216;
                            }
                            int argb = (color & 0x1f) << 3 | (alpha | (0xf800 & color) << 8 | (color & 0x7e0) << 5);
                            if (argb == 16253176) {
                                argb = 16711935;
                            }
                            this.palettes[i][j] = applyColorKey(format, argb);
                        }
                        continue;
                    }
                }
            }

            this.encoding = (short) ((data[bytesRead++] & 0xFF) | ((data[bytesRead++] & 0xFF) << 8));

            if (this.encoding == -22976 || this.encoding == -23978) {
                this.hasAlpha = true;
                this.hasPartialAlpha = true;
            }

            if (this.encoding == 25840 || this.encoding == -22976) {
                int bits = this.paletteSize - 1;
                this.indexMask = 1;
                this.indexShift = 0;
                while (bits != 0) {
                    bits >>= 1;
                    this.indexMask <<= 1;
                    this.indexShift++;
                }
                this.indexMask--;
            }

            if (this.moduleCount > 0) {
                this.pixelOffsets = new int[this.moduleCount];
                int dataSize = 0;
                int scan = bytesRead;
                for (int i = 0; i < this.moduleCount; i++) {
                    int moduleSize;
                    if ((this.loadFlags & 0x80) != 0) {
                        moduleSize = (data[scan++] & 0xFF) + ((data[scan++] & 0xFF) << 8) + ((data[scan++] & 0xFF) << 16) + ((data[scan++] & 0xFF) << 24);
                    } else {
                        moduleSize = (short) ((data[scan++] & 0xFF) + ((data[scan++] & 0xFF) << 8));
                    }
                    this.pixelOffsets[i] = dataSize;
                    dataSize += moduleSize;
                    scan = moduleSize + scan;
                }
                this.pixelData = new byte[dataSize];
                for (int i = 0; i < this.moduleCount; i++) {
                    int moduleSize;
                    if ((this.loadFlags & 0x80) != 0) {
                        moduleSize = (data[bytesRead++] & 0xFF) + ((data[bytesRead++] & 0xFF) << 8) + ((data[bytesRead++] & 0xFF) << 16) + ((data[bytesRead++] & 0xFF) << 24);
                    } else {
                        moduleSize = (short) ((data[bytesRead++] & 0xFF) + ((data[bytesRead++] & 0xFF) << 8));
                    }
                    System.arraycopy(data, bytesRead, this.pixelData, this.pixelOffsets[i], moduleSize);
                    bytesRead = moduleSize + bytesRead;
                }
                return bytesRead;
            }
            return bytesRead;
        }
        return offset;
    }

    private int getModuleWidth(int moduleId) {
        return this.moduleWidths[moduleId] & 0xFF;
    }

    private int getModuleHeight(int moduleId) {
        return this.moduleHeights[moduleId] & 0xFF;
    }

    private int getCharAdvance(int frameId) {
        int start = this.frameModuleStart[frameId] + 0;
        return this.moduleX[start];
    }

    private int getCharTop(int index) {
        int start = this.frameModuleStart[0] + index;
        return this.moduleY[start];
    }

    private int findParamIndex(int moduleId) {
        if (this.paramIndex != null) {
            for (int i = 0; i < this.paramIndex.length; i += 2) {
                if (this.paramIndex[i] == moduleId) {
                    return this.paramIndex[i + 1];
                }
            }
        }
        return -1;
    }

    private int[] decodeModule(int moduleId) {
        boolean hasData = (this.pixelOffsets != null) && (this.pixelData != null);
        if (hasData) {
            byte[] pixelData = this.pixelData;
            int dataPos = this.pixelOffsets[moduleId];
            int w = getModuleWidth(moduleId);
            int h = getModuleHeight(moduleId);
            int pixelCount = w * h;

            if (tempInts == null) {
                tempInts = new int[22000];
            }
            boolean success;
            if (this.palettes == null) {
                success = false;
            } else {
                int[] curPal = this.palettes[this.frameIndex];
                if (curPal == null) {
                    success = false;
                } else {
                    if (this.encoding == 25840) {
                        for (int px = 0, read; px < pixelCount; ) {
                            read = pixelData[dataPos++] & 0xFF;
                            int color = curPal[this.indexMask & read];
                            int run = (read >> this.indexShift) + 1;
                            for (int k = 0; k < run; k++, px++) {
                                tempInts[px] = color;
                            }
                        }
                    } else if (this.encoding == 10225) {
                        for (int px = 0, read; px < pixelCount; ) {
                            read = pixelData[dataPos++] & 0xFF;
                            if (read > 127) {
                                int color = curPal[pixelData[dataPos++] & 0xFF];
                                read -= 128;
                                while (read-- > 0) {
                                    tempInts[px] = color;
                                    px++;
                                }
                                continue;
                            }
                            tempInts[px] = curPal[read];
                            px++;
                        }
                    } else if (this.encoding == 22258) {
                        for (int px = 0, read; px < pixelCount; ) {
                            read = pixelData[dataPos++] & 0xFF;
                            if (read > 127) {
                                for (read -= 128; read > 0; read--) {
                                    tempInts[px++] = curPal[pixelData[dataPos++] & 0xFF];
                                }
                            } else {
                                int color = curPal[pixelData[dataPos++] & 0xFF];
                                while (read-- > 0) {
                                    tempInts[px++] = color;
                                }
                            }
                        }
                    } else if (this.encoding == 5632) {
                        for (int px = 0, t3 = (pixelCount + ((pixelCount & 1) == 0 ? 0 : 2)) >> 1; --t3 >= 0; ) {
                            int read = pixelData[dataPos++];
                            tempInts[px++] = curPal[(read >> 4) & 0x0F];
                            tempInts[px++] = curPal[read & 0x0F];
                        }
                    } else if (this.encoding == 1024) {
                        for (int px = 0, t3 = (pixelCount + ((pixelCount & 3) == 0 ? 0 : 4)) >> 2; --t3 >= 0; ) {
                            int read = pixelData[dataPos++];
                            tempInts[px++] = curPal[(read >> 6) & 0x03];
                            tempInts[px++] = curPal[(read >> 4) & 0x03];
                            tempInts[px++] = curPal[(read >> 2) & 0x03];
                            tempInts[px++] = curPal[read & 0x03];
                        }
                    } else if (this.encoding == 512) {
                        for (int px = 0, t3 = (pixelCount + ((pixelCount & 7) == 0 ? 0 : 8)) >> 3; --t3 >= 0; ) {
                            int read = pixelData[dataPos++];
                            tempInts[px++] = curPal[(read >> 7) & 0x01];
                            tempInts[px++] = curPal[(read >> 6) & 0x01];
                            tempInts[px++] = curPal[(read >> 5) & 0x01];
                            tempInts[px++] = curPal[(read >> 4) & 0x01];
                            tempInts[px++] = curPal[(read >> 3) & 0x01];
                            tempInts[px++] = curPal[(read >> 2) & 0x01];
                            tempInts[px++] = curPal[(read >> 1) & 0x01];
                            tempInts[px++] = curPal[read & 0x01];
                        }
                    } else if (this.encoding == 22018) {
                        for (int px = 0; --pixelCount >= 0; ) {
                            tempInts[px++] = curPal[pixelData[dataPos++] & 0xFF];
                        }
                    } else if (this.encoding == -22976) {
                        for (int px = 0, read, color; px < pixelCount; ) {
                            read = pixelData[dataPos++] & 0xFF;
                            color = curPal[this.indexMask & read];
                            int run = (read >> this.indexShift) + 1;
                            for (int k = 0; k < run; k++, px++) {
                                tempInts[px] = color;
                            }
                        }
                        // alpha channel follows the colour data
                        for (int px = 0; px < pixelCount; ) {
                            int read = pixelData[dataPos++] & 0xFF;
                            if (read == 0xFE) {
                                int run = pixelData[dataPos++] & 0xFF;
                                int alpha = pixelData[dataPos++] & 0xFF;
                                for (int k = 0; k < run; k++, px++) {
                                    tempInts[px] = alpha << 24 | tempInts[px] & 0x00ffffff;
                                }
                            } else {
                                tempInts[px] = read << 24 | tempInts[px] & 0x00ffffff;
                                px++;
                            }
                        }
                    } else if (this.encoding == -23978) {
                        for (int px = 0, read; px < pixelCount; ) {
                            read = pixelData[dataPos++] & 0xFF;
                            if (read > 127) {
                                for (read -= 128; read > 0; read--) {
                                    tempInts[px++] = curPal[pixelData[dataPos++] & 0xFF];
                                }
                            } else {
                                int color = curPal[pixelData[dataPos++] & 0xFF];
                                while (read-- > 0) {
                                    tempInts[px++] = color;
                                }
                            }
                        }
                        // alpha channel follows the colour data
                        for (int px = 0; px < pixelCount; ) {
                            int read = pixelData[dataPos++] & 0xFF;
                            if (read == 0xFE) {
                                int run = pixelData[dataPos++] & 0xFF;
                                int alpha = pixelData[dataPos++] & 0xFF;
                                for (int k = 0; k < run; k++, px++) {
                                    tempInts[px] = alpha << 24 | tempInts[px] & 0x00ffffff;
                                }
                            } else {
                                tempInts[px] = read << 24 | tempInts[px] & 0x00ffffff;
                                px++;
                            }
                        }
                    }
                    success = true;
                }
            }
            if (success) {
                return tempInts;
            }
        }
        return null;
    }

    private int getSpaceWidth() {
        return this.scale >= 0 ? this.spaceWidth * this.scale >> 8 : this.spaceWidth;
    }

    private int mapChar(int unicode) {
        if (!this.usesSpriteFont) {
            int bucket = unicode % this.charMapBuckets;
            if (this.charMap[bucket][0] == unicode) { // template charmap
                unicode = this.charMap[bucket][1];
            } else {
                int i = 2;
                int length = this.charMap[bucket].length;
                while (i < length && this.charMap[bucket][i] != unicode) {
                    i += 2;
                }
                if (i >= length) {
                    unicode = 1;
                } else {
                    unicode = this.charMap[bucket][i + 1];
                }
            }
        }
        return unicode;
    }

    private final int getCharWidth(int charId) {
        if (this.usesSpriteFont) {
            if (this.scale >= 0) {
                return this.font.getAdvance((char) charId) * this.scale >> 8;
            }
            return this.font.getAdvance((char) charId);
        }
        if (this.scale >= 0) {
            return getCharAdvance(charId) * this.scale >> 8;
        }
        return getCharAdvance(charId);
    }

    public final int getAnimFrameCount(int animId) {
        return (this.loadFlags & 0x80000) == 0 ? (int) this.frameModuleIndices[animId] : this.frameModuleBytes[animId] & 0xFF;
    }

    public final int getAnimFrameTime(int animId, int index) {
        return this.frameDataBytes[this.frameDataStart[animId] + index] & 0xff;
    }

    public final String wrapText(String text, int maxWidth) {
        short prevIdx = 0;
        int len = text.length();
        if (lineBreaks == null) {
            lineBreaks = new short[300];
        }
        int textLen = text.length();
        short wrapLineCount = 1;
        short[] searchB;

        if (this.usesSpriteFont) {
            short lineWidth = 0;
            for (int curIdx = 0; curIdx < textLen; curIdx++) {
                char ch = text.charAt(curIdx);
                if (ch == '\n') {
                    lineBreaks[wrapLineCount++] = (short) curIdx;
                    lineBreaks[wrapLineCount++] = lineWidth;
                    lineWidth = 0;
                } else if (ch == '\\') {
                    curIdx++;
                    if (text.charAt(curIdx) == 'n') {
                        lineBreaks[wrapLineCount++] = (short) (curIdx + 1);
                        lineBreaks[wrapLineCount++] = lineWidth;
                        lineWidth = 0;
                    }
                } else {
                    lineWidth += getCharWidth(ch) + getCharSpacing();
                    if (lineWidth > maxWidth) {
                        lineBreaks[wrapLineCount++] = (short) curIdx;
                        lineBreaks[wrapLineCount++] = (short) (lineWidth - getCharWidth(ch) - getCharSpacing());
                        curIdx--;
                        lineWidth = 0;
                    }
                }
            }

            lineBreaks[wrapLineCount++] = (short) textLen;
            lineBreaks[wrapLineCount++] = lineWidth;
            lineBreaks[0] = (short) (wrapLineCount >> 1);
            searchB = lineBreaks;
        } else {
            boolean lastBold = this.bold;
            boolean isBold = this.bold;
            short minimumLineWidth = 0;
            short wrapLastSpacePos = 0;
            short wrapLineWidth = 0;
            boolean wrapSpaceSeen = false;
            for (int i = 0; i < textLen; i++) {
                char c = text.charAt(i);

                if ((c != ' ') && (!this.usesSpriteFont || c != '|')) {
                    if (c == '\\') {
                        i++;
                        if (text.charAt(i) == '^') {
                            if (isBold) {
                                isBold = false;
                            } else {
                                isBold = true;
                            }
                        }
                    } else if (c == '\n') {
                        lineBreaks[wrapLineCount++] = (short) i;
                        lineBreaks[wrapLineCount++] = minimumLineWidth;
                        minimumLineWidth = 0;
                        wrapLineWidth = 0;
                    } else {
                        int moduleId;
                        if (c < ' ') {
                            if (c == '\u0001') {
                                i++;
                                continue;
                            }
                            if (c != '\u0002') {
                                continue;
                            }
                            i++;
                            moduleId = text.charAt(i);
                        } else {
                            moduleId = mapChar(c);
                        }
                        int w;
                        if (this.usesSpriteFont) {
                            w = getCharWidth(text.charAt(i)) + getCharSpacing();
                        } else {
                            if (moduleId > getFrameCount()) {
                                moduleId = 0;
                            }
                            w = getCharWidth(moduleId) + getCharSpacing();
                        }
                        if (isBold) {
                            w++;
                        }
                        wrapLineWidth += w;
                        minimumLineWidth = (short) (w + minimumLineWidth);
                        if (minimumLineWidth > maxWidth && wrapSpaceSeen) {
                            for (int k = wrapLastSpacePos; k >= 0 && (text.charAt(k) == ' ' || this.usesSpriteFont && moduleId == 124); k--) {
                                if (text.charAt(k) == ' ') {
                                    minimumLineWidth -= getSpaceWidth();
                                }
                            }
                            lineBreaks[wrapLineCount++] = (short) (wrapLastSpacePos + 1);
                            lineBreaks[wrapLineCount++] = (short) (minimumLineWidth - wrapLineWidth);
                            wrapSpaceSeen = false;
                            minimumLineWidth = 0;
                            i = wrapLastSpacePos;
                            isBold = lastBold;
                        }
                    }
                } else {
                    if (c == ' ') {
                        minimumLineWidth = (short) (getSpaceWidth() + minimumLineWidth);
                    }
                    wrapLastSpacePos = (short) i;
                    if (minimumLineWidth > maxWidth) {
                        int k = wrapLastSpacePos;
                        while (k >= 0 && (text.charAt(k) == ' ' || (this.usesSpriteFont && text.charAt(k) == '|'))) {
                            if (text.charAt(k) == ' ') {
                                minimumLineWidth -= getSpaceWidth();
                            }
                            k--;
                        }

                        short scan = wrapLastSpacePos;
                        while ((scan < textLen) && (text.charAt(scan) == ' ' || (this.usesSpriteFont && text.charAt(scan) == '|'))) {
                            scan++;
                        }
                        wrapLastSpacePos = (short) (scan - 1);

                        lineBreaks[wrapLineCount++] = (short) (wrapLastSpacePos + 1);
                        lineBreaks[wrapLineCount++] = (short) (minimumLineWidth - 0);
                        lastBold = isBold;
                        minimumLineWidth = 0;
                        wrapSpaceSeen = false;
                        i = wrapLastSpacePos;
                        wrapLineWidth = 0;
                        continue;
                    }
                    wrapLineWidth = 0;
                    wrapSpaceSeen = true;
                    lastBold = isBold;
                }
            }

            lineBreaks[wrapLineCount++] = (short) textLen;
            lineBreaks[wrapLineCount++] = minimumLineWidth;
            lineBreaks[0] = (short) (wrapLineCount / 2);
            searchB = lineBreaks;
        }

        String buf = "";
        for (int curLine = 0; curLine < searchB[0]; curLine++) {
            if (prevIdx != 0 && (prevIdx >= len || text.charAt(prevIdx) != '\n')) {
                buf = buf + "\n";
            }

            buf = buf + text.substring(prevIdx, searchB[(curLine << 1) + 1]);
            prevIdx = searchB[(curLine << 1) + 1];
        }

        return buf;
    }

    public final void releaseCaches() {
        this.rawData = null;
        this.shortCache = null;
        this.palettes = null;
        this.pixelData = null;
        this.pixelOffsets = null;
        if (gcEnabled) {
            System.gc();
        }
    }

    public final void getModuleTransform(int animId, int frameId, int rectIndex, int[] outputBounds, int flags) {
        int offset = this.frameDataStart[animId] + frameId;
        int id;

        if ((this.loadFlags & 0x200000) != 0) {
            id = this.frameIdShorts[offset];
        } else {
            id = this.frameIdBytes[offset] & 0xff;
        }

        if ((this.loadFlags & 0x200000) == 0) {
            id |= (this.moduleFlags[offset] & 0xC0) << 2;
        }

        int orientationFlag = this.moduleFlags[offset] & 0x0F ^ flags;

        if (this.transformStart != null && outputBounds != null) {
            short startIdx = this.transformStart[id];
            int count = this.transformStart[id + 1] - startIdx;

            if (count > 0 && rectIndex < count) {
                int dataOffset = startIdx + rectIndex << 2;

                if ((this.loadFlags & 0x400) != 0) {
                    if (this.transformShorts != null) {
                        outputBounds[0] = this.transformShorts[dataOffset + 0];
                        outputBounds[1] = this.transformShorts[dataOffset + 1];
                        outputBounds[2] = this.transformShorts[dataOffset + 2] & 0xffff;
                        outputBounds[3] = this.transformShorts[dataOffset + 3] & 0xffff;
                    }
                } else if (this.transformBytes != null) {
                    outputBounds[0] = this.transformBytes[dataOffset + 0];
                    outputBounds[1] = this.transformBytes[dataOffset + 1];
                    outputBounds[2] = this.transformBytes[dataOffset + 2] & 0xff;
                    outputBounds[3] = this.transformBytes[dataOffset + 3] & 0xff;
                }

                if ((orientationFlag & 1) != 0) {
                    outputBounds[0] = -outputBounds[0] - outputBounds[2];
                }
                if ((orientationFlag & 2) != 0) {
                    outputBounds[1] = -outputBounds[1] - outputBounds[3];
                }
            } else {
                outputBounds[0] = 0;
                outputBounds[1] = 0;
                outputBounds[2] = 0;
                outputBounds[3] = 0;
            }
        }

        if ((flags & 1) != 0) {
            outputBounds[0] -= this.offsetXs[offset];
        } else {
            outputBounds[0] += this.offsetXs[offset];
        }

        if ((flags & 2) != 0) {
            outputBounds[1] -= this.offsetYs[offset];
        } else {
            outputBounds[1] = this.offsetYs[offset] + outputBounds[1];
        }
    }

    public final void loadFont(String atlasFileName) {
        this.usesSpriteFont = true;
        this.font = new BitmapFont(atlasFileName);
        if (this.usesSpriteFont) {
            this.spaceWidth = 6;
            this.font.spaceWidth = this.spaceWidth;
        } else {
            this.spaceWidth = getCharAdvance(this.mapChar(' '));
        }
        if (this.usesSpriteFont) {
            this.charHeight = this.font.getCellSize();
        } else {
            this.charHeight = -getCharTop(0) + getCharTop(1);
        }
        if (this.usesSpriteFont) {
            this.lineGap = this.charHeight >> 2;
        } else {
            this.lineGap = getCharTop(2) - getCharTop(1);
        }
        if (this.usesSpriteFont) {
            this.charSpacing = 1;
        } else {
            this.charSpacing = 0;
        }
        this.clipTop = 0;
        this.clipBottom = GameCore.getScreenHeight();
    }

    public final void paintFrame(Graphics g, int frameId, int x, int y, int flags) {
        this.paintFrameWithTransform(g, frameId, x, y, flags, 0, 0);
    }

    public final void paintFrameWithFlags(Graphics g, int animId, int frameId, int x, int y, int flags) {
        this.paintModule(g, animId, frameId, x, y, flags, null);
    }

    public final void paintFrameWithTransform(Graphics g, int frameId, int x, int y, int flags, int curOffset, int tfOffset) {
        int count;
        if ((this.loadFlags & 0x800) == 0) {
            count = this.frameModuleCounts[frameId];
        } else {
            count = this.frameModuleCountBytes[frameId] & 0xFF;
        }
        if (count > 0) {
            for (int i = 0; i < count; ++i) {
                int entry = this.frameModuleStart[frameId] + i;
                int moduleFlags = this.moduleFlagBytes[entry] & 0xFF;
                int moduleIndex;
                if ((this.loadFlags & 0x100000) != 0) {
                    moduleIndex = this.moduleIdShorts[entry];
                } else {
                    moduleIndex = this.moduleIdBytes[entry] & 0xFF;
                }
                if ((this.loadFlags & 0x100000) == 0) {
                    moduleIndex |= (moduleFlags & 0xC0) << 2;
                }
                int width;
                int height;
                if ((moduleFlags & 0x10) == 0) {
                    width = getModuleWidth(moduleIndex);
                    height = getModuleHeight(moduleIndex);
                } else {
                    width = 0;
                    height = 0;
                }
                short dx = this.moduleX[entry];
                int dy = this.moduleY[entry];
                // extents on screen, swapped when the module is rotated
                int sizeX;
                int sizeY;
                if ((moduleFlags & 4) != 0) {
                    sizeY = width;
                    sizeX = height;
                } else {
                    sizeY = height;
                    sizeX = width;
                }
                int baseX;
                if ((flags & 1) != 0) {
                    moduleFlags = moduleFlags & ~7 | flipHMap[moduleFlags & 7];
                    baseX = -dx - sizeX;
                } else {
                    baseX = dx;
                }
                if ((flags & 2) != 0) {
                    moduleFlags = moduleFlags & ~7 | flipVMap[moduleFlags & 7];
                    dy = -dy - sizeY;
                }
                if ((flags & 4) != 0) {
                    moduleFlags = moduleFlags & ~7 | turnMap[moduleFlags & 7];
                    int temp = -dy - sizeY;
                    dy = baseX;
                    baseX = temp;
                }
                if (GameCore.isEffectEnabled(11)) {
                    int percent = GameCore.getEffectParam(11);
                    baseX = baseX * percent / 100;
                    dy = dy * percent / 100;
                }
                int drawX = x + baseX;
                int drawY = y + dy;
                if ((moduleFlags & 0x10) != 0) {
                    this.paintFrameWithTransform(g, moduleIndex, drawX, drawY, moduleFlags & 0xf, curOffset, tfOffset);
                } else if (!GameCore.hasGraphics(g)
                        || drawX + sizeX >= g.getClipX() && drawX <= g.getClipX() + g.getWidth() && drawY + sizeY >= g.getClipY() && drawY <= g.getClipY() + g.getHeight()) {
                    drawModule(g, moduleIndex, drawX, drawY, moduleFlags & 0xf);
                }
            }
            return;
        }
    }

    final void paintModule(Graphics g, int animId, int frameId, int x, int y, int flags, AnimationPlayer player) {
        this.listener = player;
        int dataOffset = this.frameDataStart[animId] + frameId;
        int moduleId;
        if ((this.loadFlags & 0x200000) != 0) {
            moduleId = this.frameIdShorts[dataOffset];
        } else {
            moduleId = this.frameIdBytes[dataOffset] & 0xFF;
        }
        int fullId = (this.loadFlags & 0x200000) == 0 ? moduleId | (this.moduleFlags[dataOffset] & 0xC0) << 2 : moduleId;
        byte offsetX = this.offsetXs[dataOffset];
        byte offsetY = this.offsetYs[dataOffset];
        int mirror = this.moduleFlags[dataOffset] & 0x0F;
        int dx;
        if ((flags & 1) != 0) {
            mirror = mirror & ~7 | flipHMap[mirror & 7];
            dx = -offsetX;
        } else {
            dx = offsetX;
        }
        int dy;
        if ((flags & 2) != 0) {
            mirror = mirror & ~7 | flipVMap[mirror & 7];
            dy = -offsetY;
        } else {
            dy = offsetY;
        }
        int shiftX;
        int shiftY;
        if ((flags & 4) != 0) {
            mirror = mirror & ~7 | turnMap[mirror & 7];
            shiftX = -dy;
            shiftY = dx;
        } else {
            shiftX = dx;
            shiftY = dy;
        }
        this.paintFrameWithTransform(g, fullId, x + shiftX, y + shiftY, mirror, 0, 0);
        this.listener = null;
    }

    final void paintTilesetEffect(Graphics g, int moduleId, Image image, int mode, int x, int y, int width, int height, int param) {
        int[] pixels = getBuffer(null);
        GameCore.readPixels(image, pixels, width, x, y, width, height);
        int[] alphaPixels = this.intCaches[0][moduleId];
        GameCore.blitPixelsFx(g, GameCore.compositeRegion(g, alphaPixels, pixels, x, y, width, height, param, mode == 2, mode == 3, false), width, x, y, width, height, false, 0);
    }

    public final void drawText(Graphics g, String text, int x, int y, int anchor) {
        this.drawString(g, text, x, y, anchor, true);
    }

    public final void load(byte[] data) {
        try {
            // The check and the claim are one step, so two loads never pass it together.
            while (true) {
                synchronized (Sprite.class) {
                    if (!loading) {
                        loading = true;
                        break;
                    }
                }
                Thread.sleep(1L);
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        loading = true;

        try {
            if (data == null) {
                loading = false;
                return;
            }
            if (gcEnabled) {
                System.gc();
            }

            // load export flags (next int)
            this.loadFlags = (data[2] & 0xFF) + ((data[3] & 0xFF) << 8) + ((data[4] & 0xFF) << 16) + ((data[5] & 0xFF) << 24);

            int offset = 6;
            offset = readModules(offset, data);
            offset = readFrameModules(offset, data);
            offset = readFrames(offset, data);
            offset = readAnimFrames(offset, data);
            offset = readAnims(offset, data);

            if (this.moduleCount <= 0) {
                if (gcEnabled) {
                    System.gc();
                }
                loading = false;
                return;
            }

            // read pixel data
            readPixelData(offset, data);
            if (gcEnabled) {
                System.gc();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        loading = false;
    }

    public final void measureBounds(int[] result, int frameId, int x, int y, int flags) {
        boundsMinX = Integer.MAX_VALUE;
        boundsMinY = Integer.MAX_VALUE;
        boundsMaxX = Integer.MIN_VALUE;
        boundsMaxY = Integer.MIN_VALUE;
        boundsMode = 1;
        paintFrame((Graphics) null, frameId, x, y, flags);
        boundsMode = 0;
        result[0] = boundsMinX;
        result[1] = boundsMinY;
        result[2] = boundsMaxX;
        result[3] = boundsMaxY;
    }

    public final void measureBoundsWithFlags(int[] result, int animId, int frameId, int x, int y, int flags) {
        boundsMinX = Integer.MAX_VALUE;
        boundsMinY = Integer.MAX_VALUE;
        boundsMaxX = Integer.MIN_VALUE;
        boundsMaxY = Integer.MIN_VALUE;
        boundsMode = 1;
        paintFrameWithFlags((Graphics) null, animId, frameId, x, y, flags);
        boundsMode = 0;
        result[0] = boundsMinX;
        result[1] = boundsMinY;
        result[2] = boundsMaxX;
        result[3] = boundsMaxY;
    }

    public final int getFrameCount() {
        if ((this.loadFlags & 0x800) == 0) {
            return this.frameModuleCounts == null ? 0 : this.frameModuleCounts.length;
        }
        return this.frameModuleCountBytes == null ? 0 : this.frameModuleCountBytes.length;
    }

    public final int getFrameWidth(int frameId) {
        measureBounds(boundsOut, frameId, 0, 0, 0);
        return boundsOut[2] - boundsOut[0];
    }

    public final int getModuleFlags(int animId, int frameId) {
        int index = this.frameDataStart[animId] + frameId;
        int moduleId;
        if ((this.loadFlags & 0x200000) != 0) {
            moduleId = this.frameIdShorts[index];
        } else {
            moduleId = this.frameIdBytes[index] & 0xff;
        }
        return (this.loadFlags & 0x200000) == 0 ? (this.moduleFlags[index] & 0xC0) << 2 | moduleId : moduleId;
    }

    public final void prepareText(String text) {
        measureText(text);
    }

    public final void drawModule(Graphics g, int moduleId, int x, int y, int flags) {
        int width = getModuleWidth(moduleId);
        int height = getModuleHeight(moduleId);

        int sizeX;
        int sizeY;
        if ((flags & 4) != 0) {
            sizeY = width;
            sizeX = height;
        } else {
            sizeY = height;
            sizeX = width;
        }

        if (this.moduleTypes[moduleId] != 0 && g != null) {
            if (GameCore.isEffectEnabled(7)) {
                g.setColor(GameCore.redToGrey(this.moduleColors[moduleId]));
            } else {
                g.setColor(this.moduleColors[moduleId]);
            }
            if (GameCore.isEffectEnabled(11)) {
                int percent = GameCore.getEffectParam(11);
                sizeX = sizeX * percent / 100;
                sizeY = sizeY * percent / 100;
            }
            if (!GameCore.hasGraphics(g) || x + sizeX >= g.getClipX() && x <= g.getClipX() + g.getWidth() && y + sizeY >= g.getClipY() && y <= g.getClipY() + g.getHeight()) {
                switch (this.moduleTypes[moduleId]) {
                case 1:
                    sizeX--;
                    sizeY--;
                    if (GameCore.isEffectEnabled(10)) {
                        int alpha = GameCore.getEffectParam(10);
                        GameCore.drawBorderBox(g, x, y, sizeX, sizeY, this.moduleColors[moduleId] & 0xffffff | alpha << 24);
                        break;
                    }
                    GameCore.drawRect(x, y, sizeX, sizeY);
                    break;
                case 2:
                    if ((this.moduleColors[moduleId] & ~0xffffff) != -16777216 && (this.moduleColors[moduleId] & ~0xffffff) != 0) {
                        if (GameCore.isEffectEnabled(7)) {
                            GameCore.setFillColor(GameCore.redToGrey(this.moduleColors[moduleId]));
                            GameCore.blitClipped(g, x, y, sizeX, sizeY);
                            break;
                        }
                        GameCore.setFillColor(this.moduleColors[moduleId]);
                        GameCore.blitClipped(g, x, y, sizeX, sizeY);
                        break;
                    }
                    if (GameCore.isEffectEnabled(10)) {
                        GameCore.setFillColor(GameCore.getEffectParam(10) << 24 | this.moduleColors[moduleId] & 0xffffff);
                        GameCore.blitClipped(g, x, y, sizeX, sizeY);
                        break;
                    }
                    GameCore.fillRect(g, x, y, sizeX, sizeY);
                    break;
                case 3:
                case 4: {
                    int paramPos = findParamIndex(moduleId);
                    if (paramPos != -1) {
                        int startAngle = this.paramData[paramPos + 0];
                        short arcAngle = this.paramData[paramPos + 1];
                        // A horizontal mirror takes the angle to 180 minus it and reverses the
                        // sweep.
                        if ((flags & 1) != 0) {
                            startAngle = 180 - startAngle;
                            arcAngle = (short) -arcAngle;
                        }
                        int arc;
                        if ((flags & 2) != 0) {
                            arc = -arcAngle;
                            startAngle = -startAngle;
                        } else {
                            arc = arcAngle;
                        }
                        if ((flags & 4) != 0) {
                            startAngle -= 90;
                        }
                        if (this.moduleTypes[moduleId] == 3) {
                            g.drawArc(x, y, sizeX, sizeY, startAngle, arc);
                            break;
                        }
                        g.fillArc(x, y, sizeX, sizeY, startAngle, arc);
                    }
                    break;
                }
                case 6:
                case 7:
                    if (this.listener != null && this.listener.hasListener()) {
                        int color = this.moduleColors[moduleId];
                        int paramPos = findParamIndex(moduleId);
                        int[] shape = {color, this.paramData[paramPos + 0], this.paramData[paramPos + 1], this.paramData[paramPos + 2], this.paramData[paramPos + 3]};
                    }
                    break;
                default:
                    break;
                }
            }
        } else if (boundsMode == 1) {
            if (x < boundsMinX) {
                boundsMinX = x;
            }
            if (y < boundsMinY) {
                boundsMinY = y;
            }
            if (x + sizeX > boundsMaxX) {
                boundsMaxX = sizeX + x;
            }
            if (y + sizeY > boundsMaxY) {
                boundsMaxY = sizeY + y;
            }
        } else if (sizeX > 0 && sizeY > 0) {
            if (GameCore.hasGraphics(g)) {
                int clipX = GameCore.getClipX(g);
                int clipY = GameCore.getClipY(g);
                int clipW = GameCore.getClipWidth(g);
                int clipH = GameCore.getClipHeight(g);
                if (GameCore.isEffectEnabled(11)) {
                    int percent = GameCore.getEffectParam(11);
                    int scaledX = sizeX * percent / 100;
                    int scaledY = sizeY * percent / 100;
                    if (scaledX + x < clipX || scaledY + y < clipY || x >= clipX + clipW || y >= clipY + clipH) {
                        return;
                    }
                } else if (sizeX + x < clipX || sizeY + y < clipY || x >= clipX + clipW || y >= clipY + clipH) {
                    return;
                }
            }

            int[] pixels = null;
            Image img = null;
            if (this.bitmapCaches != null && this.bitmapCaches[this.frameIndex] != null) {
                img = this.bitmapCaches[this.frameIndex][moduleId];
            }
            if (this.intCaches != null && this.intCaches[this.frameIndex] != null) {
                pixels = this.intCaches[this.frameIndex][moduleId];
            }

            boolean alpha = this.hasAlpha;

            if ((this.renderFlags & 1) != 0) {
                if (pixels == null) {
                    pixels = decodeModule(moduleId);
                }
                if (GameCore.getActiveEffectBits() != 0) {
                    pixels = GameCore.applyEffects(g, pixels, x, y, width, height, flags, alpha, this.hasPartialAlpha);
                    if (pixels == null) {
                        return;
                    }
                    alpha = GameCore.blitHasAlpha;
                    width = GameCore.blitWidth;
                    height = GameCore.blitHeight;
                    flags = 0;
                }
                GameCore.blitPixelsFx(g, pixels, width, x, y, width, height, alpha, flags);
            } else if (img == null) {
                if (pixels == null) {
                    pixels = decodeModule(moduleId);
                }
                if (pixels != null) {
                    if (GameCore.getActiveEffectBits() != 0) {
                        pixels = GameCore.applyEffects(g, pixels, x, y, width, height, flags, alpha, this.hasPartialAlpha);
                        if (pixels == null) {
                            return;
                        }
                        alpha = GameCore.blitHasAlpha;
                        width = GameCore.blitWidth;
                        height = GameCore.blitHeight;
                        flags = 0;
                    }
                    GameCore.blitPixelsFx(g, pixels, width, x, y, width, height, alpha, flags);
                }
            } else if (GameCore.getActiveEffectBits() != 0) {
                int[] result = GameCore.applyEffectsFromBuffer(g, img, x, y, width, height, flags, alpha, this.hasPartialAlpha);
                if (result != null) {
                    boolean resultAlpha = GameCore.blitHasAlpha;
                    int resultWidth = GameCore.blitWidth;
                    GameCore.blitPixels(g, result, resultWidth, x, y, resultWidth, GameCore.blitHeight, resultAlpha);
                }
            } else {
                int imgWidth = img.width;
                int imgHeight = img.height;
                if (transformMap[flags & 7] == 0) {
                    g.drawImage(img, x, y, 0);
                } else {
                    g.drawRegion(img, imgWidth, imgHeight, transformMap[flags & 7], x, y);
                }
            }
        }
    }

    public final void drawMultiline(Graphics g, String text, int x, int y, int anchor) {
        int len = text.length();
        int lineCount = 2;
        for (int i = 0; i < len; i++) {
            if (text.charAt(i) == '\n') {
                lineCount++;
            }
        }

        int startIndexes[] = new int[lineCount];
        int curIdx = 0;
        startIndexes[0] = -1;
        for (int i = 0; i < len; i++) {
            if (text.charAt(i) == '\n') {
                curIdx++;
                startIndexes[curIdx] = i;
            }
        }
        curIdx++;

        startIndexes[curIdx] = len;
        int lineStep = getLineGap() + getLineHeight();

        if ((anchor & 32) != 0) {
            y -= (curIdx - 1) * lineStep;
        } else if ((anchor & 2) != 0) {
            y -= ((curIdx - 1) * lineStep) >> 1;
        }

        for (int i = 0; i < curIdx; i++) {
            lineStart = startIndexes[i] + 1;
            lineEnd = startIndexes[i + 1];
            this.drawString(g, text, x, y + (i * lineStep), anchor, false);
        }

        lineStart = -1;
        lineEnd = -1;
    }

    public final void setFrameOffsets(int[] frameOffsets) {
        if (this.usesSpriteFont) {
            this.frameOffsets = frameOffsets;
            this.paletteCount = this.frameOffsets.length >> 1;
        }
    }

    public final int getFrameHeight(int frameId) {
        measureBounds(boundsOut, frameId, 0, 0, 0);
        return boundsOut[3] - boundsOut[1];
    }

    public final void enableIntCache() {
        this.renderFlags |= 1;
    }

    final int getModuleId(int frameId) {
        int entry = this.frameModuleStart[frameId] + 0;
        int flagValue = this.moduleFlagBytes[entry] & 0xFF;
        int id;
        if ((this.loadFlags & 0x100000) != 0) {
            id = this.moduleIdShorts[entry];
        } else {
            id = this.moduleIdBytes[entry] & 0xFF;
        }
        return (this.loadFlags & 0x100000) == 0 ? id | (flagValue & 0xC0) << 2 : id;
    }

    public final void buildCaches() {
        if ((this.renderFlags & 1) != 0) {
            if (this.intCaches == null) {
                this.intCaches = new int[this.paletteCount][][];
            }
            if (this.intCaches[0] == null) {
                this.intCaches[0] = new int[this.moduleCount][];
            }
        } else {
            if (this.bitmapCaches == null) {
                this.bitmapCaches = new Image[this.paletteCount][];
            }
            if (this.bitmapCaches[0] == null) {
                this.bitmapCaches[0] = new Image[this.moduleCount];
            }
        }
        if (this.moduleCount != 0) {
            int last = this.moduleCount - 1;
            int tempFrameIndex = this.frameIndex;
            this.frameIndex = 0;
            if (gcEnabled) {
                System.gc();
            }
            for (int m = 0; m <= last; m++) {
                if (this.moduleTypes[m] == 0) {
                    int w = getModuleWidth(m);
                    int h = getModuleHeight(m);
                    if (w > 0 && h > 0) {
                        int[] pixels = decodeModule(m);
                        if (pixels != null) {
                            int size = w * h;
                            if ((this.renderFlags & 1) == 0) {
                                boolean alpha = false;
                                for (int p = 0; p < size; p++) {
                                    if ((pixels[p] & ~0xffffff) != -16777216) {
                                        alpha = true;
                                        break;
                                    }
                                }
                                this.bitmapCaches[0][m] = GameCore.createImage(pixels, w, h, alpha);
                                continue;
                            }
                            if (this.intCaches[0][m] == null || this.intCaches[0][m].length != size) {
                                this.intCaches[0][m] = new int[size];
                            }
                            System.arraycopy(pixels, 0, this.intCaches[0][m], 0, size);
                        }
                    }
                }
            }
            if (gcEnabled) {
                System.gc();
            }
            this.frameIndex = tempFrameIndex;
            if (gcEnabled) {
                System.gc();
            }
            return;
        }
    }

    public final void setLineGap(int value) {
        this.lineGap = value;
    }

    public final void setFrame(int newFrame) {
        if (newFrame < this.paletteCount && newFrame >= 0) {
            this.frameIndex = newFrame;
            if (this.usesSpriteFont && this.font != null && this.frameOffsets != null && newFrame * 2 + 1 < this.frameOffsets.length) {
                this.font.setSpacing(this.frameIndex);
                this.font.setPixelColor(this.frameOffsets[newFrame * 2]);
                this.font.setEdgeColor(this.frameOffsets[newFrame * 2 + 1]);
            }
        } else {
            this.frameIndex = 0;
        }
    }

    public final int getLineGap() {
        return this.scale >= 0 ? (this.lineGap * this.scale) >> 8 : this.lineGap;
    }

    public final int getCharHeight() {
        return this.scale >= 0 ? (this.charHeight * this.scale) >> 8 : this.charHeight;
    }

    public final int getCharSpacing() {
        return this.scale >= 0 ? (this.charSpacing * this.scale) >> 8 : this.charSpacing;
    }

    public final int getLineHeight() {
        return this.scale >= 0 ? (this.charHeight * this.scale) >> 8 : this.charHeight;
    }

    public final int getDigitWidth() {
        return this.usesSpriteFont ? this.font.getAdvance('0') : getCharAdvance(this.mapChar(48));
    }

    public final int getFrameIndex() {
        return this.frameIndex;
    }
}
