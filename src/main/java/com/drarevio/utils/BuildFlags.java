/*
 * Static helpers that report a fixed build flag and read device and package facts from the Android
 * framework.
 */
package com.drarevio.utils;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

/**
 * Build-wide flags and device facts.
 */
public final class BuildFlags {
  /**
   * Whether this build uses the alternate text set (weekdays, parts of day, messages). This build
   * uses the default set.
   */
  public static boolean isAltBuild() {
    return false;
  }

  public static String getAndroidId(Context context) {
    // Reads the secure settings value for ANDROID_ID through the context's content resolver.
    return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
  }

  public static String getModel() {
    return Build.MODEL;
  }

  public static String getManufacturer() {
    return Build.MANUFACTURER;
  }

  public static String getAppVersion(Context context) {
    // Any failure, such as the package not being found, returns an empty string instead of
    // throwing.
    try {
      return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
    } catch (Exception e) {
      return "";
    }
  }
}
