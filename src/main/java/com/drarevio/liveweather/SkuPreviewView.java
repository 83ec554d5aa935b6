/*
 * Loads a theme's SVG preview from an encrypted file in the app-private directory named after the
 * sku, renders it to a bitmap sized to the view, and draws that bitmap centred. setSku swaps the
 * picture and forces a redraw. onDraw renders again only when the view size changes or a new
 * picture was set.
 */
package com.drarevio.liveweather;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

import com.caverock.androidsvg.SVG;
import com.drarevio.utils.crypto.ResourceDecryptor;
import com.drarevio.utils.ui.BitmapRenderer;

import java.io.ByteArrayInputStream;

/**
 * Shows a theme's preview picture, the one PreviewDataLoader loads, fitted and centred. Draws
 * nothing when the picture can't be read.
 */
public final class SkuPreviewView extends View {
    private SVG svg = null;
    private Bitmap bitmap = null;
    private int bitmapWidth = 0;
    private int bitmapHeight = 0;

    public SkuPreviewView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSku(String sku) {
        try {
            // The path is the sku's private directory followed by a fixed name from SfsText;
            // getDir creates that directory if it is missing.
            svg = SVG.getFromInputStream(new ByteArrayInputStream(ResourceDecryptor.loadEncryptedFile(
                    getContext().getDir(sku, Context.MODE_PRIVATE) + SfsText.getInstance().lookupText(24))));
        } catch (Exception e) {
            // Any exception while reading or parsing leaves no picture, so onDraw returns without
            // drawing.
            svg = null;
        }
        // Dropping the old bitmap makes onDraw render the new picture even when the view size is
        // unchanged.
        bitmap = null;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (svg == null || getWidth() == 0 || getHeight() == 0) {
            return;
        }
        // Rendered once per view size.
        if (bitmap == null || bitmapWidth != getWidth() || bitmapHeight != getHeight()) {
            bitmapWidth = getWidth();
            bitmapHeight = getHeight();
            bitmap = BitmapRenderer.renderSvg(svg, bitmapWidth, bitmapHeight, 1f, Bitmap.Config.ARGB_8888);
        }
        if (bitmap != null) {
            // The offsets centre a bitmap smaller than the view; for example, a 200-wide bitmap in
            // a 300-wide view starts at x 50.
            canvas.drawBitmap(bitmap, (getWidth() - bitmap.getWidth()) / 2f,
                    (getHeight() - bitmap.getHeight()) / 2f, null);
        }
    }
}
