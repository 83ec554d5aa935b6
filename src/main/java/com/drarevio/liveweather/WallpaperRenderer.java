/*
 * Ties a wallpaper service engine to the shared WeatherSettings singleton and to scheduled weather
 * updates. start() registers this object as a scale listener, a connectivity receiver and a
 * listener on the "wallpapersettings" preferences, then posts the WeatherUpdater on the service
 * handler one minute ahead. stop() removes each of these and any pending update posts, so it has
 * to follow start. Scale changes reach onScaleChanged, are applied on the main thread and saved,
 * and then applyAspectScaling converts stored offsets when the screen has turned by 90 degrees;
 * setScreenConfig also triggers that once a scale is known.
 */
package com.drarevio.liveweather;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import com.drarevio.render.engine.Renderer.RendererHost;
import com.drarevio.utils.MathUtils;
import com.drarevio.utils.network.NetworkUtils;

/**
 * Connects a wallpaper engine to the weather settings: schedules weather updates,
 * watches connectivity and preferences, and recalculates offsets when the screen changes.
 */
public final class WallpaperRenderer implements WeatherSettings.ScaleListener {
    WallpaperService.ServiceEngine engine;
    /**
     * Set to this only by a non-preview start, and cleared by stop only while it still points
     * here.
     */
    private WallpaperRenderer activeRenderer;

    /**
     * Wallpaper settings (preview mode).
     */
    Settings settings;
    float zoom;
    float pivotX;
    float pivotY;
    float shiftX;
    float shiftY;
    float velocityX;
    float velocityY;
    float accelX;
    /**
     * Replaced in start by 200 over the smaller screen side as MathUtils reports it, so a
     * 1080x1920 screen gives about 0.185.
     */
    float pixelScale;
    float scaleX;
    float scaleY;

    // Screen configuration
    private int orientation;
    /**
     * Both start at 1, so the width and height ratios in applyAspectScaling stay finite before
     * setScreenConfig supplies real sizes.
     */
    private int screenWidth;
    private int screenHeight;

    // Main thread handler
    private Handler handler;

    // Settings watchers
    private PrefsChangeListener prefsWatcher;
    /**
     * Reacts to every connectivity broadcast, but posts updateTask one second later only when
     * NetworkUtils reports a connection.
     */
    BroadcastReceiver connectivityReceiver;
    protected WeatherUpdater updateTask;

    public final class Settings extends RendererHost {
        boolean previewMode = false;
        WeatherData renderState = new WeatherData();
    }

    /**
     * Resets every field, then binds the engine and creates the update task around this object and
     * a handler on the main looper; scale changes run on that handler while weather updates run on
     * the service's handler.
     */
    public WallpaperRenderer(WallpaperService.ServiceEngine engine) {
        this.engine = null;
        activeRenderer = null;
        settings = null;
        zoom = 1.0f;
        pivotX = 0.0F;
        pivotY = 0.0F;
        shiftX = 0.0F;
        shiftY = 0.0F;
        velocityX = 0.0F;
        velocityY = 0.0F;
        accelX = 0.0F;
        pixelScale = 0.1F;
        scaleX = 0.0F;
        scaleY = 0.0F;
        orientation = -1;
        screenWidth = 1;
        screenHeight = 1;
        handler = null;
        prefsWatcher = null;
        connectivityReceiver = new BroadcastReceiver() {
            @Override
            public final void onReceive(Context context, Intent intent) {
                if (NetworkUtils.isNetworkConnected(WallpaperRenderer.this.engine.service)) {
                    WallpaperRenderer.this.engine.service.handler.postDelayed(updateTask, 1000L);
                }
            }
        };
        updateTask = null;
        settings = new Settings();
        this.engine = engine;
        updateTask = new WeatherUpdater(this);
        handler = new Handler(Looper.getMainLooper());
    }


    /**
     * Start the renderer: register listeners and schedule updates.
     */
    public final void start() {
        WeatherSettings.getInstance().scaleListeners.add(this);
        WallpaperConfig.getInstance().run(0);
        IntentFilter intentFilter = new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE");
        engine.service.registerReceiver(connectivityReceiver, intentFilter);
        settings.previewMode = engine.isPreview();
        if (!settings.previewMode) {
            activeRenderer = this;
        }
        prefsWatcher = new PrefsChangeListener(this);
        SharedPreferences prefs = engine.service.getSharedPreferences("wallpapersettings", Context.MODE_PRIVATE);
        prefs.registerOnSharedPreferenceChangeListener(prefsWatcher);
        // The first update runs one minute after start on the uptime clock that postAtTime uses;
        // connectivity, setUpdatesEnabled and forceUpdate can post it sooner.
        engine.service.handler.postAtTime(updateTask, SystemClock.uptimeMillis() + 60000L);
        pixelScale = 200.0F / Math.min(MathUtils.getScreenWidth(), MathUtils.getScreenHeight());
    }

    @Override
    public final void onScaleChanged(final float scaleX, final float scaleY, final float zoom) {
        // All writes happen inside a Runnable on the main-looper handler, so the fields, the save
        // and the offset recalculation run on the main thread in posting order.
        handler.post(new Runnable() {
            @Override
            public final void run() {
                WallpaperRenderer.this.scaleX = scaleX;
                WallpaperRenderer.this.scaleY = scaleY;
                WeatherSettings settings = WeatherSettings.getInstance();
                // zoom is stored before applyAspectScaling because that method reads
                // settings.zoom.
                settings.zoom = zoom;
                settings.save();
                applyAspectScaling();
            }
        });
    }

    /**
     * Takes the screen's orientation, width and height.
     */
    public final void setScreenConfig(int orientation, int width, int height) {
        this.screenWidth = width;
        this.screenHeight = height;
        this.orientation = orientation;
        // scaleY stays 0 until onScaleChanged sets a non-zero value, so no rescaling happens before
        // then.
        if (scaleY != 0.0f) {
            applyAspectScaling();
        }
    }

    /**
     * Enable or disable scheduled weather updates.
     */
    public final void setUpdatesEnabled(boolean enabled) {
        // Enabling waits one second; disabling removes every pending post of updateTask, including
        // the first one queued by start.
        if (enabled) {
            engine.service.handler.postDelayed(updateTask, 1000L);
        } else {
            engine.service.handler.removeCallbacks(updateTask);
        }
    }

    /**
     * Stop the renderer: unregister listeners, cancel scheduled updates.
     */
    public final void stop() {
        // unregisterReceiver throws if the receiver was never registered, which is why stop only
        // works after start.
        engine.service.unregisterReceiver(connectivityReceiver);
        engine.service.handler.removeCallbacks(updateTask);
        SharedPreferences prefs = engine.service.getSharedPreferences("wallpapersettings", Context.MODE_PRIVATE);
        prefs.unregisterOnSharedPreferenceChangeListener(prefsWatcher);
        if (activeRenderer == this) {
            activeRenderer = null;
        }
        WeatherSettings.getInstance().scaleListeners.remove(this);
    }

    /**
     * Applies the scaling and recomputes the offsets from the screen's aspect ratio and the device's orientation.
     */
    protected final void applyAspectScaling() {
        WeatherSettings settings = WeatherSettings.getInstance();

        // offsetsOrientation holds the orientation from the previous call. A negative value means
        // none is stored, and no conversion happens.
        int lastOrientation = settings.offsetsOrientation;
        // The screen turned by 90 degrees since the offsets were stored
        if (lastOrientation >= 0 && ((orientation == 0 || orientation == 2) && (lastOrientation == 1 || lastOrientation == 3)
                || (lastOrientation == 0 || lastOrientation == 2) && (orientation == 1 || orientation == 3))) {
            // Orientation values 0 and 2 form one group, and 1 and 3 form the other; this block
            // runs only when the stored and current values fall in different groups.
            float newX = settings.offsetX90;
            float newY = settings.offsetY90;
            float prevX = settings.offsetX;
            float prevY = settings.offsetY;
            float zoom = settings.zoom;
            // Converts only when no 90-degree offsets are stored yet and a previous offset exists;
            // otherwise the stored offsetX90 and offsetY90 pass through unchanged.
            if (newX == 0.0f && newY == 0.0f && (prevX != 0.0f || prevY != 0.0f)) {
                // xStart is half the width the scaled layout leaves free; the aspect factor is 1
                // when the screen is wider than tall, else width over height. Example: 1920x1080,
                // scaleX 0.5, zoom 1 and prevX 0.1 give xStart 0.25, xEnd 0.35, xStartNew 0.15,
                // ratio (1.778 - 1 + 0.5) / 0.5 = 2.556 and newX = 0.2 * 2.556 * 1080 / 1920 * 0.5
                // = 0.144.
                float xStart = (1.0f - (screenHeight < screenWidth ? 1.0f : (float) screenWidth / screenHeight) * (scaleX * zoom)) / 2.0f;
                float xEnd = xStart + prevX;
                float xStartNew = xStart - prevX;
                // xEnd + xStartNew equals 2 * xStart, so it nears zero when the layout fills the
                // width; the ratio would then divide by almost nothing, so prevX is kept instead.
                if (Math.abs(xStartNew + xEnd) > 0.01D) {
                    float ratio = ((float) screenWidth / screenHeight - 1.0f + xEnd + xStartNew) / (xStartNew + xEnd);
                    newX = (xEnd * ratio - xStartNew * ratio) * screenHeight / screenWidth * 0.5f;
                } else {
                    newX = prevX;
                }

                // The same conversion is applied to y, with width and height swapped.
                float yStart = (1.0f - (screenWidth < screenHeight ? 1.0f : (float) screenHeight / screenWidth) * (zoom * scaleY)) / 2.0f;
                float yEnd = yStart + prevY;
                float yStartNew = yStart - prevY;
                if (Math.abs(yEnd + yStartNew) > 0.01D) {
                    float ratio = ((float) screenHeight / screenWidth - 1.0f + yEnd + yStartNew) / (yStartNew + yEnd);
                    newY = (yEnd * ratio - ratio * yStartNew) * screenWidth / screenHeight * 0.5f;
                } else {
                    newY = prevY;
                }
            }
            settings.setOffsets(settings.zoom, newX, newY, prevX, prevY);
        }

        // Stored on every call, whether or not a conversion happened, so the next call compares
        // against this orientation; save persists it together with any new offsets.
        settings.offsetsOrientation = this.orientation;
        settings.save();
    }

    /**
     * Resets the updater, then posts it to run one second later.
     */
    public final void forceUpdate() {
        updateTask.reset();
        engine.service.handler.postDelayed(updateTask, 1000L);
    }

}
