/*
 * Rasterizes SVG documents into Bitmaps that fit a target box while keeping the document's aspect
 * ratio. loadSvgResource decodes a resource's bytes through ResourceDecryptor, using
 * ResourcesHolder.resources, and renders them at scale 1.
 */
package com.drarevio.utils.ui;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.caverock.androidsvg.SVG;
import com.drarevio.utils.crypto.ResourceDecryptor;

import java.io.ByteArrayInputStream;

public final class BitmapRenderer {
  public static Bitmap loadSvgResource(int resId, int dstWidth, int dstHeight, Bitmap.Config config) {
    Bitmap bitmap = null;

    // Any exception during loading, parsing or rendering is swallowed, and the method returns
    // null.
    try {
        final SVG svg = SVG.getFromInputStream(new ByteArrayInputStream(ResourceDecryptor.loadEncryptedResource(ResourcesHolder.resources, resId)));
        bitmap = renderSvg(svg, dstWidth, dstHeight, 1.f, config);
    } catch (Exception e) {

    }

    return bitmap;
  }

  public static Bitmap renderSvg(SVG svg, int dstWidth, int dstHeight, float scale, Bitmap.Config config) {
    float srcAspect = svg.getDocumentWidth() / svg.getDocumentHeight();
    float dstAspect = (float)dstWidth / dstHeight;

    final int w, h;
    // Fits inside the target while keeping the document's width/height ratio. For example, a 200x100
    // target with ratio 1.0 at scale 1 gives h = 100, w = 100.
    if (srcAspect > dstAspect) {
      // The source is wider than the target, so width fills it: a 100x200 target with ratio 2.0 at
      // scale 1 gives w = 100, h = 50.
      w = (int)(dstWidth * scale);
      h = (int)(w / srcAspect);
    } else {
      h = (int)(dstHeight * scale);
      w = (int)(h * srcAspect);
    }

    Bitmap bitmap = null;
 
    // If either side truncates to 0, null is returned instead of a bitmap.
    if (h != 0 && w != 0) {
        bitmap = Bitmap.createBitmap(w, h, config);

        final Canvas canvas = new Canvas(bitmap);

        // These setters change the caller's SVG object, so its document size stays w by h after
        // the call.
        svg.setDocumentHeight(h);
        svg.setDocumentWidth(w);

        svg.renderToCanvas(canvas);
    }
    return bitmap;
  }
}
