/*
 * Holds an app-wide Context in a public static field that stays null until assigned.
 */
package com.drarevio.utils.ui;

import android.content.Context;

public final class AppContextHolder {
  public static Context context = null;
}
