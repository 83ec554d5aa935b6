/*
 * Holds a Resources object in a public static field that BitmapRenderer.loadSvgResource reads.
 */
package com.drarevio.utils.ui;

import android.content.res.Resources;

public final class ResourcesHolder {
  public static Resources resources;
}
