package javax.microedition.lcdui;

import android.graphics.Paint;
import android.graphics.Typeface;

public final class Font {

	private byte face = 0;
	private byte style = 0;
	private byte size;
	private byte height;
	private byte baseline;

	private static float[] sizes = new float[] { 14f, 11f, 18f };
	private static Paint metricsPaint;
	private static Typeface[] typefaces;
	private static byte[] fakedStyles;

	private static Font defaultFont = null;

	static {
		typefaces = new Typeface[8];
		fakedStyles = new byte[8];
		for (int index = 0; index < 8; index++) {
			//
			// (index & 4): Monospace
			//
			String typeface = (index & 4) != 0 ? "monospace" : null;

			//
			// (index & 3): Bold and Italic (see Typeface.BOLD/Typeface.ITALIC)
			//
			typefaces[index] = Typeface.create(typeface, index & 3);
			// This records the requested styles the created typeface lacks, so applyTo can fake
			// them with bold text or skew.
			fakedStyles[index] = (byte) ((index & 3) & ~typefaces[index].getStyle());
		}
		metricsPaint = new Paint();
		metricsPaint.setAntiAlias(true);
	}

	public static Font getDefault() {
		if (defaultFont == null) {
			defaultFont = new Font(0);
		}
		return defaultFont;
	}

	public static Font getSmall() {
		return new Font(8);
	}

	private Font(int size) {
		this.size = (byte) size;
		synchronized (metricsPaint) {
			Paint paint = applyTo(metricsPaint);
			int top = Math.round(paint.ascent());
			int bottom = Math.round(paint.descent());
			// Line height and baseline offset come from the rounded font metrics and are stored as
			// bytes.
			height = (byte) (bottom - top);
			baseline = (byte) (-top);
		}
	}

	public final Paint applyTo(Paint paint) {
		// Key bit 2 comes from bit 5 of face shifted down by 3 (0x20 >> 3 = 4), which selects
		// monospace. The low two bits of style select bold and italic.
		final int key = ((face & 0x20) >> 3)
				| (style & 3);
		final byte flags = fakedStyles[key];
		paint.setTypeface(typefaces[key]);
		// The size index is size >> 3, so size 0 gives 14 and size 8 gives 11.
		paint.setTextSize(sizes[size >> 3]);
		paint.setFakeBoldText((flags & (Typeface.BOLD)) != 0);
		paint.setTextSkewX(((flags & (Typeface.ITALIC)) != 0) ? 0.25f : 0.0f);
		return paint;
	}

}
