/*
 * Tests forecast rules by delivering WeatherData, built with WallpaperServiceTest's helpers, to a
 * freshly created engine. Each test then reads the integers the renderer wrote for each field and
 * day. Settings are reset before every test so that a unit chosen in one test does not carry into
 * the next.
 */
package com.drarevio.liveweather;

import static com.drarevio.liveweather.WallpaperServiceTest.day;
import static com.drarevio.liveweather.WallpaperServiceTest.weather;
import static org.junit.Assert.assertEquals;

import com.drarevio.liveweather.WidgetFields.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** ForecastUpdater's rules, read from the uniforms the renderer writes for the layout. */
@RunWith(RobolectricTestRunner.class)
public class ForecastTest {
    private WallpaperService.ServiceEngine engine;
    private WeatherRenderer renderer;

    @Before
    public void startRenderer() throws Exception {
        ReflectionHelpers.setStaticField(WeatherSettings.class, "instance", null);
        engine = WallpaperServiceTest.createEngine();
        renderer = (WeatherRenderer) engine.loader.controller.renderer;
        // Started without a render thread, the renderer refreshes its uniforms on each notification.
        renderer.start();
    }

    /**
     * Each forecast day owns a block of 100 keys; a field's key is its ordinal plus day * 100, so
     * day 2 of the field with ordinal 5 is key 205.
     */
    private int value(Field field, int day) {
        return renderer.uniforms.getValue(field.ordinal() + day * 100);
    }

    private void deliver(WeatherData data) {
        WallpaperServiceTest.deliver(engine, data);
    }

    @Test
    public void daysAlreadyPastAreSkipped() {
        WeatherData data = weather(day(0, 1, 0, 0, 800), day(0, 2, 0, 0, 800), day(0, 3, 0, 0, 800),
                day(0, 4, 0, 0, 800), day(0, 5, 0, 0, 800), day(0, 6, 0, 0, 800));
        data.forecast[0].daytime = 1;
        // 4 quarter days since the first entry, less one in four, less its daytime: skip 2.
        data.elapsedTime = 3600 + 4 * 21600 + 100;
        deliver(data);
        // With daytime 1 the skip is 4 - 1 - 1 = 2. Shown day 0 is therefore the third entry
        // (temperature 3), and day 2 is the fifth (temperature 5).
        assertEquals(1, value(Field.DataValid, 0));
        assertEquals(3, value(Field.Temp, 0));
        assertEquals(5, value(Field.Temp, 2));

        // Fewer than three days left after the skipped ones: no data.
        data.forecast[0].daytime = 0;
        // With daytime 0 the skip grows to 3, so day 0 shows 4. Another 21600 makes 5 quarter
        // days, and 5 - 1 - 0 = 4 are skipped, leaving only 2 of the 6 entries.
        deliver(data);
        assertEquals(4, value(Field.Temp, 0));
        data.elapsedTime += 21600;
        deliver(data);
        assertEquals(0, value(Field.DataValid, 0));
        assertEquals(-1, value(Field.Temp1, 0));
    }

    @Test
    public void fahrenheitConvertsShownTemperatureOnly() {
        WeatherSettings.getInstance().temperatureUnit = WeatherSettings.TempUnit.Fahrenheit;
        // 22.6 °C is 72.68 °F and shows as 73. 40 °C is 104 °F, three digits read as ones 4, tens
        // 0 and hundreds 1. -50 °C is -58 °F.
        deliver(weather(day(0, 22.6f, 0, 0, 800), day(0, 40f, 0, 0, 800), day(0, -50f, 0, 0, 800)));
        assertEquals(73, value(Field.Temp, 0));
        assertEquals(57, value(Field.TempNorm, 0));
        assertEquals(3, value(Field.TempNumDigits, 1));
        assertEquals(4, value(Field.Temp1, 1));
        assertEquals(0, value(Field.Temp10, 1));
        assertEquals(1, value(Field.Temp100, 1));
        assertEquals(-58, value(Field.Temp, 2));
        assertEquals(-100, value(Field.TempNorm, 2));
    }

    @Test
    public void digitsIgnoreTheSignAndHideUnusedColumns() {
        // Digits come from the absolute value: -5 has the single digit 5 and -12 has digits 2 and
        // 1, with -1 in each unused column.
        WeatherData data = weather(day(0, -5f, 9.6f, 99.5f, 800), day(0, -12f, 0, 0, 800), day(0, 7f, 0, 0, 800));
        data.forecast[0].humidity = -2.7f;
        deliver(data);
        assertEquals(1, value(Field.TempNumDigits, 0));
        assertEquals(5, value(Field.Temp1, 0));
        assertEquals(-1, value(Field.Temp10, 0));
        assertEquals(-1, value(Field.Temp100, 0));
        assertEquals(2, value(Field.TempNumDigits, 1));
        assertEquals(2, value(Field.Temp1, 1));
        assertEquals(1, value(Field.Temp10, 1));
        assertEquals(-1, value(Field.Temp100, 1));
        // Humidity -2.7 truncates to -2 with digit 2. 9.6 rounds to 10, giving tens digit 1. 99.5
        // rounds to 100, giving hundreds digit 1 and ones digit 0.
        assertEquals(-2, value(Field.Humidity, 0));
        assertEquals(2, value(Field.Humidity1, 0));
        assertEquals(10, value(Field.Cloudiness, 0));
        assertEquals(1, value(Field.Cloudiness10, 0));
        assertEquals(1, value(Field.WindSpeed100, 0));
        assertEquals(0, value(Field.WindSpeed1, 0));
    }

    @Test
    public void conditionsFoldForTheIconOnly() {
        // Each pair holds a delivered condition id and the id expected in CondIdClassified; 803
        // maps to itself. CondId and CondIdLang must keep the delivered id.
        int[][] folds = {{231, 201}, {210, 200}, {311, 301}, {310, 300}, {521, 501}, {520, 500},
                {616, 601}, {620, 600}, {803, 803}};
        for (int[] fold : folds) {
            // The two extra days keep three days in the forecast, the least that counts as valid
            // data.
            deliver(weather(day(0, 1, 0, 0, fold[0]), day(0, 1, 0, 0, 800), day(0, 1, 0, 0, 800)));
            assertEquals(fold[1], value(Field.CondIdClassified, 0));
            assertEquals(fold[0], value(Field.CondId, 0));
            assertEquals(fold[0], value(Field.CondIdLang, 0));
        }
    }
}
