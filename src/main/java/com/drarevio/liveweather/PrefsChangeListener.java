/*
 * Forces the renderer to update only when the city id preference changes; changes to any other key
 * are ignored.
 */
package com.drarevio.liveweather;

import android.content.SharedPreferences;

public final class PrefsChangeListener implements SharedPreferences.OnSharedPreferenceChangeListener
{
    private WallpaperRenderer renderer = null;

    public PrefsChangeListener(WallpaperRenderer renderer)
    {
        this.renderer = renderer;
    }

    @Override
    public final void onSharedPreferenceChanged(SharedPreferences preferences, String key)
    {
        if (key.equals(WallpaperPreferenceActivity.SettingsFragment.cityIdKey)) {
            renderer.forceUpdate();
        }
    }
}
