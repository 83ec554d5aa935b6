/*
 * Looks up a wallpaper service through PackageManager, with the query limited to the calling app's
 * own package.
 */
package com.drarevio.utils.wallpaper;

import android.content.Context;
import android.content.Intent;
import android.service.wallpaper.WallpaperService;

/**
 * Finds this app's live-wallpaper service.
 */
public final class WallpaperResolver {
    /** Class name of the package's first service that answers the live-wallpaper action. */
    public static String resolve(Context context) {
        final Intent intent = new Intent(WallpaperService.SERVICE_INTERFACE).setPackage(context.getPackageName());
        // If the query finds nothing, the list is empty and get(0) throws
        // IndexOutOfBoundsException.
        return context.getPackageManager().queryIntentServices(intent, 0).get(0).serviceInfo.name;
    }
}
