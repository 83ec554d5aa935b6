/*
 * Static connectivity checks and actions that fetch the system service from the given context on
 * every call and keep no state. isNetworkConnected asks ConnectivityManager for the active
 * network, and the two Wi-Fi methods go through the application context's WifiManager.
 */
package com.drarevio.utils.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

public final class NetworkUtils {
  /**
   * False without a context or without a connected active network.
   */
  public static boolean isNetworkConnected(Context context) {
    if (context == null) {
      return false;
    }
    ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    // A missing manager and a missing active network both give null here, which the return turns
    // into false.
    NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
    return info != null && info.isConnected();
  }

  public static boolean isWifiEnabled(Context context) {
    WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    return wifi != null && wifi.isWifiEnabled();
  }

  /**
   * Does nothing on Android 10 and later, where apps may no longer switch Wi-Fi on.
   */
  public static void enableWifi(Context context) {
    WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    if (wifi != null) {
      wifi.setWifiEnabled(true);
    }
  }
}
