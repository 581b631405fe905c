/*
 * Maps font settings onto a shared Android Paint: eight typefaces cover every mix of monospace,
 * bold and italic, and applyTo sets typeface, size and any faked style. The constructor measures
 * ascent and descent under a lock on the shared Paint, which fixes each font's height and baseline
 * offset.
 */
package javax.microedition.lcdui;

import android.graphics.Paint;
import android.graphics.Typeface;

public final class Font {

	private byte c = 0;
	private byte b = 0;
	private byte a;
	private byte d;
	private byte e;

	/**
	 * Sizes indexed by size code >> 3: code 0 gives 14, code 8 gives 11.
	 */
	private static float[] g = new float[] { 14f, 11f, 18f };
	private static Paint f;
	private static Typeface[] h;
	private static byte[] i;

	private static Font j = null;

	static {
		h = new Typeface[8];
		i = new byte[8];
		for (int index = 0; index < 8; index++) {
			//
			// (index & 4): Monospace
			//
			String typeface = (index & 4) != 0 ? "monospace" : null;

			//
			// (index & 3): Bold and Italic (see Typeface.BOLD/Typeface.ITALIC)
			//
			h[index] = Typeface.create(typeface, index & 3);
			// This records the requested styles the created typeface lacks, so applyTo can fake
			// them with bold text or skew.
			i[index] = (byte) ((index & 3) & ~h[index].getStyle());
		}
		f = new Paint();
		f.setAntiAlias(true);
	}

	public static Font getDefault() {
		if (j == null) {
			j = new Font(0);
		}
		return j;
	}

	public static Font getSmall() {
		return new Font(8);
	}

	private Font(int size) {
		a = (byte) size;
		synchronized (f) {
			Paint paint = applyTo(f);
			int top = Math.round(paint.ascent());
			int bottom = Math.round(paint.descent());
			d = (byte) (bottom - top);
			e = (byte) (-top);
		}
	}

	public final Paint applyTo(Paint paint) {
		// Bit 0x20 of c, shifted right by 3, becomes bit 4, the monospace bit; with c and b left
		// at 0 the key is 0.
		final int key = ((c & 0x20) >> 3)
				| (b & 3);
		final byte flags = i[key];
		paint.setTypeface(h[key]);
		paint.setTextSize(g[a >> 3]);
		paint.setFakeBoldText((flags & (Typeface.BOLD)) != 0);
		paint.setTextSkewX(((flags & (Typeface.ITALIC)) != 0) ? 0.25f : 0.0f);
		return paint;
	}

}
