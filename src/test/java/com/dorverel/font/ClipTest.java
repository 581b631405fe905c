package com.dorverel.font;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import javax.microedition.display.Graphics;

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
		assertEquals(20, GameCore.getClipY(g));
		assertEquals(50, GameCore.getClipHeight(g));
	}
}
