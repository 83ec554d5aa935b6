/*
 * Gives other packages three string resource ids from the app's generated R class, grouped under
 * StringIds.
 */
package com.drarevio.utils;

import com.drarevio.liveweather.R;

/**
 * Resource ids used by the set-wallpaper activities.
 */
public final class AppResourceIds {
    public static final class StringIds {
        public static final int desktopStartFailed = R.string.desktopStartFailed;
        public static final int clickwallpaperPre = R.string.clickwallpaperPre;
        public static final int clickwallpaperPost = R.string.clickwallpaperPost;
    }
}
