/*
 * Exercises the live-wallpaper service end to end under Robolectric. An engine is created and
 * attached as the system would do it, the GL callbacks are driven by hand, and the texture keys of
 * the meshes the scene marks for drawing show what appears on screen. Helpers build forecast data
 * and deliver it the way the fetch task does, by copying it into the settings' render state and
 * notifying the callbacks. Other tests check how stored offsets follow orientation, the updater's
 * retry delays, which fetch results replace the cached data, and that a city key change clears the
 * data and reschedules the update.
 */
package com.drarevio.liveweather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.PixelFormat;
import android.os.Looper;

import com.drarevio.render.scene.RenderScene;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Predicate;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class WallpaperServiceTest {

    @Before
    public void freshSettings() {
        ReflectionHelpers.setStaticField(WeatherSettings.class, "instance", null);
    }

    /** The service and its engine as the system creates and attaches them (BUILD.md). */
    static WallpaperService.ServiceEngine createEngine() throws Exception {
        // setupService runs the service's onCreate, so onCreateEngine has a running service behind
        // it.
        WallpaperService service = Robolectric.setupService(WallpaperService.class);
        WallpaperService.ServiceEngine engine = (WallpaperService.ServiceEngine) service.onCreateEngine();
        Field unsafeField = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
        unsafeField.setAccessible(true);
        Object unsafe = unsafeField.get(null);
        // allocateInstance builds the framework's engine wrapper without running any constructor;
        // only mIsPreview is then set, so the engine sees a wallpaper that is not a preview.
        Object wrapper = unsafe.getClass().getMethod("allocateInstance", Class.class).invoke(unsafe,
                Class.forName("android.service.wallpaper.WallpaperService$IWallpaperEngineWrapper"));
        ReflectionHelpers.setField(wrapper, "mIsPreview", false);
        ReflectionHelpers.setField(engine, "mIWallpaperEngine", wrapper);
        // Runs the engine's own creation with its surface holder once the wrapper is in place; the
        // tests reach weather, glue and loader through this engine afterwards.
        engine.onCreate(engine.getSurfaceHolder());
        return engine;
    }

    /** Texture keys (the N of img N) of the meshes the scene draws. */
    static List<Integer> drawn(RenderScene scene) {
        // renderables and dirtyFlags are parallel lists: flag i says whether mesh i is drawn this
        // frame, so only flagged meshes add a key.
        List<?> meshes = ReflectionHelpers.getField(scene, "renderables");
        List<Boolean> flags = ReflectionHelpers.getField(scene, "dirtyFlags");
        List<Integer> keys = new ArrayList<>();
        for (int i = 0; i < meshes.size(); i++) {
            if (flags.get(i)) {
                keys.add(ReflectionHelpers.<Integer>getField(meshes.get(i), "textureId"));
            }
        }
        return keys;
    }

    /** Drives GL frames (the render thread produces in between) until the drawn sprites match. */
    static List<Integer> drawUntil(WallpaperService.ServiceEngine engine, Predicate<List<Integer>> done) throws Exception {
        List<Integer> keys = null;
        // Up to 500 frames with 10 ms sleeps give the render thread about five seconds; the last
        // keys are returned even if the predicate never held, so callers assert on them
        // afterwards.
        for (int frame = 0; frame < 500; frame++) {
            engine.glue.onDrawFrame(null);
            // Runs callbacks the frame posted to the main thread before the scene is inspected.
            ShadowLooper.idleMainLooper();
            keys = drawn(engine.loader.scene);
            if (done.test(keys)) {
                break;
            }
            Thread.sleep(10);
        }
        return keys;
    }

    static boolean noDigit(List<Integer> keys) {
        // Digit sprites use keys 100 to 109, one per digit value.
        for (int n = 100; n <= 109; n++) {
            if (keys.contains(n)) {
                return false;
            }
        }
        return true;
    }

    static WallpaperService.ServiceEngine showEngine() throws Exception {
        WallpaperService.ServiceEngine engine = createEngine();
        // Surface size, visibility and the GL surface callbacks come in the order the system sends
        // them when the wallpaper is shown.
        engine.onSurfaceChanged(engine.getSurfaceHolder(), PixelFormat.RGBX_8888, 1080, 1920);
        engine.onVisibilityChanged(true);
        engine.glue.onSurfaceCreated(null, null);
        engine.glue.onSurfaceChanged(null, 1080, 1920);
        return engine;
    }

    @Test
    public void builtInLayoutIsDrawnWithNoDataOverlay() throws Exception {
        WallpaperService.ServiceEngine engine = showEngine();
        // Waits for background and no-data overlay together with no digits, since the first frames
        // may not yet hold every sprite.
        List<Integer> keys = drawUntil(engine, k -> k.contains(110) && k.contains(33) && noDigit(k));
        assertTrue("background " + keys, keys.contains(110));
        assertTrue("no-data overlay " + keys, keys.contains(33));
        assertTrue("no digit " + keys, noDigit(keys));
        assertFalse("no update-required overlay", keys.contains(34));

        engine.onVisibilityChanged(false);
        // Destroying the engine must remove the posted update task and unregister the scale
        // listeners, as the asserts below check.
        engine.onDestroy();
        assertFalse(engine.service.handler.hasCallbacks(engine.weather.updateTask));
        assertTrue(WeatherSettings.getInstance().scaleListeners.isEmpty());
    }

    /**
     * Humidity is fixed at 60, so only the fields passed in change the digits the tests count.
     */
    static WeatherData.ForecastDay day(long day, float temp, float clouds, float wind, int condId) {
        WeatherData.ForecastDay d = new WeatherData.ForecastDay();
        d.day = day;
        d.temp = temp;
        d.humidity = 60;
        d.cloudiness = clouds;
        d.windSpeed = wind;
        d.condId = condId;
        return d;
    }

    static WeatherData weather(WeatherData.ForecastDay... days) {
        WeatherData data = new WeatherData();
        data.dataValid = true;
        data.updateTime = System.currentTimeMillis();
        data.elapsedTime = 3600;
        data.forecast = days;
        return data;
    }

    /** As WeatherFetchTask delivers accepted data: copied into the settings' data, then notified. */
    static void deliver(WallpaperService.ServiceEngine engine, WeatherData data) {
        // renderState is read by the renderer, so copying into it and notifying is enough for a
        // later frame to show the data.
        engine.weather.settings.renderState.copyFrom(data);
        engine.weather.settings.notifyCallbacks();
    }

    @Test
    public void deliveredForecastShowsEachDay() throws Exception {
        WallpaperService.ServiceEngine engine = showEngine();
        // Waiting for the no-data overlay first makes sure the layout is loaded before data
        // arrives.
        drawUntil(engine, k -> k.contains(33));
        // Thursday 2024-03-07, Monday 03-18 and Friday 03-29, at noon UTC.
        deliver(engine, weather(day(1709812800L, 23.4f, 45, 7.2f, 800),
                day(1710763200L, -8f, 100, 12, 501), day(1711713600L, 16f, 9, 3, 601)));
        // Per day: temperature, cloudiness, wind speed, then the date month/day (MM_DD).
        int[] digits = {2, 3, 4, 5, 7, 0, 3, 0, 7,
                8, 1, 0, 0, 1, 2, 0, 3, 1, 8,
                1, 6, 9, 3, 0, 3, 2, 9};
        // Done when the overlay has gone and the weekday sprite of the last day is shown.
        List<Integer> keys = drawUntil(engine, k -> !k.contains(33) && k.contains(144));
        assertFalse(keys.contains(33));
        // Counts each digit in the expected array; e.g. temperature 23.4 gives 2 and 3, and
        // cloudiness 100 gives 1, 0, 0.
        for (int n = 0; n <= 9; n++) {
            int expected = 0;
            for (int d : digits) {
                expected += d == n ? 1 : 0;
            }
            assertEquals("digit " + n + " in " + keys, expected, Collections.frequency(keys, 100 + n));
        }
        // Only -8 is negative, so exactly one minus sprite is drawn.
        assertEquals("one minus sign", 1, Collections.frequency(keys, 111));
        assertEquals("date separators", 3, Collections.frequency(keys, 113));
        // Weekdays Thursday, Monday, Friday; clear sky, rain, snow.
        assertTrue(keys.containsAll(List.of(143, 140, 144, 120, 131, 135)));
        engine.onVisibilityChanged(false);
        engine.onDestroy();
    }

    @Test
    public void quarterTurnConvertsOffsets() throws Exception {
        WallpaperRenderer weather = createEngine().weather;
        WeatherSettings settings = WeatherSettings.getInstance();
        settings.setOffsets(1.0f, 0.1f, 0.05f, 0.0f, 0.0f);
        // Orientation 0 marks the current offsets as stored for portrait; the 0.5 scales feed the
        // conversion below.
        settings.offsetsOrientation = 0;
        weather.scaleX = 0.5f;
        weather.scaleY = 0.5f;

        // Orientation 2 keeps the stored offsetX and only records the new orientation.
        weather.setScreenConfig(2, 1080, 1920);
        assertEquals(0.1f, settings.offsetX, 1e-6);
        assertEquals(2, settings.offsetsOrientation);

        // The quarter turn to 1920x1080 keeps the old 0.1 and 0.05 in the 90 fields and converts
        // the current offsets to 0.14375 and 0.034783.
        weather.setScreenConfig(1, 1920, 1080);
        assertEquals(0.14375f, settings.offsetX, 1e-5);
        assertEquals(0.034783f, settings.offsetY, 1e-5);
        assertEquals(0.1f, settings.offsetX90, 1e-6);
        assertEquals(0.05f, settings.offsetY90, 1e-6);
        assertEquals(1, settings.offsetsOrientation);

        // Turned back: the stored offsets of that orientation return unchanged.
        weather.setScreenConfig(0, 1080, 1920);
        assertEquals(0.1f, settings.offsetX, 1e-6);
        assertEquals(0.05f, settings.offsetY, 1e-6);
        assertEquals(0.14375f, settings.offsetX90, 1e-5);
    }

    @Test
    public void updaterSchedulesByCityAndAge() throws Exception {
        WeatherUpdater updater = createEngine().weather.updateTask;
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // No city: nothing fetched, next check in an hour.
        updater.run();
        // The first run already counts one; the rescheduled run fires only past the hour, raising
        // the count to 2.
        looper.idleFor(Duration.ofMinutes(59));
        assertEquals(1, updater.retryCount);
        looper.idleFor(Duration.ofMinutes(2));
        assertEquals(2, updater.retryCount);

        // A city with data older than 36 hours: the data is cleared and a fetch retried in 20 s.
        WeatherSettings.getInstance().cityId = 7;
        // Reset so the 20-second delay can be bracketed the same way, at 19 and 21 seconds.
        updater.retryCount = 0;
        updater.data.copyFrom(weather(day(1709812800L, 1, 1, 1, 800)));
        updater.data.cityId = 7;
        // 37 hours back is just past the 36-hour limit.
        updater.data.updateTime = System.currentTimeMillis() - 37 * 3600 * 1000L;
        updater.run();
        assertNull(updater.data.forecast);
        assertEquals(0, updater.data.updateTime);
        assertEquals(-1, updater.data.cityId);
        looper.idleFor(Duration.ofSeconds(19));
        assertEquals(1, updater.retryCount);
        looper.idleFor(Duration.ofSeconds(2));
        assertEquals(2, updater.retryCount);
    }

    @Test
    public void fetchResultReplacesTheCacheOnlyWhenValidForTheCity() throws Exception {
        WeatherUpdater updater = createEngine().weather.updateTask;
        WeatherSettings.getInstance().cityId = 7;
        // Saving and idling lets the settings-change callbacks run now, so they cannot clear the
        // data set up below.
        WeatherSettings.getInstance().save();
        ShadowLooper.idleMainLooper();
        updater.data.copyFrom(weather(day(1709812800L, 1, 1, 1, 800)));
        updater.data.cityId = 7;
        WeatherData.ForecastDay[] cached = updater.data.forecast;
        // Built on the updater so onPostExecute writes into updater.data; it is called directly,
        // without executing the task.
        WeatherFetchTask task = new WeatherFetchTask(updater);

        // An update flag, with no valid data and for another city: only the flag is taken.
        WeatherData update = new WeatherData();
        update.updateRequired = true;
        update.cityId = 8;
        task.onPostExecute(update);
        assertTrue(updater.data.updateRequired);
        assertEquals(7, updater.data.cityId);
        // Reference equality shows the cached array object was kept, not just equal contents.
        assertTrue(cached == updater.data.forecast);

        WeatherData valid = weather(day(1709812800L, 2, 1, 1, 800));
        valid.cityId = 7;
        task.onPostExecute(valid);
        assertFalse(updater.data.updateRequired);
        // Valid data for city 7 replaces the forecast by reference and clears the update flag.
        assertTrue(valid.forecast == updater.data.forecast);
    }

    @Test
    public void cityKeyChangeForcesUpdate() throws Exception {
        WallpaperService.ServiceEngine engine = createEngine();
        WeatherSettings settings = WeatherSettings.getInstance();
        // A first save and idle settle the callbacks, so the later saves are compared with this
        // baseline.
        settings.save();
        ShadowLooper.idleMainLooper();
        WeatherData data = engine.weather.settings.renderState;
        data.copyFrom(weather(day(1709812800L, 1, 1, 1, 800)));

        // A new city name alone keeps the data; only the cityId change below clears it.
        settings.cityName = "Oslo";
        settings.save();
        ShadowLooper.idleMainLooper();
        assertNotNull(data.forecast);

        settings.cityId = 7;
        settings.save();
        ShadowLooper.idleMainLooper();
        assertNull(data.forecast);
        assertEquals(0, data.updateTime);
        // Clearing the data also posts the update task to the service handler.
        assertTrue(engine.service.handler.hasCallbacks(engine.weather.updateTask));
    }
}
