/*
 * Checks that DesktopActivity starts the system live-wallpaper picker with this app's
 * WallpaperService preselected and finishes, and that it shows a toast and still finishes when no
 * activity can handle the picker intent.
 */
package com.drarevio.utils.wallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DesktopActivityTest {

    @Test
    public void launcherOpensThePickerOnThisAppsWallpaper() {
        DesktopActivity activity = Robolectric.buildActivity(DesktopActivity.class).setup().get();
        Intent picker = shadowOf(activity).getNextStartedActivity();
        assertEquals(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER, picker.getAction());
        // The component's package is com.drarevio.liveweather, not the package this activity lives
        // in.
        assertEquals(new ComponentName("com.drarevio.liveweather", "com.drarevio.liveweather.WallpaperService"),
                picker.getParcelableExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void launcherToastsWhenTheDeviceHasNoPicker() {
        // With activity checking on, Robolectric throws ActivityNotFoundException for intents no
        // activity resolves, which simulates a device without a picker.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        DesktopActivity activity = Robolectric.buildActivity(DesktopActivity.class).setup().get();
        assertEquals("Could not open the live wallpaper picker", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }
}
