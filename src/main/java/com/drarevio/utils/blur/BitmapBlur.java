/*
 * Box-blurs a bitmap, reading its pixels into one whole-image int array and writing the results
 * into a second.
 */
package com.drarevio.utils.blur;

import android.graphics.Bitmap;

public final class BitmapBlur {
  /**
   * Blurs a mutable bitmap in place with a 3x3 box, the edges clamped.
   */
  public static void blur(Bitmap bitmap) {
    int w = bitmap.getWidth();
    int h = bitmap.getHeight();
    int[] src = new int[w * h];
    int[] dst = new int[w * h];
    bitmap.getPixels(src, 0, w, 0, 0, w, h);
    for (int y = 0; y < h; y++) {
      for (int x = 0; x < w; x++) {
        int a = 0, r = 0, g = 0, b = 0;
        for (int dy = -1; dy <= 1; dy++) {
          for (int dx = -1; dx <= 1; dx++) {
            // Clamping repeats the edge pixels: at x = 0 the left neighbour is column 0 again.
            int c = src[Math.min(h - 1, Math.max(0, y + dy)) * w + Math.min(w - 1, Math.max(0, x + dx))];
            // The unsigned shift keeps alpha in 0 to 255. Each channel is summed on its own, then
            // divided by 9 with truncation.
            a += c >>> 24;
            r += (c >> 16) & 0xff;
            g += (c >> 8) & 0xff;
            b += c & 0xff;
          }
        }
        // Example: nine red values of 200, 200, 200, 200, 200, 200, 200, 200 and 201 sum to 1801,
        // which gives 200.
        dst[y * w + x] = (a / 9) << 24 | (r / 9) << 16 | (g / 9) << 8 | (b / 9);
      }
    }
    bitmap.setPixels(dst, 0, w, 0, 0, w, h);
  }
}
