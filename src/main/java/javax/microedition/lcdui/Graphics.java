/*
 * Wraps an Android Canvas and one shared Paint to provide MIDP-style drawing of lines, rectangles,
 * arcs, text, bitmaps and raw RGB pixels. Each drawing call takes the shared Paint through
 * preparePaint, so colour and font set earlier carry over to later calls. setClip saves the canvas
 * state and restores to that save on its next call, and translate records x offsets made while a
 * clip save is live so setClip can re-apply them. drawRegion chooses between canvas rotate/scale
 * transforms and a pixel-flipping path by a static flag.
 */
package javax.microedition.lcdui;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.util.Log;

public final class Graphics {

  /**
   * Start as the canvas size; setClip and intersectClip overwrite them with the clip extent, which
   * getWidth and getHeight then report.
   */
  private int width, height;

  /**
   * Fixed canvas size, used by setClip as the right and bottom limit of the clip; left at 0 by the
   * no-argument constructor.
   */
  private int canvasWidth, canvasHeight;

  // Save count returned when the clip was last set on this canvas. -1 means not saved
  private int clipSaveCount = -1;

  private Path path;
  private RectF tmpRect;

  // accumulated translation
  private int translateX = 0, translateY = 0;
  // translation made since the clip's save, which setClip's restore undoes and must make again
  private int clipTranslateX = 0;

  private Paint paint;
  public Canvas canvas;
  private int color;
  private Font style;

  /**
   * Static, so it picks the drawRegion path for every instance at once.
   */
  private static boolean useCanvasTransform = true;

  public Graphics(Canvas canvas) {
    this.canvas = canvas;
    width = canvas.getWidth();
    height = canvas.getHeight();
    canvasWidth = canvas.getWidth();
    canvasHeight = canvas.getHeight();
    init();
  }

  /**
   * Leaves canvas null and all sizes 0, so the public canvas field must be assigned before any
   * drawing call.
   */
  public Graphics() {
    init();
  }

  private char[] charBuffer;

  // flags 1 strokes, anything else fills
  private Paint preparePaint(int flags) {
    // Hands back the one shared Paint rather than a copy, so the style set here stays on it until
    // the next call.
    Paint p = paint;
    p.setAntiAlias(true);
    // Both styles are antialiased.
    p.setStyle(flags==1 ? Paint.Style.STROKE : Paint.Style.FILL);
    return p;
  }

  private void init() {
    paint = new Paint();

    paint.setDither(false);
    paint.setStrokeWidth(1);
    // With width 1 and square caps, stroked ends reach half a pixel past each endpoint.
    paint.setStrokeCap(Paint.Cap.SQUARE);

    style = Font.getDefault();
    charBuffer = new char[1];
    tmpRect = new RectF();
    path = new Path();
  }
  
  public final int getColor() {
    return color;
  }

  public final void setColor(int rgb) {
    // Only the low 24 RGB bits are kept and the paint is forced opaque, e.g. 0x80FF0000 stores
    // 0xFF0000 and paints 0xFFFF0000.
    color = 0x00FFFFFF & rgb;
    paint.setColor(0xFF000000 | color);
  }

  public final void drawLine(int x1, int y1, int x2, int y2) {

    // A zero-length line is drawn as one filled pixel instead of a stroke.
    if (x1==x2 && y1==y2) {
      fillRect(x1, y1, 1, 1);
    }
    else {
      Paint p = preparePaint(1);
      int v;
      // Swaps the endpoints so y1 <= y2; the same segment is drawn either way.
      if (y1>y2) { v=x1; x1=x2; x2=v; v=y1; y1=y2; y2=v; }
      // add +0.5 for accurate coordinates
      canvas.drawLine(x1+0.5f, y1+0.5f,  x2+0.5f, y2+0.5f, p);
    }
  }

  public final void drawArc(int x, int y, int w, int h, int a, int e) {
    Paint p = preparePaint(1);
    RectF r = new RectF(x, y, x+w, y+h);
    // Angles turn the other way than on the Canvas, so the start becomes 360-a and the sweep -e:
    // a=90, e=90 gives start 270 (top) sweeping back to 180 (left), a quarter arc counterclockwise
    // from the top.
    canvas.drawArc(r, 360-a, -e, false, p);
  }

  public final void drawString(String text, int x, int y, int anchor) {
    
    int tx, ty;

    int length = text.length();

    // no vertical anchor given: default to top
    if ((anchor & 0x10)==0 &&
        (anchor & 0x20)==0 &&
        (anchor & 2)==0)
    {
      anchor |= 0x10;
    }
    // no horizontal anchor given: default to left
    if ((anchor & 4)==0 &&
        (anchor & 1)==0 &&
        (anchor & 8)==0)
    {
      anchor |= 4;
    }

    if ((anchor & 4)!=0) {
      paint.setTextAlign(Paint.Align.LEFT);
    }
    else if ((anchor & 8)!=0) {
      paint.setTextAlign(Paint.Align.RIGHT);
    }
    else if ((anchor & 1)!=0) {
      paint.setTextAlign(Paint.Align.CENTER);
    }
    // Paint.ascent() is negative, so the top anchor moves the baseline down: y=10, ascent -12
    // gives ty=22; bit 2 moves it half as far, and any other vertical bit uses y as the baseline.
    if ((anchor & 0x10)!=0) {
      ty = (int)(y - paint.ascent());
    }
    else if ((anchor & 2)!=0) {
      ty = (int)(y - paint.ascent() / 2);
    }
    else {
      ty = y;
    }
    tx = x;

    canvas.drawText(text, 0, length, tx, ty, preparePaint(0));

  }

  public final void setStyle(Font style) {
    // A null font falls back to Font.getDefault().
    this.style = style == null ? Font.getDefault() : style;
    this.style.applyTo(paint);
  }

  public final void drawImage(Image image, int x, int y, int anchor) {
    Paint p = preparePaint(0);
    int w, h;

    w = image.width;
    h = image.height;

    // Bit 8 shifts by the full width and 0x20 by the full height; bits 1 and 2 shift by half,
    // rounded down, so w=31 moves x by 15.
    if ((anchor & 8)!=0) {
      x -= w;
    }
    if ((anchor & 0x20)!=0) {
      y -= h;
    }
    if ((anchor & 2)!=0) {
      y -= h >> 1;
    }
    if ((anchor & 1)!=0) {
      x -= w >> 1;
    }
    canvas.drawBitmap(image.bitmap, x, y, p);
  }

  public final void drawRegion(Image img, int width, int height, int transform, int x_dest, int y_dest) {

    int dx = x_dest, dy = y_dest;
    int dw = width;
    int dh = height;

    // A zero or negative region size draws nothing and leaves the canvas unsaved.
    if (width<=0 || height<=0)
      return;

    if (useCanvasTransform) {
      // Transform 0 skips this save and returns before the closing restore, so saves and restores
      // stay paired.
      if (transform != 0) {
        canvas.save();
      }
      // Each case moves dx/dy onto the pivot so the drawn region ends with its top-left at
      // (x_dest, y_dest): cases 5, 6, 4 and 7 fill a dh-wide, dw-tall box, cases 3, 2 and 1 a dw
      // by dh box, and any other value draws untransformed.
      switch (transform) {
        case 0:
          // nop
          break;
        case 5:
          // Example: the bitmap drawn at (x_dest+dh, y_dest) extends dw right and dh down; turned
          // 90 degrees about that corner it spans x_dest..x_dest+dh across and y_dest..y_dest+dw
          // down.
          canvas.rotate(90, x_dest+dh, y_dest);
          dx += dh;
          break;
        case 3:
          canvas.rotate(180, x_dest+dw, y_dest+dh);
          dx += dw;
          dy += dh;
          break;
        case 6:
          canvas.rotate(-90, x_dest, y_dest+dw);
          dy += dw;
          break;
        case 2:
          canvas.scale(-1, 1, x_dest+dw, y_dest);
          dx += dw;
          break;
        case 7:
          canvas.rotate(90, x_dest+dh, y_dest+dw);
          canvas.scale(-1, 1, x_dest+dh, y_dest+dw);
          dx += dh;
          dy += dw;
          break;
        case 1:
          canvas.scale(1, -1, x_dest, y_dest+dh);
          dy += dh;
          break;
        case 4:
          canvas.rotate(-90, x_dest, y_dest);
          canvas.scale(-1, 1, x_dest, y_dest);
          break;
      }

      // crop image
      if (width != img.width || height != img.height) {
        // A nested save, so dropping the crop clip leaves the caller's clip and the transform save
        // untouched. The crop is intersected with the caller's clip.
        canvas.save(Canvas.CLIP_SAVE_FLAG);
        canvas.clipRect(dx, dy, dx+dw, dy+dh);
        canvas.drawBitmap(img.bitmap, dx, dy, null);
        canvas.restore();
      }
      else {
        canvas.drawBitmap(img.bitmap, dx, dy, null);
      }

      if (transform == 0) {
        return;
      }
    } 
    else {
      if (transform != 0) canvas.save();
      Paint p = preparePaint(0);
      canvas.save();

      // mirrored transforms: flip the pixels horizontally first, restored after drawing
      boolean reset = false;
      int[] pixels = null;
      // These four transforms need a horizontal mirror, done here on the pixels themselves before
      // the rotation below.
      if (transform==2 || transform==1 || transform==4 || transform==7) {
        pixels = new int[width*height];
        img.bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        if (!img.bitmap.isMutable()) {
          // setPixels needs a mutable bitmap, so an immutable one is swapped for a new bitmap of
          // the region's size, which then holds the flipped pixels and, after drawing, the
          // unflipped ones.
          img.bitmap = Bitmap.createBitmap(width, height, img.bitmap.getConfig());
          
        }
        int[] rpixels = new int[pixels.length];
        
        for (int y = 0; y < height; y++) {
          for (int x = 0; x < width; x++) {
            // Reads column width-1-x of the same row, mirroring each row: with width 4, output
            // column 0 takes input column 3.
            rpixels[x + (y * width)] = pixels[x + (y * width) + width - (2 * x) - 1];
          }
        }
        
        img.bitmap.setPixels(rpixels, 0, width, 0, 0, width, height);
        reset = true;
      }


      Rect src, dst;
      switch (transform) {
        case 0:
          src = new Rect(0, 0, dw, dh);
          dst = new Rect(dx, dy, dx+dw, dy+dh);
          break;
        case 5:
          src = new Rect(0, 0, dw, dh);
          dst = new Rect(dx-dh, dy, dx+dw-dh, dy+dh);
          canvas.rotate(90, dx, dy+dh);
          break;
        case 3:
          src = new Rect(0, 0, dw, dh);
          dst = new Rect(dx-dw, dy+dh, dx, dy+dh+dh);
          canvas.rotate(180, dx, dy+dh);
          break;
        case 6:
          src = new Rect(0, 0, dw, dh);
          dst = new Rect(dx-dw, dy, dx+dw-dw, dy+dh);
          canvas.rotate(-90, dx, dy);
          break;
        case 2:
          src = new Rect(0, 0, dw, dh);
          dst = new Rect(dx, dy, dx+dw, dy+dh);
          
          break;
        case 7:
          src = new Rect(0, 0, dw, dh);
          dst = new Rect(dx-dh, dy, dx+dw-dh, dy+dh);
          canvas.rotate(90, dx, dy+dh);
          break;
        case 1:
          src = new Rect(0, 0, dw, dh);
          dst = new Rect(dx-dw, dy+dh, dx+dw-dw, dy+dh+dh);
          canvas.rotate(180, dx, dy+dh);
          break;
        case 4:
          src = new Rect(0, 0, dw, dh);
          dst = new Rect(dx-dw, dy, dx+dw-dw, dy+dh);
          canvas.rotate(-90, dx, dy);
          break;
        default:
          src = new Rect(0, 0, dw, dh);
          dst = new Rect(dx, dy, dx+dw, dy+dh);
      }
      canvas.drawBitmap(img.bitmap, src, dst, p);

      if (reset) {
        // Writes the unflipped pixels back, so the image looks the same to later draws.
        img.bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
      }
    }
    canvas.restore();
  }

  public final void drawRGB(int[] rgbData, int scanlen, int x, int y, int width, int height, boolean alpha) {
    Paint p = preparePaint(0);
    // A stride shorter than a row would make rows overlap and Canvas.drawBitmap rejects it, so the
    // call is only logged; a negative stride passes if its magnitude covers the width.
    if (Math.abs(scanlen) < width) {
      System.err.println("DRAWRGB ERROR: 0 " + scanlen+" "+x+" "+y+" "+width+" "+height+" " + alpha);
    }
    else {
      canvas.drawBitmap(rgbData, 0, scanlen, x, y, width, height, alpha, p);
    }
  }

  public final void resetColor() {
    // Resets to opaque white.
    this.color = 0x00FFFFFF;
    paint.setColor(0xFF000000 | color);
  }

  public final void translate(int dx) {
    int dy = 0;
    if ((dx | dy) != 0) {
      translateX += dx;
      translateY += dy;
      // A restoreToCount in setClip drops canvas translations made after the clip save, so those
      // are also recorded here for setClip to make again.
      if (clipSaveCount > 0)
        clipTranslateX += dx;
      canvas.translate(dx, dy);
    }
  }

  public final void drawRect(int x, int y, int w, int h) {

    // The outline covers w + 1 by h + 1 pixels.

    if ((w | h) < 0) return;

    if ((w | h) == 0) {
      fillRect(x, y, 1, 1);
    }
    else if (w == 0) {
      drawLine(x, y, x, y + h);
    }
    else if (h == 0) {
      drawLine(x, y, x + w, y);
    }
    else {
      Paint p = preparePaint(1);
      // add 0.5 for accurate coordinates
      canvas.drawRect(x + 0.5f, y + 0.5f, x + w + 0.5f, y + h + 0.5f,
                p);
    }
  }

  public final void fillArc(int x, int y, int w, int h, int a, int e) {
    Paint p = preparePaint(0);
    RectF r = new RectF(x, y, x+w, y+h);
    // useCenter true closes the arc into a filled wedge.
    canvas.drawArc(r, 360-a, -e, true, p);
  }

  public final int getHeight() {
    return this.height;
  }

  public final void fillRect(int x, int y, int w, int h) {
    Paint p = preparePaint(0);
    // No offset here, so exactly w by h pixels are covered.
    canvas.drawRect(x, y, x + w, y + h, p);
  }

  public final int getWidth() {
    return this.width;
  }

  private int clipX, clipY;

  public final void setClip(int x, int y, int w, int h) {
    try {
      int x2;
      int y2;

      x2 = w;
      y2 = h;

      // A negative origin is clamped to 0 and the size shrunk to match: x=-5, w=20 gives x=0 and a
      // width of 15.
      if (x < 0) {
        x2 += x;
        x = 0;
      }
      if (y < 0) {
        y2 += y;
        y = 0;
      }
      clipX = x;
      clipY = y;
      // The clip is capped at the canvas edge: canvasWidth 240, x=200, w=100 gives width 40.
      width = clipX + x2 < canvasWidth ? x2 : canvasWidth - clipX;
      height = clipY + y2 < canvasHeight ? y2 : canvasHeight - clipY;

      try {
        // -1 on the first call skips the restore; afterwards it drops the previous clip so REPLACE
        // below starts from the saved state.
        if (clipSaveCount > 0)
          canvas.restoreToCount(clipSaveCount);
      }
      catch (Exception ex) {
        Log.e("SetClip ERROR", "SetClip() canvas.restore Exception!!!");
      }
      clipSaveCount = canvas.save();
      // Re-applies the translation lost by the restore before clipping, so the clip is set in
      // translated coordinates.
      canvas.translate(clipTranslateX, 0);
      canvas.clipRect(clipX, clipY, clipX + width, clipY + height, Region.Op.REPLACE);
    } 
    catch (Exception ex) {
      Log.e("SetClip ERROR", ex.getMessage());
    }
  }

  public final int getClipX() {
    return this.clipX;
  }

  public final void intersectClip(int x, int y, int w, int h) {
    // A negative size makes the clip empty.
    if ((w | h) < 0) {
      w = 0;
      h = 0;
    }
    canvas.clipRect(x, y, w + x, h + y);

    // Reads the resulting intersection back from the canvas, in its current translated
    // coordinates, so getClipX, getClipY, getWidth and getHeight match it.
    clipX = canvas.getClipBounds().left;
    clipY = canvas.getClipBounds().top;
    width = canvas.getClipBounds().right - clipX;
    height = canvas.getClipBounds().bottom - clipY;
  }

  public final int getClipY() {
    return clipY;
  }
}
