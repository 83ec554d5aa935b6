/*
 * Builds a change-live-wallpaper intent that names one wallpaper service by package and class, and
 * starts it from the caller's activity so that activity's onActivityResult receives the picker's
 * outcome.
 */
package com.drarevio.utils.wallpaper;

import android.app.Activity;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Intent;

/**
 * Opens the system's live-wallpaper picker on a given wallpaper service.
 */
public final class ShortcutCreator {
    /**
     * The result comes back with request code 1. Throws ActivityNotFoundException when the
     * device has no picker.
     */
    public static void launch(Activity activity, String packageName, String className) {
        final Intent intent = new Intent(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER)
                .putExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT, new ComponentName(packageName, className));
        activity.startActivityForResult(intent, 1);
    }
}
