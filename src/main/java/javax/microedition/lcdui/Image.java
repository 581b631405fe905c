/*
 * Holds an Android Bitmap whose size is fixed at construction, built blank, from an asset stream,
 * from encoded bytes or from an int array. getGraphics returns one cached Graphics per image,
 * resetting its canvas state on each call.
 */
package javax.microedition.lcdui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;

import com.dorverel.app.AppContext;

import java.io.InputStream;

/**
 * Represents an image.
 */
public final class Image {

  /**
   * <code>Bitmap</code> associated with this image.
   */
  public Bitmap bitmap;



  private Image(Bitmap bitmap) {
    this.bitmap = bitmap;
    width = bitmap.getWidth();
    height = bitmap.getHeight();
  }


  /**
   * Set once from the first bitmap; they are not updated if the public bitmap field is replaced.
   */
  public final int width, height;



  public static Image createEmpty(int w, int h) {
    // RGB_565 has no alpha channel, so empty images are opaque.
    return new Image(Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565));
  }

  /**
   * Loads an image from the named resource.
   */
  public static Image loadFromAsset(String filename) {
    InputStream is = AppContext.openStream(filename);
    try {
      return new Image(BitmapFactory.decodeStream(is));
    } finally {
      try {
        // The stream is closed even when decoding throws; close errors are ignored.
        is.close();
      } catch (Exception e) {
      }
    }
  }
  
  public static Image decodeBytes(byte[] bytes , int len) {
	    return new Image(BitmapFactory.decodeByteArray(bytes, 0, len));
	 }

  public static Image createFromPixels(int[] rgb, int width, int height, boolean alpha) {
    // With alpha the pixels keep transparency at 4 bits per channel; without it they are stored
    // opaque in RGB_565.
    Bitmap.Config format = (alpha) ? Bitmap.Config.ARGB_4444 : Bitmap.Config.RGB_565;
    return new Image(Bitmap.createBitmap(rgb, width, height, format));
  }

  private Graphics graphics;
  private int saveCount;

  public final Graphics getGraphics() {

    // Only a mutable bitmap can back a Canvas.
    if (!bitmap.isMutable()) {
      throw new IllegalStateException();
    }

    if (graphics == null) {
      graphics = new Graphics(new Canvas(bitmap));
    }
    else { 
      // Restoring to the save taken on the previous call undoes the translations, clips and
      // transforms left by earlier use of this Graphics.
      if (saveCount > 0)
        graphics.canvas.restoreToCount(saveCount);
    }
    
    saveCount = graphics.canvas.save();
    return graphics;
  }

  public final void getPixels(int[] rgbData, int scanlen, int x, int y, int width, int height) {
    // scanlen is the row stride in rgbData, starting at offset 0.
    bitmap.getPixels(rgbData, 0, scanlen, x, y, width, height);
  }
}
