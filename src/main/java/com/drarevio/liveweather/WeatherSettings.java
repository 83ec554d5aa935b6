/*
 * Keeps the wallpaper's settings in one shared object, loaded from its own preferences file on
 * first use and written back whole by save. Code reads and writes the public fields directly and
 * saves afterwards. Zoom and offsets are changed through setOffsets, which tells the offset
 * listeners, and notifyScale relays scale changes to the scale listeners. Both listener lists are
 * copy-on-write, so listeners may be added or removed while another thread walks them.
 */
package com.drarevio.liveweather;

import android.content.Context;
import android.content.SharedPreferences;

import com.drarevio.utils.ui.AppContextHolder;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The wallpaper's settings, shared by every engine and the settings screens, kept in the
 * "wallpapersettings" preferences. Fields are changed directly; callers save() afterwards.
 */
public final class WeatherSettings {

    public enum TempUnit { Celsius, Fahrenheit }

    public enum DateOrder { MM_DD, DD_MM }

    /**
     * Part of the day as text or as symbols.
     */
    public enum TextMode { Text, Symbol }

    public interface OffsetListener {
        public void setLightPosition(float zoom, float offsetX, float offsetY);
    }

    public interface ScaleListener {
        public void onScaleChanged(float scaleX, float scaleY, float zoom);
    }

    private static WeatherSettings instance = null;

    /**
     * Server-issued id, sent with every request.
     */
    public int appBuild = 0;
    /**
     * Chosen location; -1 means none.
     */
    public int cityId = -1;
    public String cityName = "";
    /**
     * Selected theme; "" means the built-in layout.
     */
    public String hnmCode = "";
    /**
     * setHnmCode sets this when the code changes. Nothing in this class resets it, and it is saved
     * and loaded with the rest.
     */
    public boolean hnmChanged = false;
    /**
     * Animation start time (a local midnight) in milliseconds.
     */
    public long themeStartTime = 0;
    public float zoom = 1.0f;
    public float offsetX = 0.0f;
    public float offsetY = 0.0f;
    /**
     * setOffsets stores this pair along with offsetX and offsetY, but only offsetX and offsetY are
     * passed to the offset listeners.
     */
    public float offsetX90 = 0.0f;
    public float offsetY90 = 0.0f;
    /**
     * The display rotation (0..3) the offsets were stored for; negative means none.
     */
    public int offsetsOrientation = -1;
    public TempUnit temperatureUnit = TempUnit.Celsius;
    public DateOrder dateOrder = DateOrder.MM_DD;
    public boolean showDate = true;
    /**
     * Show the weekday.
     */
    public boolean showWeekday = true;
    public TextMode textMode = TextMode.Text;

    public final List<OffsetListener> offsetListeners = new CopyOnWriteArrayList<OffsetListener>();
    public final List<ScaleListener> scaleListeners = new CopyOnWriteArrayList<ScaleListener>();

    /**
     * Synchronized, so two threads making the first call build and load only one instance.
     */
    public static synchronized WeatherSettings getInstance() {
        if (instance == null) {
            instance = new WeatherSettings();
            // If the static context is not set yet, load keeps the field defaults, and later calls
            // do not load again.
            instance.load();
        }
        return instance;
    }

    private static SharedPreferences prefs() {
        // This is null while the static context is unset; load and save then do nothing.
        return AppContextHolder.context == null ? null
                : AppContextHolder.context.getSharedPreferences("wallpapersettings", Context.MODE_PRIVATE);
    }

    private void load() {
        SharedPreferences p = prefs();
        if (p == null) {
            return;
        }
        // Each read falls back to the field's current value, so a key missing from the file keeps
        // the default.
        appBuild = p.getInt("appBuild", appBuild);
        cityId = p.getInt(WallpaperPreferenceActivity.SettingsFragment.cityIdKey, cityId);
        cityName = p.getString("cityName", cityName);
        hnmCode = p.getString("hnmCode", hnmCode);
        hnmChanged = p.getBoolean("hnmChanged", hnmChanged);
        themeStartTime = p.getLong("themeStartTime", themeStartTime);
        zoom = p.getFloat("zoom", zoom);
        offsetX = p.getFloat("offsetX", offsetX);
        offsetY = p.getFloat("offsetY", offsetY);
        offsetX90 = p.getFloat("offsetX90", offsetX90);
        offsetY90 = p.getFloat("offsetY90", offsetY90);
        // offsetsOrientation is stored under the key overlayTimeNumber, which load and save must
        // both keep using, or the stored value is lost.
        offsetsOrientation = p.getInt("overlayTimeNumber", offsetsOrientation);
        // The stored strings are enum constant names, as written by name() in save.
        temperatureUnit = TempUnit.valueOf(p.getString("temperatureUnit", temperatureUnit.name()));
        dateOrder = DateOrder.valueOf(p.getString("dateOrder", dateOrder.name()));
        showDate = p.getBoolean("showDate", showDate);
        // showWeekday is stored under the key showWind.
        showWeekday = p.getBoolean("showWind", showWeekday);
        textMode = TextMode.valueOf(p.getString("textMode", textMode.name()));
    }

    /**
     * Called from the main and the render thread.
     */
    public synchronized void save() {
        // Synchronized, so concurrent saves from the main and render threads build their edits one
        // after the other; apply then writes the file asynchronously.
        SharedPreferences p = prefs();
        if (p == null) {
            return;
        }
        p.edit()
                .putInt("appBuild", appBuild)
                .putInt(WallpaperPreferenceActivity.SettingsFragment.cityIdKey, cityId)
                .putString("cityName", cityName)
                .putString("hnmCode", hnmCode)
                .putBoolean("hnmChanged", hnmChanged)
                .putLong("themeStartTime", themeStartTime)
                .putFloat("zoom", zoom)
                .putFloat("offsetX", offsetX)
                .putFloat("offsetY", offsetY)
                .putFloat("offsetX90", offsetX90)
                .putFloat("offsetY90", offsetY90)
                .putInt("overlayTimeNumber", offsetsOrientation)
                .putString("temperatureUnit", temperatureUnit.name())
                .putString("dateOrder", dateOrder.name())
                .putBoolean("showDate", showDate)
                .putBoolean("showWind", showWeekday)
                .putString("textMode", textMode.name())
                .apply();
    }

    /**
     * A different code marks the theme as changed.
     */
    public void setHnmCode(String code) {
        // Setting the same code leaves hnmChanged untouched, so an earlier true stays true.
        if (!hnmCode.equals(code)) {
            hnmChanged = true;
        }
        hnmCode = code;
    }

    /**
     * Sets the zoom and both offset pairs and passes zoom, offsetX and offsetY on. Does not save.
     */
    public void setOffsets(float zoom, float offsetX, float offsetY, float offsetX90, float offsetY90) {
        this.zoom = zoom;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        this.offsetX90 = offsetX90;
        this.offsetY90 = offsetY90;
        // Listeners are called on the caller's thread, in the order they were added.
        for (OffsetListener listener : offsetListeners) {
            listener.setLightPosition(zoom, offsetX, offsetY);
        }
    }

    public void notifyScale(float scaleX, float scaleY, float zoom) {
        // The values are passed straight through; nothing is stored or saved here.
        for (ScaleListener listener : scaleListeners) {
            listener.onScaleChanged(scaleX, scaleY, zoom);
        }
    }
}
