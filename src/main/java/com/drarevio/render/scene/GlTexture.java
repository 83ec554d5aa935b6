/*
 * Wraps one OpenGL ES 2D texture name and fills it from a source chosen in load(): an SVG rendered
 * into a power-of-two bitmap (from a file path or a resource), an ETC1 stream decoded and uploaded
 * level by level when mipmapping, or a bitmap decoded from a resource or supplied directly. The
 * constructor used fixes the source, and setNoise and markForReload change how load treats SVG
 * sources. load generates, binds, fills and unbinds the texture, so it must run where the GL
 * context is current. bind() then selects the texture for drawing and release() deletes its name.
 * reload() releases and loads again, but only after markForReload.
 */
package com.drarevio.render.scene;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.opengl.ETC1;
import android.opengl.GLES20;
import android.opengl.GLUtils;

import com.caverock.androidsvg.PreserveAspectRatio;
import com.caverock.androidsvg.SVG;
import com.caverock.androidsvg.SVGParseException;
import com.drarevio.utils.MathUtils;
import com.drarevio.utils.ui.AppContextHolder;
import com.drarevio.utils.ui.ResourcesHolder;
import com.drarevio.utils.blur.BitmapBlur;
import com.drarevio.utils.crypto.BitmapStore;
import com.drarevio.utils.crypto.ResourceStrings;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;

/**
 * One OpenGL ES 2D texture. Its pixels come from one of four sources, picked in load(): an SVG
 * file, an SVG resource, an ETC1 resource (when mipmapped) or a decoded bitmap resource.
 */
public final class GlTexture implements TextureSource {

  /**
   * One-slot buffer holding the GL texture name generated in load; bind and release read slot 0.
   */
  protected IntBuffer textureIds;

  /**
   * -1 means no resource; the resource constructors overwrite it.
   */
  protected int resourceId;

  protected boolean mipmap;

  protected boolean svg;

  /**
   * When set, the intermediate bitmaps and decode options use RGB_565 instead of ARGB_8888.
   */
  private boolean rgb565;

  protected String svgPath;

  /**
   * Multiplies the SVG document's own width and height before they are rounded up to a power of
   * two.
   */
  protected float scale;

  /**
   * When non-null, the non-SVG branch of load uploads this bitmap instead of decoding resourceId,
   * then clears the field.
   */
  protected Bitmap bitmap;

  protected boolean noise;

  protected float noiseScaleX;

  protected float noiseScaleY;

  protected int noiseSeed;

  /**
   * Set by markForReload; besides enabling reload(), it makes load clamp the SVG size to
   * MathUtils.getMaxWidth/getMaxHeight before rounding.
   */
  protected boolean needsReload;

  /**
   * Package-private so TextureRegistry can set it; it selects GL_MIRRORED_REPEAT only for textures
   * that are not mipmapped.
   */
  boolean mirrored;

  /**
   * Pixel array reused by every SVG load; it only grows, to the largest width*height seen, until
   * clearSharedPixels drops it.
   */
  private static IntBuffer sharedPixels;

  protected static BitmapFactory.Options decodeOptions;

  static {
    decodeOptions = new BitmapFactory.Options();
    // inScaled false keeps decoded bitmaps at their stored pixel size rather than scaling them to
    // screen density, so the power-of-two check in load sees the real dimensions.
    decodeOptions.inScaled = false;
    GlTexture.sharedPixels = null;
  }

  public GlTexture() {
    this.textureIds = IntBuffer.allocate(1);
    this.resourceId = -1;
    this.mipmap = false;
    this.svg = false;
    this.rgb565 = false;
    this.svgPath = null;
    this.scale = 1.0f;
    this.bitmap = null;
    this.noise = false;
    this.noiseScaleX = 0.0f;
    this.noiseScaleY = 1.0f;
    this.noiseSeed = 0;
    this.needsReload = false;
    this.mirrored = false;
  }

  /**
   * SVG resource texture; an integer second argument widens to float and picks this overload
   * rather than the mipmap one.
   */
  public GlTexture(final int resource_id,
      final float scale,
      final boolean hiColor) {
    
    this.textureIds = IntBuffer.allocate(1);
    this.resourceId = -1;
    this.mipmap = false;
    this.svg = false;
    this.rgb565 = false;
    this.svgPath = null;
    this.scale = 1.0f;
    this.bitmap = null;
    this.noise = false;
    this.noiseScaleX = 0.0f;
    this.noiseScaleY = 1.0f;
    this.noiseSeed = 0;
    this.needsReload = false;
    this.mirrored = false;

    this.resourceId = resource_id;
    this.scale = scale;
    this.svg = true;
    this.rgb565 = hiColor;
  }

  /**
   * Bitmap resource texture; with mipmaping true and no bitmap supplied, load reads the resource
   * as ETC1 data instead.
   */
  public GlTexture(final int resource_id,
      final boolean mipmaping,
      final boolean hiColor) {
    
    this.textureIds = IntBuffer.allocate(1);
    this.resourceId = -1;
    this.mipmap = false;
    this.svg = false;
    this.rgb565 = false;
    this.svgPath = null;
    this.scale = 1.0f;
    this.bitmap = null;
    this.noise = false;
    this.noiseScaleX = 0.0f;
    this.noiseScaleY = 1.0f;
    this.noiseSeed = 0;
    this.needsReload = false;
    this.mirrored = false;

    this.resourceId = resource_id;
    this.mipmap = mipmaping;
    this.rgb565 = hiColor;
  }

  /**
   * SVG file texture; the non-null path makes load read the file, and resourceId stays -1.
   */
  public GlTexture(final String filename,
      final float scale,
      final boolean hiColor) {
    
    this.textureIds = IntBuffer.allocate(1);
    this.resourceId = -1;
    this.mipmap = false;
    this.svg = false;
    this.rgb565 = false;
    this.svgPath = null;
    this.scale = 1.0f;
    this.bitmap = null;
    this.noise = false;
    this.noiseScaleX = 0.0f;
    this.noiseScaleY = 1.0f;
    this.noiseSeed = 0;
    this.needsReload = false;
    this.mirrored = false;

    this.svgPath = filename;
    this.scale = scale;
    this.rgb565 = hiColor;
  }

  /**
   * Rounds up to a power of two through log2. Example: i=5 gives d≈2.32, n=2 and (int)(d+0.95)=3,
   * which differs, so n=3 and the result is 8; i=4 gives d=2 and both values are 2, so the result
   * is 4. The exponent rises only when d has a fractional part of at least 0.05.
   */
  private static int nextPowerOfTwo(final int i) {
    final double d = Math.log(i) / Math.log(2.0);
    int n = (int)d;
    // Handles negative exponents, such as i=0, where log gives -Infinity; that case still ends at
    // n=1 and returns 2.
    if (n < 0) {
      n = 0;
    }
    if (n != (int)(d + 0.95)) {
      ++n;
    }
    return (int)Math.pow(2.0, n);
  }

  /**
   * Parses a 16-byte ETC1 header and then the encoded blocks, decodes them to RGB and copies them
   * into an opaque bitmap. Returns null on a short or invalid header, on truncated data, or when
   * the resource is not found.
   */
  private Bitmap loadEtc1(final Resources res, final int resourceId) {
    Bitmap result = null;
    try {
      // The whole resource is read into memory first, so each later read is served from that byte
      // array.
      final ByteArrayInputStream in = new ByteArrayInputStream(ResourceDecryptor.readEncrypted(res,
          resourceId,
          ResourceStrings.getInstance().getString(4) + '\''
              + ResourceStrings.getInstance().getString(5)));
      
      final byte[] buffer = new byte[4096];
      int read;
      int toRead;
      int total;
      // A ByteArrayInputStream returns fewer bytes only at the end of its data, so a result under
      // 16 means the header is incomplete.
      if ((read = in.read(buffer, 0, 16)) != 16) {
        result = null;
      }
      else {
        // ETC1's helpers work on direct buffers, so the header bytes are copied into one and
        // rewound before use.
        final ByteBuffer header = ByteBuffer.allocateDirect(16).order(ByteOrder.nativeOrder())
            .put(buffer, 0, 16);
        header.position(0);
        if (!ETC1.isValid(header)) {
          result = null;
        }
        else {
          final int width = ETC1.getWidth(header);
          final int height = ETC1.getHeight(header);
          // Example: a 256x256 image is 4096 blocks of 4x4 pixels at 8 bytes each, so dataSize is
          // 32768 and the loop reads it in eight 4096-byte chunks.
          final int dataSize = ETC1.getEncodedDataSize(width, height);
          final ByteBuffer data = ByteBuffer.allocateDirect(dataSize).order(ByteOrder.nativeOrder());
          total = 0;
          while (total < dataSize) {
            toRead = Math.min(buffer.length, dataSize - total);
            read = in.read(buffer, 0, toRead);
            // A short chunk means the stream ended early; returning null discards the partly
            // filled buffer.
            if (read != toRead) {
              return null;
            }
            data.put(buffer, 0, read);
            total += read;
          }
          data.position(0);
          // Three bytes per pixel with a row stride of width*3, matching the pixelSize and stride
          // passed to decodeImage; the 256x256 example needs 196608 bytes.
          final ByteBuffer decoded = ByteBuffer.allocateDirect(width * height * 3)
              .order(ByteOrder.nativeOrder());
          ETC1.decodeImage(data, decoded, width, height, 3, width * 3);
          result = Bitmap.createBitmap(width,
              height,
              this.rgb565 ? Bitmap.Config.RGB_565 : Bitmap.Config.ARGB_8888);
          
          // Pixels are read back in row-major order, with three relative gets per pixel taken as
          // red, green and blue, and alpha forced to 255.
          for (int i = 0; i < height; ++i) {
            for (int j = 0; j < width; ++j) {
              result.setPixel(j,
                  i,
                  Color.argb(255,
                      0xFF & decoded.get(),
                      0xFF & decoded.get(),
                      0xFF & decoded.get()));
            }
          }
        }
      }
    }
    catch (final Resources.NotFoundException nfe) {
      nfe.printStackTrace();
    }
    return result;
  }

  /**
   * Uploads bmp as level 0, then halves both sides with filtering for each further level until one
   * side reaches 1. Example: 8x2 uploads 8x2 and then 4x1, and stops because h is 1. The method
   * takes ownership: the passed bitmap and every scaled copy are recycled.
   */
  private static void uploadMipmaps(Bitmap bmp) {
    int h = bmp.getHeight();
    int w = bmp.getWidth();
    int i = 0;
    while (h > 0 || w > 0) {
      GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, i, bmp, 0);
      if (h == 1 || w == 1) {
        bmp.recycle();
        break;
      }
      ++i;
      h /= 2;
      w /= 2;
      final Bitmap newBmp = Bitmap.createScaledBitmap(bmp, w, h, true);
      bmp.recycle();
      bmp = newBmp;
    }
  }

  /**
   * Lets the shared SVG pixel array be garbage-collected; the next SVG load allocates it again.
   */
  public static void clearSharedPixels() {
    sharedPixels = null;
  }

  public static void unbind() {
    GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
  }

  /**
   * Deletes the name in textureIds; a later load generates a fresh name.
   */
  @Override
  public final void release() {
    GLES20.glDeleteTextures(1, this.textureIds);
  }

  /**
   * Turns on the multiply noise pass, which load applies only in its SVG branch, so it must be
   * called before load.
   */
  public final void setNoise(final float scaleX, final float scaleY, final int noiseSeed) {
    this.noise = true;
    this.noiseScaleX = scaleX;
    this.noiseScaleY = scaleY;
    this.noiseSeed = noiseSeed;
  }

  @Override
  public final void load(final Resources res) {
    // Each call generates a new name, which is why reload() releases the old one first.
    GLES20.glGenTextures(1, this.textureIds);
    GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, this.textureIds.get(0));
    // svgPath takes precedence over the svg resource flag when both are set.
    if (this.svgPath != null || this.svg) {
      ByteArrayInputStream inputStream = null;
      try {
        SVG document;
        if (this.svgPath != null) {
          inputStream = new ByteArrayInputStream(com.drarevio.utils.crypto.ResourceDecryptor.loadEncryptedFile(this.svgPath));
          document = SVG.getFromInputStream(inputStream);
        }
        else {
          inputStream = new ByteArrayInputStream(com.drarevio.utils.crypto.ResourceDecryptor.loadEncryptedResource(ResourcesHolder.resources,
              this.resourceId));
          document = SVG.getFromInputStream(inputStream);
        }
        // Example: a 300x150 document at scale 2 gives 600x300, which is rounded up to 1024x512.
        int w = (int)(document.getDocumentWidth() * this.scale);
        int h = (int)(document.getDocumentHeight() * this.scale);
        if (this.needsReload) {
          w = Math.min(w, MathUtils.getMaxWidth());
          h = Math.min(h, MathUtils.getMaxHeight());
        }
        w = nextPowerOfTwo(w);
        h = nextPowerOfTwo(h);
        final Bitmap temp = Bitmap.createBitmap(w,
            h,
            this.rgb565 ? Bitmap.Config.RGB_565 : Bitmap.Config.ARGB_8888);
        
        document.setDocumentWidth(w);
        document.setDocumentHeight(h);
        // STRETCH makes the drawing fill the power-of-two bitmap even when its aspect ratio
        // differs from the document's.
        document.setDocumentPreserveAspectRatio(PreserveAspectRatio.STRETCH);
        final Canvas canvas = new Canvas(temp);
        document.renderToCanvas(canvas);
        // Resets the canvas matrix so the noise pass below draws in plain bitmap coordinates.
        canvas.setMatrix(new Matrix());
        if (this.noise) {
          // The noise bitmap is cached in "noise.dat" and is rebuilt and saved only when it is
          // missing or smaller than w by h in either dimension.
          boolean create = true;
          Bitmap noiseBmp = BitmapStore.loadBitmap(AppContextHolder.context,
              "noise.dat",
              Bitmap.Config.ARGB_8888);
          
          if (noiseBmp != null) {
            final int noiseW = noiseBmp.getWidth();
            final int noiseH = noiseBmp.getHeight();
            if (noiseW >= w && noiseH >= h) {
              create = false;
            }
          }
          if (create) {
            noiseBmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            // Starts as opaque mid-grey (127) before BitmapBlur.blur runs on it; under MULTIPLY, a
            // value of 127 scales a channel to about half.
            new Canvas(noiseBmp).drawARGB(255, 127, 127, 127);
            BitmapBlur.blur(noiseBmp);
            BitmapStore.saveBitmap(AppContextHolder.context, noiseBmp, "noise.dat");
          }
          final Paint paint = new Paint();
          paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.MULTIPLY));
          // Drawn at the origin; a cached bitmap larger than the texture is clipped to the canvas.
          canvas.drawBitmap(noiseBmp, new Matrix(), paint);
          // Recycled right after drawing, whether it was loaded or created; the saved file remains
          // for later loads.
          noiseBmp.recycle();
        }
        // Allocated only when missing or too small, so one array serves every later SVG of equal
        // or smaller size.
        final int memNeeded = temp.getWidth() * temp.getHeight();
        if (GlTexture.sharedPixels == null || GlTexture.sharedPixels.capacity() < memNeeded) {
          GlTexture.sharedPixels = IntBuffer.allocate(memNeeded);
        }
        temp.getPixels(GlTexture.sharedPixels.array(),
            0,
            temp.getWidth(),
            0,
            0,
            temp.getWidth(),
            temp.getHeight());
        
        // Uploads only level 0; the glGenerateMipmap call below fills the remaining levels.
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, temp, 0);
      }
      catch (final SVGParseException e) {
        e.printStackTrace();
      }
      catch (final RuntimeException e2) {
        e2.printStackTrace();
      }
      finally {
        // Close errors are ignored because the stream holds only memory.
        if (inputStream != null) {
          try {
            inputStream.close();
          }
          catch (final IOException ex) {}
        }
      }
    }
    else if (this.bitmap == null && this.mipmap) {
      final Bitmap temp = this.loadEtc1(res, this.resourceId);
      final int w = nextPowerOfTwo(temp.getWidth());
      final int h = nextPowerOfTwo(temp.getHeight());
      if (w != temp.getWidth() || h != temp.getHeight()) {
        throw new IllegalArgumentException("PO2");
      }
      // uploadMipmaps recycles temp and every level it creates.
      uploadMipmaps(temp);
    }
    else {
      // decodeOptions is static and shared, so its config is set to this texture's rgb565 choice
      // before every decode.
      GlTexture.decodeOptions.inPreferredConfig = this.rgb565 ? Bitmap.Config.RGB_565
          : Bitmap.Config.ARGB_8888;
      
      final Bitmap temp = (this.bitmap == null)
          ? BitmapFactory.decodeResource(res, this.resourceId, GlTexture.decodeOptions)
          : this.bitmap;
      
      final IntBuffer pixels = IntBuffer.allocate(temp.getWidth() * temp.getHeight());
      temp.getPixels(pixels.array(),
          0,
          temp.getWidth(),
          0,
          0,
          temp.getWidth(),
          temp.getHeight());
      
      final int w = nextPowerOfTwo(temp.getWidth());
      final int h = nextPowerOfTwo(temp.getHeight());
      // Both sides must already be powers of two, because this path, unlike the SVG path, does not
      // resize.
      if (w != temp.getWidth() || h != temp.getHeight()) {
        throw new IllegalArgumentException("PO2");
      }
      GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, temp, 0);
    }
    // Mipmapped textures always repeat; the mirrored flag is honoured only in the other branch.
    if (this.mipmap) {
      GLES20.glGenerateMipmap(GLES20.GL_TEXTURE_2D);
      GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR_MIPMAP_NEAREST);
      GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
      GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_REPEAT);
      GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_REPEAT);
    }
    else {
      // This branch also builds a mipmap chain, after the wrap mode is set, and filters linearly
      // between levels.
      GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR_MIPMAP_LINEAR);
      GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
      if (this.mirrored) {
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_MIRRORED_REPEAT);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_MIRRORED_REPEAT);
      }
      else {
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_REPEAT);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_REPEAT);
      }
      GLES20.glGenerateMipmap(GLES20.GL_TEXTURE_2D);
    }
    // Leaves GL_TEXTURE_2D unbound, so bind() must be called before drawing.
    GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
    // A supplied bitmap serves one load only; later loads decode resourceId.
    this.bitmap = null;
  }

  /**
   * Does nothing until markForReload has been called; after that, every call releases and reloads,
   * since this class never clears the flag.
   */
  public final void reload(final Resources res) {
    if (this.needsReload) {
      this.release();
      this.load(res);
    }
  }

  public final void markForReload() {
    this.needsReload = true;
  }

  public final void bind() {
    GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, this.textureIds.get(0));
  }
}
