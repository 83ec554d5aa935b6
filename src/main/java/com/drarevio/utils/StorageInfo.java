/*
 * Reports the free space on the data partition, choosing the StatFs call by platform version.
 */
package com.drarevio.utils;

import android.os.Build;
import android.os.Environment;
import android.os.StatFs;

public final class StorageInfo {
  /**
   * Free space on the data partition in KB.
   */
  public static long getFreeSpace() {
    StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
    // getAvailableBytes exists from API 18 on; older releases multiply the block count by the
    // block size.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
      return stat.getAvailableBytes() / 1024L;
    }
    long b = stat.getBlockSize();
    // getAvailableBlocks returns an int, but b is a long, so the product is computed in long and
    // can't overflow int.
    return stat.getAvailableBlocks() * b / 1024L;
  }
}
