/*
 * Reads the display metrics of the application context on every call, so the values follow
 * rotation. AppContextHolder.context must be set before any of these methods runs. The max sizes
 * and the offset scales all equal the screen size in pixels.
 */
package com.drarevio.utils;

import android.content.Context;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import com.drarevio.utils.ui.AppContextHolder;

/**
 * Screen sizes in the current orientation and the scales derived from them.
 */
public final class MathUtils {
  public static int getScreenWidth() {
    return metrics().widthPixels;
  }

  public static int getScreenHeight() {
    return metrics().heightPixels;
  }

  /**
   * Cap for the width of textures rendered to the screen size.
   */
  public static int getMaxWidth() {
    return getScreenWidth();
  }

  public static int getMaxHeight() {
    return getScreenHeight();
  }

  /**
   * Pixels per offset unit: offsets are fractions of the screen.
   */
  public static float getOffsetScaleX() {
    // Example: an offset of 0.5 on a screen 1080 pixels wide is 540 pixels.
    return getScreenWidth();
  }

  public static float getOffsetScaleY() {
    return getScreenHeight();
  }

  /**
   * Animation time advanced per frame. The same for every duration, since the animation time is
   * kept within a few seconds of real time anyway.
   */
  public static double getTimeStep(int hours) {
    return 0.0032;
  }

  /**
   * Pixels of the button icon size, 32 dp.
   */
  public static float dpToPixels(Context context) {
    // On a display of density 2.0 this gives 64 pixels.
    return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 32.0f, context.getResources().getDisplayMetrics());
  }

  private static DisplayMetrics metrics() {
    return AppContextHolder.context.getResources().getDisplayMetrics();
  }
}
