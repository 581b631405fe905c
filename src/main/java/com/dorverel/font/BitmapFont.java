/*
 * Loads a bitmap font resource and draws its glyphs pixel by pixel. load reads a 2-byte
 * little-endian character count, a cell-size byte and a bit-depth byte. For each character it then
 * reads a 2-byte little-endian code, an advance byte and that glyph's packed bits; the glyph bits
 * are concatenated into bitmapData, and charOffsets marks where each glyph starts. drawChar finds
 * a character through charString, unpacks 1 or 2 bits per pixel into ARGB values using the colors
 * set by the setters, and hands them to GameCore.blitPixels. A font that failed to load draws
 * nothing.
 */
package com.dorverel.font;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

/**
 * Bitmap font loader and renderer.
 */
public final class BitmapFont {
    private static int instanceCount = 0;
    private int instanceId;

    public int spaceWidth;

    private int pixelColor;
    private int edgeColor;
    private int tintColor = 0xff000000;
    private boolean edgeEnabled;
    private boolean loaded = false;

    private int charCount;
    private byte[] advances;
    private byte[] bitmapData;
    private char[] chars;
    private String charString;
    private int[] charOffsets;
    private int cellSize;
    private int bitDepth;
    private int shiftBits;
    private int mask;
    private int valueMask;
    private int depthShift;
    private int spacing;

    private int[] pixelBuffer;
    private static int counterV = 0;
    private static int counterX = 0;

    public BitmapFont() {
        instanceId = ++instanceCount;
    }

    public BitmapFont(String path) {
        instanceId = ++instanceCount;
        load(path);
    }

    private boolean load(String resourcePath) {
        pixelColor = 0xff000000;
        edgeColor = 0xff000000;
        edgeEnabled = true;
        // bitDepth and spaceWidth are defaults here; bitDepth is overwritten by the byte read from
        // the file.
        bitDepth = 1;
        spaceWidth = 6;

        String path;
        // Resource paths are made absolute. For example, "font.bin" becomes "/font.bin".
        if (resourcePath.charAt(0) != '/') {
            path = "/" + resourcePath;
        } else {
            path = resourcePath;
        }
        InputStream in = null;
        try {
            in = GameCore.openResource(path);
            if (in == null) {
                return false;
            }

            int low = in.read();
            if (low == -1) {
                return false;
            }
            int high = in.read();
            if (high == -1) {
                return false;
            }
            // Little-endian count: low 0x2C with high 0x01 gives 300 characters.
            charCount = (high << 8) | low;
            chars = new char[charCount];
            advances = new byte[charCount];

            cellSize = in.read();
            if (cellSize == -1) {
                return false;
            }
            // Sized for glyphs up to twice as wide as they are tall, since drawChar fills advance
            // * cellSize entries.
            pixelBuffer = new int[cellSize * cellSize * 2];
            bitDepth = in.read();
            // Depth 1 packs 8 pixels per byte (shiftBits 3, mask 7). Any other depth packs 4
            // two-bit pixels per byte (shiftBits 2, mask 3, shifted left by 1).
            shiftBits = 4 - bitDepth;
            if (bitDepth == 1) {
                mask = 7;
                valueMask = 1;
                depthShift = 0;
            } else {
                mask = 3;
                valueMask = 3;
                depthShift = 1;
            }

            charOffsets = new int[charCount + 1];
            charOffsets[0] = 0;

            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] charEntry = new byte[2];
            // Holds one glyph's packed bytes at a time before they are appended to the buffer.
            byte[] glyphData = new byte[1000];
            int bytesRead = 0;
            int i = 0;
            while (i < charCount) {
                int totalRead = 0;
                // Repeats until both bytes of the character code have arrived.
                do {
                    bytesRead += in.read(charEntry, bytesRead, 2 - bytesRead);
                    totalRead += bytesRead;
                } while (2 - bytesRead > 0);

                if (totalRead == -1) {
                    return false;
                }

                chars[i] = (char) (charEntry[0] & 0xff | (charEntry[1] & 0xff) << 8);

                int advanceValue = in.read();
                if (advanceValue == -1) {
                    return false;
                }
                advances[i] = (byte) advanceValue;

                // Pixel count divided by pixels per byte, plus one. For example, advance 6 in a
                // 12-pixel cell at depth 1 gives 72 >> 3 = 9, so 10 bytes.
                int glyphDataSize = (advances[i] * cellSize >> shiftBits) + 1;

                int glyphBytesRead = 0;
                while (glyphDataSize - glyphBytesRead > 0) {
                    glyphBytesRead += in.read(glyphData, glyphBytesRead, glyphDataSize - glyphBytesRead);
                }

                charOffsets[i + 1] = charOffsets[i] + glyphDataSize;
                buffer.write(glyphData, 0, glyphDataSize);

                if (advanceValue == -1) {
                    return false;
                }

                i++;
                bytesRead = 0;
            }

            in.close();
            bitmapData = buffer.toByteArray();
            buffer.close();
            // indexOf on this string maps a character to its glyph index; the first occurrence
            // wins for duplicate codes.
            charString = new String(chars);
            loaded = true;
            return true;
        } catch (Exception e) {
            return false;
        } finally {
            // A short or unreadable file returns early; its stream is closed all the same.
            try {
                if (in != null) {
                    in.close();
                }
            } catch (Exception e) {
            }
        }
    }

    private int indexOfChar(char c) {
        return charString.indexOf(c);
    }

    public final int getCellSize() {
        return cellSize;
    }

    /**
     * Get advance for character
     */
    public final int getAdvance(char c) {
        // Space uses the adjustable spaceWidth, and '|' takes no width.
        if (c == 32) {
            return spaceWidth;
        }
        if (c == '|') {
            return 0;
        }
        // A font that failed to load has no glyphs, as in drawChar.
        if (!loaded) {
            return 0;
        }
        int index = indexOfChar(c);
        if (index == -1) {
            return 0;
        }
        return advances[index];
    }

    /**
     * Draw char on graphics
     */
    public final int drawChar(Graphics g, char c, int x, int y) {
        byte advance = 0;
        if (c == 32) {
            return spaceWidth;
        }
        if (c == '|') {
            return 0;
        }
        if (!loaded) {
            return 0;
        }

        int index = indexOfChar(c);
        if (index == -1) {
            return 0;
        }
        advance = advances[index];

        // A glyph that lies wholly outside the clip rectangle is skipped, but its width is still
        // returned so callers keep advancing.
        if (GameCore.hasGraphics(g) && (x + advance <= g.getClipX() || x > g.getClipX() + g.getWidth() || y + cellSize <= g.getClipY() || y > g.getClipY() + g.getHeight())) {
            return advance;
        }

        int[] buffer = pixelBuffer;
        int totalSize = cellSize;
        totalSize *= advances[index];
        if (buffer == null) {
            buffer = new int[totalSize];
        }
        // Walks pixels from last to first. Index i is row * advance + column, matching the scan
        // width passed to blitPixels.
        do {
            int i = --totalSize;
            if (totalSize < 0) {
                break;
            }

            int byteOffset = i >> shiftBits;
            // At depth 2, pixel 5 reads byte 5 >> 2 = 1 at bit offset (5 & 3) << 1 = 2.
            int bitOffset = (mask & i) << depthShift;
            // 0 selects the main color, a positive value the edge color
            int pixelValue = (bitmapData[byteOffset + charOffsets[index]] >> bitOffset & 0xff & valueMask) - 1;

            // A stored value of 1 draws the main color. At depth 2, values 2 and 3 draw the edge
            // color when edges are enabled, and 0 stays transparent.
            if (pixelValue == 0) {
                buffer[i] = 0xf000000 | pixelColor;
            } else if (edgeEnabled && pixelValue > 0) {
                buffer[i] = 0xf000000 | edgeColor;
            } else {
                buffer[i] = 0;
            }

            if (buffer[i] != 0) {
                // When tintColor's top byte is not 0xff, the pixel keeps its low 24 bits and is
                // ORed with tintColor.
                if ((tintColor & 0xff000000) != 0xff000000) {
                    buffer[i] &= 0xffffff;
                    buffer[i] |= tintColor;
                }
            }
        } while (true);

        GameCore.blitPixels(g, pixelBuffer, advance, x, y, advance, cellSize, true);
        return advance;
    }

    public final void setPixelColor(int color) {
        // The color is always stored with a full 0xff top byte.
        pixelColor = 0xff000000 | color;
    }

    public final void setEdgeColor(int color) {
        // Passing -1 turns edge pixels transparent instead of setting a color.
        if (color == -1) {
            edgeEnabled = false;
        } else {
            edgeEnabled = true;
            edgeColor = 0xff000000 | color;
        }
    }

    public final void setSpacing(int spacing) {
        this.spacing = spacing;
    }
}
