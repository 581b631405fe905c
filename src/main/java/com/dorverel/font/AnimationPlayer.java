/*
 * Plays sprite animations per instance and renders tile-map layers through static shared state. An
 * instance follows one animation of its Sprite: update advances the frame from accumulated
 * milliseconds and the loop count, and draw paints the current frame with optional effects. On the
 * static side initTileset has to run first, because it sizes every per-layer array and sets the
 * view and tile geometry. After that, loadLayer fills a layer's grid and buffer, setCamera moves
 * the layer, and drawAll repaints only newly exposed tile rows and columns into a circular buffer
 * before copying the visible window to the screen. Layers other than 0 reuse layer 0's buffer.
 */
package com.dorverel.font;

import java.lang.reflect.Array;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class AnimationPlayer implements Runnable
{
	public int posX;															//	pixel x position in game world
	public int posY;															//	pixel y position in game world

	public int transform;														//	transformation to apply before drawing
	public Sprite tileset;														//	image data used by the animation
	public int elapsed;															//	animation elapsed time since last frame tick
	/**
	 * -1 means no animation; getFrameCount, getFrameDuration, isFinished and draw all test for a
	 * negative value first.
	 */
	private int animation;														//	index of current animation
	private int frame;															//	current animation frame index
	/**
	 * A negative value loops forever, because update only decrements positive values; 0 means the
	 * current pass is the last.
	 */
	private int loopsLeft;														//	loops left to play for current animation
	private boolean finished;													//	true if current animation is fully played for all iterations
	private TileListener listener;
	/**
	 * When not -1, draw enables effect 11 with this as its first parameter instead of effect 10.
	 */
	private int layerAnimation;
	/**
	 * Passed to whichever effect draw enables; -1 leaves it unset.
	 */
	private int effectAnimation;

	public AnimationPlayer()
	{
		reset();
	}

	public AnimationPlayer( Sprite tileset, int x, int y)
	{
		reset();
		posX = x;
		posY = y;
		// Clears any animation: with finished true from reset, startAnimation(-1, -1) takes effect
		// and leaves animation at -1.
		setTileset( tileset);
	}

	/**
	 * Stores the camera pixel position of an active layer, meaning slots 0 and 1 are both 1;
	 * out-of-range or inactive layers are ignored. Y is stored through adjustCoord, so with flag 8
	 * the stored value is mirrored.
	 */
	public static final void setCamera(int nLayer, int x, int y)
	{
		if (AnimationPlayer.initialized)
		{
			if ((nLayer < 0) || (nLayer >= AnimationPlayer.layerCount))
			{
			}
			else if ((AnimationPlayer.layerState[nLayer][0] != 1) || (AnimationPlayer.layerState[nLayer][1] != 1))
			{
			}
			else
			{
				AnimationPlayer.layerState[nLayer][12] = x;
				AnimationPlayer.layerState[nLayer][13] = AnimationPlayer.adjustCoord(nLayer, y);
				// Flag 16 clamps X to 0 through pixel width minus view width; e.g. a 1600-pixel
				// layer with the 480 view and x 1200 gives 1120. The negative test comes first, so
				// a layer narrower than the view ends with a negative camera.
				if (AnimationPlayer.hasLayerFlag(nLayer, 16))
				{
					if (AnimationPlayer.layerState[nLayer][12] < 0)                                       //NOPMD
					{
						AnimationPlayer.layerState[nLayer][12] = 0;
					}
					else if (AnimationPlayer.layerState[nLayer][12] + AnimationPlayer.settings[0] > AnimationPlayer.layerState[nLayer][4])
					{
						AnimationPlayer.layerState[nLayer][12] = AnimationPlayer.layerState[nLayer][4] - AnimationPlayer.settings[0];
					}
				}
				// Flag 32 clamps Y the same way, against pixel height and view height.
				if (AnimationPlayer.hasLayerFlag(nLayer, 32))
				{
					if (AnimationPlayer.layerState[nLayer][13] < 0)                                       //NOPMD
					{
						AnimationPlayer.layerState[nLayer][13] = 0;
					}
					else if (AnimationPlayer.layerState[nLayer][13] + AnimationPlayer.settings[1] > AnimationPlayer.layerState[nLayer][5])
					{
						AnimationPlayer.layerState[nLayer][13] = AnimationPlayer.layerState[nLayer][5] - AnimationPlayer.settings[1];
					}
				}
			}
		}
	}

	/**
	 * Replaces a layer's 15-slot state, so every flag and the camera become 0, and its grid and
	 * attribute pair; does nothing before initTileset. With bWithCircularBuffer the buffer and
	 * graphics rows become fresh one-element arrays, dropping any previous buffer.
	 */
	private static void allocLayer(int nLayer, boolean bWithCircularBuffer)
	{
		if (AnimationPlayer.initialized)
		{
			AnimationPlayer.layerState[nLayer] = new int[15];
			if (bWithCircularBuffer)
			{
				AnimationPlayer.buffers[nLayer] = new Image[1];
				AnimationPlayer.images[nLayer] = new Graphics[1];
			}
			AnimationPlayer.layerData[nLayer] = new byte[2][];
			AnimationPlayer.tilesets[nLayer] = null;
		}
	}

	/**
	 * Loads a layer: datas holds the tile column and row counts, read with GameCore.readShortLE at
	 * offsets 0 and 2. grid holds one byte per tile in row-major order, and blockAttributes one
	 * attribute byte per tile or null. The layer ends active, with the camera at 0,0 and flags 16
	 * and 32 set.
	 */
	public static void loadLayer( int nLayer, byte[] datas, byte[] grid, byte[] blockAttributes, Sprite cTileSet)
	{
		if (AnimationPlayer.initialized)
		{
			// Passing false keeps the buffer arrays, so a buffer of the right size survives a
			// reload.
			AnimationPlayer.allocLayer(nLayer, false);
			AnimationPlayer.layerData[nLayer][0] = grid;
			AnimationPlayer.layerData[nLayer][1] = blockAttributes;
			AnimationPlayer.layerState[nLayer][2] = GameCore.readShortLE(datas, 0);
			AnimationPlayer.layerState[nLayer][3] = GameCore.readShortLE(datas, 2);
			// Pixel size is tile count times tile size, e.g. 100 tiles of 16 pixels give 1600.
			AnimationPlayer.layerState[nLayer][4] = AnimationPlayer.layerState[nLayer][2] * AnimationPlayer.settings[2];
			AnimationPlayer.layerState[nLayer][5] = AnimationPlayer.layerState[nLayer][3] * AnimationPlayer.settings[5];
			AnimationPlayer.tilesets[nLayer] = cTileSet;
			try
			{
				// Buffer width is the view width rounded down to whole tiles plus one tile: (480 &
				// ~15) + 16 = 496.
				AnimationPlayer.layerState[nLayer][6] = (AnimationPlayer.settings[0] & ~AnimationPlayer.settings[4]) + 1 * AnimationPlayer.settings[2];
				AnimationPlayer.layerState[nLayer][7] = (AnimationPlayer.settings[1] & ~AnimationPlayer.settings[7]) + 1 * AnimationPlayer.settings[5];
				// Ensures at least one full tile of slack beyond the view; e.g. a 470 view gives
				// 464 + 16 = 480, only 10 spare, so it grows to 496.
				if (AnimationPlayer.layerState[nLayer][6] - AnimationPlayer.settings[0] < AnimationPlayer.settings[2])
				{
					AnimationPlayer.layerState[nLayer][6] = AnimationPlayer.layerState[nLayer][6] + AnimationPlayer.settings[2];
				}
				if (AnimationPlayer.layerState[nLayer][7] - AnimationPlayer.settings[1] < AnimationPlayer.settings[5])
				{
					AnimationPlayer.layerState[nLayer][7] = AnimationPlayer.layerState[nLayer][7] + AnimationPlayer.settings[5];
				}
				// Only layer 0 creates a buffer; every other layer copies layer 0's buffer and
				// graphics as they are at this moment, so layer 0 must be loaded first for them to
				// get one.
				if (nLayer == 0)
				{
					// Reallocates only when there is no buffer yet or its size no longer matches.
					if ((AnimationPlayer.buffers[nLayer][0] == null) || ((AnimationPlayer.buffers[nLayer][0].width != AnimationPlayer.layerState[nLayer][6]) || (AnimationPlayer.buffers[nLayer][0].height != AnimationPlayer.layerState[nLayer][7])))
					{
						Exception e = null;
						// Retries until createEmpty succeeds, collecting garbage and sleeping 10
						// ms before each retry.
						do
						{
							try
							{
								if (e != null)
								{
									GameCore.collectGarbage();
									Thread.sleep(10L);
								}
								AnimationPlayer.buffers[nLayer][0] = Image.createEmpty(AnimationPlayer.layerState[nLayer][6], AnimationPlayer.layerState[nLayer][7]);
							}
							catch (Exception ex)
							{
								e = ex;
							}
						}
						while (e != null);
						AnimationPlayer.images[nLayer][0] = AnimationPlayer.buffers[nLayer][0].getGraphics();
					}
				}
				else
				{
					AnimationPlayer.buffers[nLayer][0] = AnimationPlayer.buffers[0][0];
					AnimationPlayer.images[nLayer][0] = AnimationPlayer.images[0][0];
				}
				// Flag 4 marks the layer as buffered; it is set only if nothing above threw,
				// otherwise the fresh flags stay 0 and drawLayer paints tiles directly.
				AnimationPlayer.setLayerFlag(nLayer, 4, true);
			}
			catch (Exception e)
			{
			}
			// Slots 8 to 11 hold the last drawn tile range (first X, first Y, last X, last Y); -1
			// makes the first draw treat every row as new and fill the whole buffer.
			AnimationPlayer.layerState[nLayer][8] = -1;
			AnimationPlayer.layerState[nLayer][9] = -1;
			AnimationPlayer.layerState[nLayer][10] = -1;
			AnimationPlayer.layerState[nLayer][11] = -1;
			// Slots 0 and 1 both 1 mark the layer active for every other method.
			AnimationPlayer.layerState[nLayer][0] = 1;
			AnimationPlayer.layerState[nLayer][1] = 1;
			AnimationPlayer.layerState[nLayer][12] = 0;
			AnimationPlayer.layerState[nLayer][13] = 0;
			// Flags 1 and 2 repeat the map on X and Y, 8 mirrors Y coordinates, and 16 and 32
			// clamp the camera and turn off map-edge trimming in drawTiles.
			AnimationPlayer.setLayerFlag(nLayer, 1, false);
			AnimationPlayer.setLayerFlag(nLayer, 16, true);
			AnimationPlayer.setLayerFlag(nLayer, 2, false);
			AnimationPlayer.setLayerFlag(nLayer, 32, true);
			AnimationPlayer.setLayerFlag(nLayer, 8, false);
		}
	}

	/**
	 * offset is passed as the layer index with the screen origin at 0,0; -1 draws every layer
	 * except skipLayer.
	 */
	public static final void drawAll( Graphics g, int offset)
	{
		AnimationPlayer.drawLayer(g, 0, 0, offset);
	}

	/**
	 * Buffered layers (flag 4) first add to the circular buffer the tile rows and columns that
	 * entered the view since the last call, then copy the visible window from it. Unbuffered
	 * layers draw the visible tiles straight to g. With g null only the buffer is updated.
	 */
	private static void drawLayer( Graphics g, int x, int y, int nLayer)
	{
		if (AnimationPlayer.initialized)
		{
			int nViewWidth = AnimationPlayer.settings[0];
			int nViewHeight = AnimationPlayer.settings[1];
			if (nLayer == -1)
			{
				for (int i = 0; i < AnimationPlayer.layerCount; i++)
				{
					if (i == AnimationPlayer.skipLayer)
					{
						continue;
					}
					AnimationPlayer.drawLayer(g, x, y, i);
				}
			}
			else
			{
				int[] l = AnimationPlayer.layerState[nLayer];
				if ((l[0] == 1) && (l[1] == 1))
				{
					GameCore.beginProfileEvent("Tileset_Draw");
					int nCamX = l[12];
					int nCamY = l[13];
					if (AnimationPlayer.hasLayerFlag(nLayer, 4))
					{
						int nClipX = 0;
						int nClipY = 0;
						int nClipWidth = 0;
						int nClipHeight = 0;
						if (GameCore.hasGraphics( g))
						{
							nClipX = GameCore.getClipX( g);
							nClipY = GameCore.getClipY( g);
							nClipWidth = GameCore.getClipWidth( g);
							nClipHeight = GameCore.getClipHeight( g);
						}
						// Inclusive visible tile range; e.g. camera x 40 gives columns 40 >> 4 = 2
						// to (480 + 40) >> 4 = 32, since addition binds tighter than the shift.
						int nFirstTileX = nCamX >> AnimationPlayer.settings[3];
						int nFirstTileY = nCamY >> AnimationPlayer.settings[6];
						int nLastTileX = AnimationPlayer.settings[0] + nCamX >> AnimationPlayer.settings[3];
						int nLastTileY = AnimationPlayer.settings[1] + nCamY >> AnimationPlayer.settings[6];
						int nCompleteYStart = 0;
						int nCompleteYEnd = 0;
						// Rows to redraw in full. Scrolling down gives the rows after the old last
						// row; scrolling up gives the rows before the old first row; if the ranges
						// no longer overlap, every row is redrawn. E.g. old rows 2..22 and new
						// 3..23 give 23..23.
						if ((l[9] != nFirstTileY) || (l[11] != nLastTileY))
						{
							if ((l[9] < nFirstTileY) || (l[11] < nLastTileY))
							{
								if (l[11] < nFirstTileY)
								{
									nCompleteYStart = nFirstTileY;
									nCompleteYEnd = nLastTileY;
								}
								else
								{
									nCompleteYStart = l[11] + 1;
									nCompleteYEnd = nLastTileY;
								}
							}
							else
							{
								if (l[9] > nLastTileY)
								{
									nCompleteYEnd = nLastTileY;
									nCompleteYStart = nFirstTileY;
								}
								else
								{
									nCompleteYEnd = l[9] - 1;
									nCompleteYStart = nFirstTileY;
								}
							}
						}
						else
						{
							nCompleteYEnd = 0;
							nCompleteYStart = 0;
						}
						// Newly visible columns are found the same way, but drawn only over the
						// rows the full-row pass below does not repaint, so no tile is painted
						// twice.
						if ((l[8] != nFirstTileX) || (l[10] != nLastTileX))
						{
							int nCompleteXEnd = 0;
							int nCompleteXStart = 0;
							if ((l[8] < nFirstTileX) || (l[10] < nLastTileX))
							{
								if (l[10] < nFirstTileX)
								{
									nCompleteXEnd = nLastTileX;
									nCompleteXStart = nFirstTileX;
								}
								else
								{
									nCompleteXEnd = nLastTileX;
									nCompleteXStart = l[10] + 1;
								}
							}
							else
							{
								if (l[8] > nLastTileX)
								{
									nCompleteXEnd = nLastTileX;
									nCompleteXStart = nFirstTileX;
								}
								else
								{
									nCompleteXEnd = l[8] - 1;
									nCompleteXStart = nFirstTileX;
								}
							}
							// drawTiles counts are inclusive (count + 1 tiles), so last - first
							// spans the range; subtracting the full-row count leaves the rest. On
							// the first draw this becomes -1 and the column pass is skipped,
							// because the row pass fills everything.
							int nNewTileHeight = nLastTileY - nFirstTileY;
							int nStartY;
							if ((l[9] != nFirstTileY) || (l[11] != nLastTileY))
							{
								if ((l[9] < nFirstTileY) || (l[11] < nLastTileY))
								{
									nStartY = nFirstTileY;
									nNewTileHeight -= (nCompleteYEnd - nCompleteYStart) + 1;
								}
								else
								{
									// When scrolling up the repainted rows are at the top, so the
									// column pass starts below them.
									nStartY = (nFirstTileY + ((nCompleteYEnd - nCompleteYStart) + 1));
									nNewTileHeight -= (nCompleteYEnd - nCompleteYStart) + 1;
								}
							}
							else
							{
								nStartY = nFirstTileY;
							}
							if (nNewTileHeight >= 0)
							{
								AnimationPlayer.drawTiles(AnimationPlayer.images[nLayer][0], nLayer, nCompleteXStart, nStartY, nCompleteXEnd - nCompleteXStart, nNewTileHeight, 0, 0);
							}
							// X bookkeeping is updated here but Y only after the row pass, because
							// the column pass above still needs the old Y range.
							l[8] = nFirstTileX;
							l[10] = nLastTileX;
						}
						if ((l[9] != nFirstTileY) || (l[11] != nLastTileY))
						{
							// Repaints the full rows across every visible column.
							AnimationPlayer.drawTiles(AnimationPlayer.images[nLayer][0], nLayer, nFirstTileX, nCompleteYStart, nLastTileX - nFirstTileX, nCompleteYEnd - nCompleteYStart, 0, 0);
							l[9] = nFirstTileY;
							l[11] = nLastTileY;
						}

						if (g != null)
						{
							int nNewCamX = 0;
							boolean bDrawPixelWithRest = false;
							// Mask 17 tests bits 1 and 16 together, and loadLayer sets 16, so such
							// layers keep the raw camera and only lift it into non-negative range
							// by whole buffer widths.
							if (AnimationPlayer.hasLayerFlag(nLayer, 17))
							{                    //WRAP
								nNewCamX = nCamX;
								while (nNewCamX < 0)
								{
									nNewCamX += l[6];
								}
							}
							else if (nCamX < 0)
							{
								// Otherwise a camera left of the map is pinned to 0 and the screen
								// origin shifts right by the same amount, marking that the image
								// only partly covers the screen.
								bDrawPixelWithRest = true;
								x -= nCamX;
								nNewCamX = 0;
							}
							else if (nCamX > l[4] - nViewWidth)
							{
								bDrawPixelWithRest = true;
								x -= nCamX - (l[4] - nViewWidth);
								nNewCamX = l[4] - nViewWidth;
							}
							else
							{
								nNewCamX = nCamX;
							}
							// Mask 34 tests bits 2 and 32 for Y in the same way.
							if (AnimationPlayer.hasLayerFlag(nLayer, 34))
							{                    //WRAP
								while (nCamY < 0)
								{
									nCamY += l[7];
								}
							}
							else if (nCamY < 0)
							{
								bDrawPixelWithRest = true;
								y -= nCamY;
								nCamY = 0;
							}
							else if (nCamY > l[5] - nViewHeight)
							{
								bDrawPixelWithRest = true;
								y -= nCamY - (l[5] - nViewHeight);
								nCamY = l[5] - nViewHeight;
							}
							// View position inside the circular buffer; e.g. buffer width 496 and
							// camera x 40 give start 40 and end 520 % 496 = 24, so the view wraps.
							int nStartX = nNewCamX % l[6];
							int nStartY = nCamY % l[7];
							int nEndX = (nNewCamX + nViewWidth) % l[6];
							int nEndY = (nCamY + nViewHeight) % l[7];
							// Each drawBlock narrows the clip, so the saved clip is restored
							// before every block and at the end.
							GameCore.setClip( g, nClipX, nClipY, nClipWidth, nClipHeight);
							// No wrap on either axis: one block copies the whole view.
							if (nEndX > nStartX)
							{
								if (nEndY > nStartY)
								{
									AnimationPlayer.drawBlock(g, nLayer, nStartX, nStartY, nViewWidth, nViewHeight, x + 0, y + 0, bDrawPixelWithRest);
								}
								else
								{
									AnimationPlayer.drawBlock(g, nLayer, nStartX, nStartY, nViewWidth, nViewHeight - nEndY, x + 0, y + 0, bDrawPixelWithRest);
									GameCore.setClip( g, nClipX, nClipY, nClipWidth, nClipHeight);
									AnimationPlayer.drawBlock(g, nLayer, nStartX, 0, nViewWidth, nEndY, x + 0, nViewHeight - nEndY + y, bDrawPixelWithRest);
								}
							}
							else if (nEndY > nStartY)
							{
								// Wrap on X: the left part comes from buffer x 40 with width 480 -
								// 24 = 456, and the last 24 pixels come from buffer x 0 at screen
								// x + 456.
								AnimationPlayer.drawBlock(g, nLayer, nStartX, nStartY, nViewWidth - nEndX, nViewHeight, x + 0, y + 0, bDrawPixelWithRest);
								GameCore.setClip( g, nClipX, nClipY, nClipWidth, nClipHeight);
								AnimationPlayer.drawBlock(g, nLayer, 0, nStartY, nEndX, nViewHeight, nViewWidth - nEndX + x, y + 0, bDrawPixelWithRest);
							}
							else
							{
								// Wrap on both axes: four blocks, one per quadrant of the buffer.
								AnimationPlayer.drawBlock(g, nLayer, nStartX, nStartY, nViewWidth - nEndX, nViewHeight - nEndY, x + 0, y + 0, bDrawPixelWithRest);
								GameCore.setClip( g, nClipX, nClipY, nClipWidth, nClipHeight);
								AnimationPlayer.drawBlock(g, nLayer, nStartX, 0, nViewWidth - nEndX, nEndY, x + 0, nViewHeight - nEndY + y, bDrawPixelWithRest);
								GameCore.setClip( g, nClipX, nClipY, nClipWidth, nClipHeight);
								AnimationPlayer.drawBlock(g, nLayer, 0, nStartY, nEndX, nViewHeight - nEndY, nViewWidth - nEndX + x, y + 0, bDrawPixelWithRest);
								GameCore.setClip( g, nClipX, nClipY, nClipWidth, nClipHeight);
								AnimationPlayer.drawBlock(g, nLayer, 0, 0, nEndX, nEndY, nViewWidth - nEndX + x, nViewHeight - nEndY + y, bDrawPixelWithRest);
							}
							GameCore.setClip( g, nClipX, nClipY, nClipWidth, nClipHeight);
						}
					}
					else if (g != null)
					{
						//	no circular buffer: draw the visible tiles directly
						int nFirstTileX = nCamX >> AnimationPlayer.settings[3];
						int nFirstTileY = nCamY >> AnimationPlayer.settings[6];
						// Tiles needed to span the view, rounded up: 480 >> 4 = 30 exactly, while
						// a 470 view gives 29 plus 1. drawTiles draws count + 1, so one extra
						// covers the partial tile at the camera offset.
						int nNbTileX = nViewWidth >> AnimationPlayer.settings[3];
						if ((nNbTileX << AnimationPlayer.settings[3]) < nViewWidth)
						{
							nNbTileX += 1;
						}
						int nNbTileY = nViewHeight >> AnimationPlayer.settings[6];
						if ((nNbTileY << AnimationPlayer.settings[6]) < nViewHeight)
						{
							nNbTileY += 1;
						}
						// Screen position of the first tile: camera x 40 gives (2 << 4) - 40 = -8,
						// eight pixels off the left edge.
						AnimationPlayer.drawTiles(g, nLayer, nFirstTileX, nFirstTileY, nNbTileX, nNbTileY, (nFirstTileX << AnimationPlayer.settings[3]) - nCamX + x, (nFirstTileY << AnimationPlayer.settings[6]) - nCamY + y);
					}
					GameCore.endProfileEvent();
				}
			}
		}
	}

	/**
	 * Sets or clears bits of the flag word in slot 14; nFlag may hold several bits.
	 */
	private static final void setLayerFlag(int nLayer, int nFlag, boolean b)
	{
		if (b)
		{
			AnimationPlayer.layerState[nLayer][14] |= nFlag;
		}
		else
		{
			AnimationPlayer.layerState[nLayer][14] &= ~nFlag;
		}
	}

	/**
	 * Reads a tile index from layer 3 only, at tile column x and row y. Returns 0..255, or -1 when
	 * uninitialized, when the layer is missing or inactive, or when the position is outside the
	 * map. y passes through adjustCoord first.
	 */
	public static final int getTile(int x, int y)
	{
		int nLayer = 3;
		int nTileValue = -1;
		y = AnimationPlayer.adjustCoord(nLayer, y);
		if (!AnimationPlayer.initialized)
		{
		}
		else if (nLayer >= AnimationPlayer.layerCount)
		{
		}
		else if ((AnimationPlayer.layerState[nLayer][0] != 1) || (AnimationPlayer.layerState[nLayer][1] != 1))
		{
		}
		else if ((x < 0) || (x >= AnimationPlayer.layerState[nLayer][2]))
		{
		}
		else if ((y < 0) || (y >= AnimationPlayer.layerState[nLayer][3]))
		{
		}
		else
		{
			// Row-major grid, masked to an unsigned byte.
			nTileValue = AnimationPlayer.layerData[nLayer][0][x + y * AnimationPlayer.layerState[nLayer][2]] & 0xFF;
		}
		return nTileValue;
	}

	/**
	 * Draws an inclusive block of nTileNumberX + 1 by nTileNumberY + 1 tiles from tile
	 * nStartX,nStartY to pixel x,y. In buffered mode (flag 4) positions are reduced modulo the
	 * buffer size, so each tile lands in its fixed slot of the circular buffer.
	 */
	private static void drawTiles( Graphics g, int nLayer, int nStartX, int nStartY, int nTileNumberX, int nTileNumberY, int x, int y)
	{
		boolean bWrapPossible = AnimationPlayer.hasLayerFlag(nLayer, 4);
		boolean bInfiniteOnX = AnimationPlayer.hasLayerFlag(nLayer, 1);
		boolean bInfiniteOnY = AnimationPlayer.hasLayerFlag(nLayer, 2);
		int nLayerTileCountWidth = AnimationPlayer.layerState[nLayer][2];
		int nLayerTileCountHeight = AnimationPlayer.layerState[nLayer][3];
		byte[] map = AnimationPlayer.layerData[nLayer][0];
		byte[] attr = AnimationPlayer.layerData[nLayer][1];
		int nTileWidth = AnimationPlayer.settings[2];
		int nTileHeight = AnimationPlayer.settings[5];
		int nClipX = 0;
		int nClipY = 0;
		int nClipWidth = 0;
		int nClipHeight = 0;
		nClipX = GameCore.getClipX( g);
		nClipY = GameCore.getClipY( g);
		nClipWidth = GameCore.getClipWidth( g);
		nClipHeight = GameCore.getClipHeight( g);
		if (bWrapPossible)
		{
			// With a 496-pixel buffer, column 31 maps to 496 % 496 = 0 and column 32 to 512 % 496
			// = 16; negative results are lifted by one buffer size.
			x += (nStartX << AnimationPlayer.settings[3]) % AnimationPlayer.layerState[nLayer][6];
			y += (nStartY << AnimationPlayer.settings[6]) % AnimationPlayer.layerState[nLayer][7];
			if (x < 0)
			{
				x += AnimationPlayer.layerState[nLayer][6];
			}
			if (y < 0)
			{
				y += AnimationPlayer.layerState[nLayer][7];
			}
		}
		if (bInfiniteOnX)
		{
			// Infinite X folds the start column into 0..width-1 by whole map widths.
			for (; nStartX < 0; nStartX += nLayerTileCountWidth)
			{
			}
			for (; nStartX >= nLayerTileCountWidth; nStartX -= nLayerTileCountWidth)
			{
			}
		}
		else
		{
			// Without flag 16, columns left of the map are dropped: x moves right by the skipped
			// tiles and the count shrinks, and if x passes the buffer width it restarts at 0.
			if (!AnimationPlayer.hasLayerFlag(nLayer, 16) && (nStartX < 0))
			{
				x -= nStartX * nTileWidth;
				nTileNumberX += nStartX;
				if (bWrapPossible && (x >= AnimationPlayer.layerState[nLayer][6]))
				{
					nStartX = 0;
					x = 0;
				}
				else
				{
					nStartX = 0;
				}
			}
			// Trims the count so the last column is width - 1; a negative count means nothing is
			// visible and the call returns.
			if ((!AnimationPlayer.hasLayerFlag(nLayer, 16) && (nStartX + nTileNumberX >= nLayerTileCountWidth)))
			{
				nTileNumberX = nLayerTileCountWidth - nStartX - 1;
			}
			if ((!AnimationPlayer.hasLayerFlag(nLayer, 16) && (nTileNumberX < 0)))
			{
				return;
			}
		}
		if (bInfiniteOnY)
		{
			for (; nStartY < 0; nStartY += nLayerTileCountHeight)
			{
			}
			for (; nStartY >= nLayerTileCountHeight; nStartY -= nLayerTileCountHeight)
			{
			}
		}
		else
		{
			// Rows are trimmed the same way unless flag 32 is set.
			if (!AnimationPlayer.hasLayerFlag(nLayer, 32) && (nStartY < 0))
			{
				y -= nStartY * nTileHeight;
				nTileNumberY += nStartY;
				if (bWrapPossible && (y >= AnimationPlayer.layerState[nLayer][7]))
				{
					nStartY = 0;
					y = 0;
				}
				else
				{
					nStartY = 0;
				}
			}
			if ((!AnimationPlayer.hasLayerFlag(nLayer, 32) && (nStartY + nTileNumberY >= nLayerTileCountHeight)))
			{
				nTileNumberY = nLayerTileCountHeight - nStartY - 1;
			}
			if ((!AnimationPlayer.hasLayerFlag(nLayer, 32) && (nTileNumberY < 0)))
			{
				return;
			}
		}
		// When this is bufferedLayer and skipLayer is positive, skipLayer's tile at the same grid
		// position is painted over each non-empty tile according to blendMode.
		byte[] blendMap = null;
		byte[] blendAttr = null;
		if ((nLayer == AnimationPlayer.bufferedLayer) && (AnimationPlayer.skipLayer > 0))
		{
			blendMap = AnimationPlayer.layerData[AnimationPlayer.skipLayer][0];
			blendAttr = AnimationPlayer.layerData[AnimationPlayer.skipLayer][1];
		}
		int nFirstPixelX;
		// Post-decrement comparisons make both loops run count + 1 times.
		while (nTileNumberY-- >= 0)
		{
			nFirstPixelX = x;
			for (int nX = nStartX, nWidth = nTileNumberX; nWidth-- >= 0; )
			{
				int nPosition = nX + nStartY * nLayerTileCountWidth;
				// Positions beyond the grid array are skipped but still advance the pixel
				// position.
				if (nPosition < map.length)
				{
					int nTile = map[nPosition] & 0xFF;
					// 255 marks an empty tile: nothing comes from the tileset, though flag 128
					// still fills the cell with color 0 first and then restores the previous
					// color.
					boolean bEmpty = nTile == 255;
					if (AnimationPlayer.hasLayerFlag(nLayer, 128))
					{
						int oldcolor = g.getColor();
						g.setColor( 0);
						g.fillRect( nFirstPixelX, y, nTileWidth, nTileHeight);
						g.setColor( oldcolor);
					}
					if (!bEmpty)
					{
						int nAttribute;
						// Without an attribute array every tile uses attribute 0.
						if (attr == null)
						{
							nAttribute = 0;
						}
						else
						{
							nAttribute = attr[nPosition] & 0xFF;
						}
						// Clips to the cell so a tile cannot spill into its neighbours; the clip
						// is restored after the tile.
						GameCore.clipRect( g, nFirstPixelX, y, nTileWidth, nTileHeight);
						// A tileset with no frames draws the index as a module at the cell's
						// top-left. Otherwise it paints a frame anchored at the right edge when
						// attribute bit 1 is set and at the bottom edge when bit 2 is set.
						if (AnimationPlayer.tilesets[nLayer].getFrameCount() == 0)
						{
							AnimationPlayer.tilesets[nLayer].drawModule( g, nTile, nFirstPixelX, y, nAttribute);
						}
						else
						{
							int nX2 = ((nAttribute & 1) != 0) ? (nFirstPixelX + nTileWidth) : nFirstPixelX;
							int nY2 = ((nAttribute & 2) != 0) ? (y + nTileHeight) : y;
							AnimationPlayer.tilesets[nLayer].paintFrame( g, nTile, nX2, nY2, nAttribute);
						}
						if ((nLayer == AnimationPlayer.bufferedLayer) && (AnimationPlayer.skipLayer > 0))
						{
							int nTile2 = blendMap[nPosition] & 0xFF;
							boolean bEmpty2 = nTile2 == 255;
							if (!bEmpty2)
							{
								int nAttribute2;
								if (blendAttr != null)
								{
									nAttribute2 = blendAttr[nPosition] & 0xFF;
								}
								else
								{
									nAttribute2 = 0;
								}
								// Tilesets with frames map the tile index to a module id first.
								if (AnimationPlayer.tilesets[AnimationPlayer.skipLayer].getFrameCount() != 0)
								{
									nTile2 = AnimationPlayer.tilesets[AnimationPlayer.skipLayer].getModuleId(nTile2);
								}
								// blendMode 2 or 3 paints an effect against the layer's buffer, 1
								// draws the module plainly, and any other value adds nothing.
								if ((AnimationPlayer.blendMode == 2) || (AnimationPlayer.blendMode == 3))
								{
									AnimationPlayer.tilesets[AnimationPlayer.skipLayer].paintTilesetEffect( g, nTile2, AnimationPlayer.buffers[nLayer][0], AnimationPlayer.blendMode, nFirstPixelX, y, nTileWidth, nTileHeight, nAttribute2);
								}
								else if (AnimationPlayer.blendMode == 1)
								{
									AnimationPlayer.tilesets[AnimationPlayer.skipLayer].drawModule( g, nTile2, nFirstPixelX, y, nAttribute2);
								}
							}
						}
						GameCore.setClip( g, nClipX, nClipY, nClipWidth, nClipHeight);
					}
				}
				nFirstPixelX += nTileWidth;
				nX++;
				// At the map's right edge, infinite X continues from column 0; otherwise the row
				// ends.
				if (nX >= nLayerTileCountWidth)
				{
					if (bInfiniteOnX)
					{
						nX = 0;
					}
					else
					{
						break;
					}
				}
				// In buffered mode pixel x wraps to 0 at the buffer width, matching the circular
				// layout.
				if (bWrapPossible && (nFirstPixelX >= AnimationPlayer.layerState[nLayer][6]))
				{
					nFirstPixelX = 0;
				}
			}
			y += nTileHeight;
			nStartY++;
			// Rows advance the same way; y wraps to 0 at the buffer height only in buffered mode.
			if (nStartY >= nLayerTileCountHeight)
			{
				if (bInfiniteOnY)
				{
					nStartY = 0;
				}
				else
				{
					break;
				}
			}
			if (!bWrapPossible || (y < AnimationPlayer.layerState[nLayer][7]))
			{
				continue;
			}
			y = 0;
		}
	}

	/**
	 * Copies the buffer rectangle at x,y of nWidth by nHeight to screen nPixelX,nPixelY by
	 * clipping to the target and drawing the whole buffer shifted by -x,-y.
	 */
	private static void drawBlock( Graphics g, int nLayer, int x, int y, int nWidth, int nHeight, int nPixelX, int nPixelY, boolean bDrawPixelRest)
	{
		if (bDrawPixelRest)
		{
			// With bDrawPixelRest, a target wholly off-screen is skipped and the clip is also
			// limited to the screen.
			if ((nPixelX > GameCore.getScreenWidth()) || ((nPixelY > GameCore.getScreenHeight()) || ((nPixelX + nWidth < 0) || (nPixelY + nHeight < 0))))
			{
			}
			else
			{
				GameCore.clipRect( g, nPixelX, nPixelY, nWidth, nHeight);
				GameCore.clipRect( g, 0, 0, GameCore.getScreenWidth(), GameCore.getScreenHeight());
				g.drawImage( AnimationPlayer.buffers[nLayer][0], nPixelX - x, nPixelY - y, 0);
			}
		}
		else
		{
			GameCore.clipRect( g, nPixelX, nPixelY, nWidth, nHeight);
			g.drawImage( AnimationPlayer.buffers[nLayer][0], nPixelX - x, nPixelY - y, 0);
		}
	}

	/**
	 * True if any bit of nFlag is set, so multi-bit masks such as 17 test either bit.
	 */
	private static final boolean hasLayerFlag(int nLayer, int nFlag)
	{
		return (AnimationPlayer.layerState[nLayer][14] & nFlag) != 0;
	}

	/**
	 * With flag 8, mirrors y within the scrollable range as pixel height - view height - y, e.g.
	 * 1600 - 320 - 100 = 1180; applying it twice returns y.
	 */
	private static final int adjustCoord(int nLayer, int y)
	{
		if (AnimationPlayer.hasLayerFlag(nLayer, 8))
		{
			y = AnimationPlayer.layerState[nLayer][5] - AnimationPlayer.settings[1] - y;
		}
		return y;
	}

	/**
	 * Resets a layer and gives it empty buffer slots; ignored before initTileset.
	 */
	public static void initLayer(int nLayer)
	{
		AnimationPlayer.allocLayer(nLayer, true);
	}

	/**
	 * Needs to run before the other static methods, which read these arrays and settings. Each
	 * per-layer array gets layerCount rows, and a layer stays inactive until loadLayer because
	 * slots 0 and 1 start at 0.
	 */
	public static void initTileset()
	{
		AnimationPlayer.settings = new int[8];
		int[] dimensions = new int[2];
		dimensions[0] = AnimationPlayer.layerCount;
		dimensions[1] = 15;
		// Array.newInstance with two dimensions fills every row, e.g. 5 rows of 15 ints.
		AnimationPlayer.layerState = (int[][]) Array.newInstance( Integer.TYPE, dimensions);
		dimensions = new int[2];
		dimensions[0] = AnimationPlayer.layerCount;
		dimensions[1] = 2;
		AnimationPlayer.layerData = (byte[][][]) Array.newInstance( byte[].class, dimensions);
		dimensions = new int[2];
		dimensions[0] = AnimationPlayer.layerCount;
		dimensions[1] = 1;
		AnimationPlayer.buffers = (Image[][]) Array.newInstance( Image.class, dimensions);
		dimensions = new int[2];
		dimensions[0] = AnimationPlayer.layerCount;
		dimensions[1] = 1;
		AnimationPlayer.images = (Graphics[][]) Array.newInstance( Graphics.class, dimensions);
		AnimationPlayer.tilesets = new Sprite[AnimationPlayer.layerCount];
		// View 480 by 320; tiles 16 by 16, with shift 4 (16 = 1 << 4) and mask 15 on each axis.
		// The shifts must match the tile sizes, since pixels are converted to tiles with them.
		AnimationPlayer.settings[0] = 480;
		AnimationPlayer.settings[1] = 320;
		AnimationPlayer.settings[3] = 4;
		AnimationPlayer.settings[2] = 16;
		AnimationPlayer.settings[4] = AnimationPlayer.settings[2] - 1;
		AnimationPlayer.settings[6] = 4;
		AnimationPlayer.settings[5] = 16;
		AnimationPlayer.settings[7] = AnimationPlayer.settings[5] - 1;
		AnimationPlayer.initialized = true;
	}

	/**
	 * Layer 0's camera X, or -1 when uninitialized, when no layers exist or when layer 0 is
	 * inactive.
	 */
	public static final int getCameraX()
	{
		int x = 0;
		if (!AnimationPlayer.initialized)
		{
			x = -1;
		}
		else if (AnimationPlayer.layerCount <= 0)
		{
			x = -1;
		}
		else if ((AnimationPlayer.layerState[0][0] == 1) && (AnimationPlayer.layerState[0][1] == 1))
		{
			x = AnimationPlayer.layerState[0][12];
		}
		else
		{
			x = -1;
		}
		return x;
	}

	public static final int getCameraY()
	{
		int y = 0;
		if (!AnimationPlayer.initialized)
		{
			y = -1;
		}
		else if (AnimationPlayer.layerCount <= 0)
		{
			y = -1;
		}
		else if ((AnimationPlayer.layerState[0][0] == 1) && (AnimationPlayer.layerState[0][1] == 1))
		{
			// Undoes the mirroring from setCamera, so callers get back the Y they passed unless
			// clamping changed it.
			if (AnimationPlayer.hasLayerFlag(0, 8))
			{
				y = (AnimationPlayer.layerState[0][5] - AnimationPlayer.settings[1] - AnimationPlayer.layerState[0][13]);
			}
			else
			{
				y = AnimationPlayer.layerState[0][13];
			}
		}
		else
		{
			y = -1;
		}
		return y;
	}

	/**
	 * Pixel width of layer 0, with the same -1 cases.
	 */
	public static final int getLayerWidth()
	{
		int width = 0;
		if (!AnimationPlayer.initialized)
		{
			width = -1;
		}
		else if (AnimationPlayer.layerCount <= 0)
		{
			width = -1;
		}
		else if ((AnimationPlayer.layerState[0][0] == 1) && (AnimationPlayer.layerState[0][1] == 1))
		{
			width = AnimationPlayer.layerState[0][4];
		}
		else
		{
			width = -1;
		}
		return width;
	}

	/**
	 * Pixel height of layer 0, with the same -1 cases.
	 */
	public static final int getLayerHeight()
	{
		int height = 0;
		if (!AnimationPlayer.initialized)
		{
			height = -1;
		}
		else if (AnimationPlayer.layerCount <= 0)
		{
			height = -1;
		}
		else if ((AnimationPlayer.layerState[0][0] == 1) && (AnimationPlayer.layerState[0][1] == 1))
		{
			height = AnimationPlayer.layerState[0][5];
		}
		else
		{
			height = -1;
		}
		return height;
	}

	/**
	 * Tile columns of layer 0, with the same -1 cases.
	 */
	public static final int getTileCountWidth()
	{
		int count = 0;
		if (!AnimationPlayer.initialized)
		{
			count = -1;
		}
		else if (AnimationPlayer.layerCount <= 0)
		{
			count = -1;
		}
		else if ((AnimationPlayer.layerState[0][0] == 1) && (AnimationPlayer.layerState[0][1] == 1))
		{
			count = AnimationPlayer.layerState[0][2];
		}
		else
		{
			count = -1;
		}
		return count;
	}

	/**
	 * Tile rows of layer 0, with the same -1 cases.
	 */
	public static final int getTileCountHeight()
	{
		int count = 0;
		if (!AnimationPlayer.initialized)
		{
			count = -1;
		}
		else if (AnimationPlayer.layerCount <= 0)
		{
			count = -1;
		}
		else if ((AnimationPlayer.layerState[0][0] == 1) && (AnimationPlayer.layerState[0][1] == 1))
		{
			count = AnimationPlayer.layerState[0][3];
		}
		else
		{
			count = -1;
		}
		return count;
	}

	final boolean hasListener()
	{
		return listener != null;
	}

	private static int[] settings;									//	view size and tile geometry
	private static int[][] layerState;								//	state data for each allocated layer
	private static byte[][][] layerData;							//	grid and attribute data per layer
	private static Image[][] buffers;									//	layer buffer for buffer compositing
	private static Graphics[][] images;									//	graphics bound to layer buffers
	private static Sprite[] tilesets;								//	tilesets bound to allocated layers
	private static int tickScale = 50;					//	duration of one animation tick in milliseconds
	private static boolean initialized = false;							//	true once the tileset system is initialized
	private static int layerCount = 5;							//	maximum number of allocated layers
	/**
	 * Layer that receives skipLayer blending in drawTiles; -1 matches no layer.
	 */
	private static int bufferedLayer = -1;
	/**
	 * Left out when every layer is drawn, and blended into bufferedLayer when positive; -1 skips
	 * nothing.
	 */
	private static int skipLayer = -1;
	/**
	 * Blend style for skipLayer tiles: 1 plain draw, 2 or 3 tileset effect, anything else none.
	 */
	private static int blendMode = 0;

	/**
	 * finished true ensures the next startAnimation call takes effect.
	 */
	private void reset()
	{
		posX = (posY = 0);
		animation = -1;
		frame = 0;
		tileset = null;
		transform = 0;
		elapsed = 0;
		loopsLeft = 1;
		finished = true;
		layerAnimation = -1;
		effectAnimation = -1;
	}

	public final Sprite getTileset()
	{
		return tileset;
	}

	/**
	 * Plays endlessly, since loop count -1 becomes loopsLeft -2; an animation already playing is
	 * not restarted.
	 */
	public final void play( int nAnimation)
	{
		startAnimation(nAnimation, -1);
	}

	public final void setPosition(int x, int y)
	{
		posX = x;
		posY = y;
	}

	public final void setAnimation( int nAnimation, int nLoopCount, boolean bRestart)
	{
		//	if animation has already started, stop it
		if (bRestart)
		{
			// Switching to -1 first means the next call sees a different index, so the animation
			// restarts from frame 0 even if it was already playing.
			startAnimation(-1, 1);
		}
		startAnimation(nAnimation, nLoopCount);
	}

	/**
	 * Also switches to animation -1, so nothing draws until a new animation starts.
	 */
	public final void setTileset( Sprite cTileset)
	{
		tileset = cTileset;
		startAnimation(-1, -1);
	}

	public final int getAnimation()
	{
		return animation;
	}

	/**
	 * Works only with an animation. A frame beyond the count is reduced by the count (count 4: 9 →
	 * 5 → 1) and the frame timer restarts. Returns the frame set, or -1 with nothing changed.
	 */
	public final int setFrame(int frame)
	{
		if (animation >= 0)
		{
			int frameCount = getFrameCount();
			while ((frame > frameCount))
			{
				frame -= frameCount;
			}
			this.frame = frame;
			elapsed = 0;
			return frame;
		}
		return -1;
	}

	/**
	 * Starts nAnimation unless that same animation is still playing. loopsLeft is nLoopCount - 1:
	 * 1 plays once, 3 plays three times, 0 or less loops forever.
	 */
	public final void startAnimation( int nAnimation, int nLoopCount)
	{
		if (finished || ((nAnimation != animation)))
		{
			animation = nAnimation;
			setFrame(0);
			loopsLeft = nLoopCount - 1;
			finished = false;
		}
	}

	public final int getFrame()
	{
		return frame;
	}

	/**
	 * Maps caller codes 0 to 7 onto stored codes by swapping 1 and 2, 4 and 5, and 6 and 7,
	 * keeping 0 and 3; any other value leaves transform unchanged.
	 */
	public final void setTransform(int nTransform)
	{
		switch (nTransform)
		{
			case 0:
			{
				transform = 0;
				break;
			}

			case 1:
			{
				transform = 2;
				break;
			}

			case 2:
			{
				transform = 1;
				break;
			}

			case 3:
			{
				transform = 3;
				break;
			}

			case 4:
			{
				transform = 5;
				break;
			}

			case 5:
			{
				transform = 4;
				break;
			}

			case 6:
			{
				transform = 7;
				break;
			}

			case 7:
			{
				transform = 6;
				break;
			}
		}
	}

	/**
	 * Frames in the current animation, or -1 without one.
	 */
	public final int getFrameCount()
	{
		return animation >= 0 ? tileset.getAnimFrameCount( animation) : -1;
	}

	/**
	 * Advances at most one frame per call, and elapsed is compared before nDt is added, so this
	 * call's time counts from the next call. E.g. duration 100 and elapsed 120 leave 20 and move
	 * one frame. At the last frame, loopsLeft 0 finishes on that frame; otherwise playback returns
	 * to frame 0.
	 */
	public final void update(int nDt)
	{
		if (!finished && ((animation >= 0)))
		{
			int nFrameDuration = getFrameDuration();
			if (elapsed >= nFrameDuration)
			{
				elapsed -= nFrameDuration;
				if (frame < tileset.getAnimFrameCount( animation) - 1)
				{
					frame++;
				}
				else if (loopsLeft == 0)
				{
					finished = true;
				}
				else
				{
					if (loopsLeft > 0)
					{
						loopsLeft--;
					}
					frame = 0;
				}
			}
			elapsed += nDt;
		}
	}

	/**
	 * Frame time units from the tileset times tickScale, e.g. 3 units give 150 ms; 0 without an
	 * animation.
	 */
	public final int getFrameDuration()
	{
		return animation >= 0 ? tickScale * tileset.getAnimFrameTime( animation, frame) : 0;
	}

	/**
	 * No animation counts as finished, and an endless loop (negative loopsLeft) never reports
	 * finished.
	 */
	public final boolean isFinished()
	{
		if (animation < 0)
		{
			return true;
		}
		if (loopsLeft < 0)
		{
			return false;
		}
		return finished;
	}

	/**
	 * Paints the current frame at posX,posY on GameCore.currentGraphics. layerAnimation selects
	 * effect 11, with effectAnimation as its second parameter when set; otherwise effectAnimation
	 * alone selects effect 10. Effect bits are cleared afterwards so they do not carry into later
	 * draws.
	 */
	public final void draw()
	{
		if (animation < 0)
		{
			return;
		}
		if (layerAnimation != -1)
		{
			GameCore.enableEffect( 11);
			GameCore.setEffectParam( 11, 1, layerAnimation);
			if (effectAnimation != -1)
			{
				GameCore.setEffectParam( 11, 2, effectAnimation);
			}
		}
		else
		{
			if (effectAnimation != -1)
			{
				GameCore.enableEffect( 10);
				GameCore.setEffectParam( 10, 1, effectAnimation);
			}
		}
		tileset.paintModule( GameCore.currentGraphics, animation, frame, posX, posY, transform, this);
		GameCore.clearEffectBits();
	}

	public final void tick()
	{
		// Advances by the frame delta GameCore provides.
		update(GameCore.frameDeltaMs);
	}

	@Override
	public final void run()
	{
	}
}
