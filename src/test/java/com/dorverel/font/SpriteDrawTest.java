/*
 * Tests two drawing paths in the font package. One is GameCore's effect pipeline applied to a
 * pixel array with effect 7 enabled. The other is Sprite painting a frame loaded from bytes, with
 * the mirror argument set.
 */
package com.dorverel.font;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import javax.microedition.lcdui.Graphics;

import org.junit.Test;
import org.junit.runner.RunWith;

import com.dorverel.app.GameTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(GameTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SpriteDrawTest {

	@Test
	public void theGreyEffectKeepsAPixelThatOnlyLooksLikeTheKeyColour() {
		GameCore.initEffects();
		GameCore.enableEffect(7);
		GameCore.setEffectParam(7, 0, 1);
		GameCore.setEffectParam(7, 1, 128);
		// The two input pixels differ only in the green byte; only the exact 0xFFFF00FF becomes 0,
		// while the near match becomes 0x80FFFFFF, so the colour key needs an exact match.
		int[] out = GameCore.applyEffects(null, new int[] {0xFFFF10FF, 0xFFFF00FF}, 0, 0, 2, 1, 0, true, false);
		assertEquals(0x80FFFFFF, out[0]);
		assertEquals(0, out[1]);
	}

	@Test
	public void aMirroredArcIsDrawnOnTheOtherSide() {
		// one filled arc module, 40x40, from 0 degrees through 45, in a frame of its own
		byte[] data = {(byte) 0xDF, 0x05, 0, 0, 0, 0, 1, 0, (byte) 0xFB, 0, 0, (byte) 0xFF, (byte) 0xFF, 40, 40, 0, 0, 45, 0,
				1, 0, 0, 0, 0, 0, 0, 0, 1, 0, 1, 0, 0, 0, 0, 0, 0, 0, 1, 0, 0, 1, 0, 0, 0, 1, 0, 1, 0, 0, 0};
		Sprite sprite = new Sprite();
		// The sprite is built only from the byte array, with no image file.
		sprite.load(data);
		Bitmap bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
		// mirrored, the module spans x 10 to 50 and the arc runs from 135 degrees through 180
		sprite.paintFrame(new Graphics(new Canvas(bitmap)), 0, 50, 50, 1);
		// A set pixel at (15, 67) and an empty one at (27, 55) tell the mirrored arc apart from an
		// unmirrored one in the same box.
		assertTrue(bitmap.getPixel(15, 67) != 0);
		assertEquals(0, bitmap.getPixel(27, 55));
	}
}
