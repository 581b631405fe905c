/*
 * Checks the MIDP Graphics wrapper drawing on an Android Canvas. The clip getters in GameCore must
 * return the clip's y and height. A clip set after translations must apply in translated
 * coordinates. drawRegion output must be cut to the clip.
 */
package com.dorverel.font;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Graphics;

import org.junit.Test;
import org.junit.runner.RunWith;

import com.dorverel.app.GameTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(GameTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ClipTest {

	@Test
	public void clipGettersReadTheClipsYAndHeight() {
		Graphics g = new Graphics(new Canvas(Bitmap.createBitmap(480, 320, Bitmap.Config.ARGB_8888)));
		g.setClip(10, 20, 100, 50);
		// setClip(10, 20, 100, 50) means y is 20 and height 50, the third and fourth values being
		// width and height.
		assertEquals(20, GameCore.getClipY(g));
		assertEquals(50, GameCore.getClipHeight(g));
	}

	@Test
	public void aNewClipKeepsTheTranslationsMadeBeforeIt() {
		// another canvas's clip, then a translation, a clip, a translation and a clip on this one
		new Graphics(new Canvas(Bitmap.createBitmap(480, 320, Bitmap.Config.ARGB_8888))).setClip(0, 0, 480, 320);
		Bitmap bitmap = Bitmap.createBitmap(300, 20, Bitmap.Config.ARGB_8888);
		Graphics g = new Graphics(new Canvas(bitmap));
		// The two translations add up to 200, so the 10 by 10 rect at 0,0 lands at x 200 to 209,
		// inside the second clip at x 200 to 249; red at x 205 proves both offsets and the later
		// clip were kept.
		g.translate(100);
		g.setClip(0, 0, 50, 20);
		g.translate(100);
		g.setClip(0, 0, 50, 20);
		g.setColor(0xFF0000);
		g.fillRect(0, 0, 10, 10);
		assertEquals(0xFFFF0000, bitmap.getPixel(205, 5));
	}

	@Test
	public void aCroppedRegionStaysInsideTheClip() {
		int[] red = new int[20 * 20];
		java.util.Arrays.fill(red, 0xFFFF0000);
		Bitmap bitmap = Bitmap.createBitmap(50, 50, Bitmap.Config.ARGB_8888);
		Graphics g = new Graphics(new Canvas(bitmap));
		g.setClip(0, 0, 10, 10);
		g.drawRegion(Image.createFromPixels(red, 20, 20, false), 15, 15, 0, 0, 0);
		// Red at (5, 5) inside the 10 by 10 clip and nothing at (12, 5) just outside it show the
		// 20 by 20 red image was cut at the clip edge.
		assertEquals(0xFFFF0000, bitmap.getPixel(5, 5));
		assertEquals(0, bitmap.getPixel(12, 5));
	}
}
