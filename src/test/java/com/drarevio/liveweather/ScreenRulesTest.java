/*
 * Robolectric tests for the rules behind the app's screens and purchase records. They cover
 * TaskCache persistence and RemoteDataClient's owned-sku and price handling against fake billing
 * services. They also cover the theme list's row order, PollingTask's wait for a connection and
 * the settings screen writing through WeatherSettings. Both singletons are cleared before each
 * test, so getInstance() starts again from persisted state; cache entries are put straight into
 * TaskCache.entries.
 */
package com.drarevio.liveweather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;

import com.caverock.androidsvg.SVG;
import com.drarevio.liveweather.stubs.BillingService;
import com.drarevio.liveweather.stubs.NotPurchasedBilling;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class ScreenRulesTest {

    @Before
    public void freshSingletons() {
        ReflectionHelpers.setStaticField(WeatherSettings.class, "instance", null);
        ReflectionHelpers.setStaticField(TaskCache.class, "instance", null);
    }

    /**
     * A fresh entry with only pending set; every other field keeps its default.
     */
    private static TaskCache.CacheEntry entry(boolean pending) {
        TaskCache.CacheEntry entry = new TaskCache.CacheEntry();
        entry.pending = pending;
        return entry;
    }

    @Test
    public void taskCacheComesBackAfterARestartInSkuOrder() {
        TaskCache.CacheEntry owned = entry(true);
        owned.status = TaskCache.DataState.PurchasedData;
        owned.message = "1.99";
        owned.valid = true;
        TaskCache.getInstance().entries.put("b", owned);
        TaskCache.getInstance().entries.put("a", entry(false));
        // Saved first; dropping the singleton then makes getInstance() rebuild the cache from what
        // save wrote.
        TaskCache.getInstance().save();

        ReflectionHelpers.setStaticField(TaskCache.class, "instance", null);
        TaskCache loaded = TaskCache.getInstance();
        // Keys went in as b then a but come back sorted as a, b, and every field of b survives the
        // round trip. a keeps status NoData and stays invalid, and an unknown key gives null.
        assertEquals(Arrays.asList("a", "b"), new ArrayList<>(loaded.entries.keySet()));
        TaskCache.CacheEntry b = loaded.get("b");
        assertEquals(TaskCache.DataState.PurchasedData, b.status);
        assertEquals("1.99", b.message);
        assertTrue(b.pending && b.valid);
        assertEquals(TaskCache.DataState.NoData, loaded.get("a").status);
        assertFalse(loaded.get("a").valid);
        assertNull(loaded.get("c"));
    }

    @Test
    public void remoteDataClientMarksTheOwnedSkusAndReportsTheChanged() {
        TaskCache cache = TaskCache.getInstance();
        cache.entries.put("a", entry(false));
        cache.entries.put("b", entry(true));
        cache.entries.put("c", entry(false));
        RemoteDataClient client = new RemoteDataClient();
        client.serviceConnection = new WeatherServiceConnection();
        client.cache = cache;

        ArrayList<String> owned = new ArrayList<>();
        // fetchAll fills owned. toggleEntries then sets each cached sku's pending flag to whether
        // it is owned and returns the skus whose flag changed, so b flips from true to false.
        client.fetchAll(owned);
        assertTrue(owned.isEmpty()); // the billing stand-in owns nothing
        assertEquals(Collections.singleton("b"), client.toggleEntries(owned));
        assertFalse(cache.get("b").pending);

        // With a and x owned, only a flips to pending. c stays unowned, and x, which is not in the
        // cache, is not added.
        owned.addAll(Arrays.asList("a", "x"));
        assertEquals(Collections.singleton("a"), client.toggleEntries(owned));
        assertTrue(cache.get("a").pending);
        assertFalse(cache.get("c").pending);
        assertNull(cache.get("x"));
    }

    /** A billing service that answers every asked sku's details, priced "sku-price", with code. */
    private static BillingService pricing(final int code) {
        return new NotPurchasedBilling() {
            @Override
            public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skus) {
                Bundle response = new Bundle();
                response.putInt(SfsText.getInstance().lookupText(2), code);
                ArrayList<String> details = new ArrayList<>();
                // Each requested sku gets a JSON detail with its productId and a price of sku +
                // "-price", so the expected map is easy to check.
                for (String sku : skus.getStringArrayList("ITEM_ID_LIST")) {
                    details.add("{\"productId\":\"" + sku + "\",\"price\":\"" + sku + "-price\"}");
                }
                response.putStringArrayList("DETAILS_LIST", details);
                return response;
            }
        };
    }

    @Test
    public void remoteDataClientGivesTheCachedSkusPricesOnlyOnResponseCodeZero() {
        TaskCache cache = TaskCache.getInstance();
        cache.entries.put("a", entry(false));
        cache.entries.put("b", entry(false));
        RemoteDataClient client = new RemoteDataClient();
        client.serviceConnection = new WeatherServiceConnection();
        client.cache = cache;

        HashMap<String, String> prices = new HashMap<>();
        client.serviceConnection.service = pricing(0);
        // With code 0, every cached sku is requested and each price is stored under its sku.
        client.fetchPairs(prices);
        assertEquals(2, prices.size());
        assertEquals("a-price", prices.get("a"));
        assertEquals("b-price", prices.get("b"));

        prices.clear();
        client.serviceConnection.service = pricing(6);
        // A non-zero code yields no pairs at all.
        client.fetchPairs(prices);
        assertTrue(prices.isEmpty());
    }

    private static PreviewDataLoader.PreviewListener.PreviewData preview(String sku) throws Exception {
        PreviewDataLoader.PreviewListener.PreviewData data = new PreviewDataLoader.PreviewListener.PreviewData();
        // An empty 10x10 SVG is enough for a row preview.
        data.svg = SVG.getFromString("<svg xmlns='http://www.w3.org/2000/svg' width='10' height='10'/>");
        data.sku = sku;
        data.free = false;
        data.text = sku + "-text";
        return data;
    }

    @Test
    public void themeRowRebuiltInSkuOrderTakesItsOwnUpdate() throws Exception {
        Activity activity = Robolectric.buildActivity(ContentActivity.class).setup().get();
        ThemeChooserFragment themes =
                (ThemeChooserFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);
        // Previews arrive b first, then a. The layout change to 300x200 and the looper idle let
        // the fragment build its rows.
        themes.onPreviewLoaded(preview("b"));
        themes.onPreviewLoaded(preview("a"));
        themes.onLayoutChange(null, 0, 0, 300, 200, 0, 0, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();

        PreviewDataLoader.PreviewListener.PreviewData b = preview("b");
        b.text = "b-new";
        // A new preview for a sku already shown replaces that sku's row instead of adding another.
        themes.onPreviewLoaded(b);
        // This build's hidden row keys are all "" and coincide: a row holds its last value.
        assertEquals("a", themes.items.get(0).get(""));
        assertEquals("b-new", themes.items.get(1).get(""));
    }

    @Test
    public void pollingTaskWaitsAboutThirtySecondsAtMostForAConnection() {
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        NetworkInfo online = cm.getActiveNetworkInfo();
        // With no active network, every check fails.
        shadowOf(cm).setActiveNetworkInfo(null);
        final int[] callbacks = { 0 };
        PollingTask task = new PollingTask();
        task.setListener(new PollingTask.PollingCallback() {
            public void refresh() {
                callbacks[0]++;
            }

            public void showMessage(String message) {
            }
        });

        long start = SystemClock.uptimeMillis();
        int checks = 0;
        task.onStart();
        // The cap of 100 checks ends the loop if the task never becomes ready.
        while (!task.isReady() && checks < 100) {
            task.refresh();
            checks++;
        }
        // 30 checks span 29000 ms of SystemClock.uptimeMillis, 1000 ms between consecutive checks.
        // The single refresh callback is posted to the main looper and runs only once that looper
        // idles.
        assertEquals(30, checks);
        assertEquals(29000, SystemClock.uptimeMillis() - start);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, callbacks[0]);

        // With the network restored, the first check after onStart is enough.
        shadowOf(cm).setActiveNetworkInfo(online);
        task.onStart();
        task.refresh();
        assertTrue(task.isReady());
    }

    @Test
    public void settingsScreenShowsAndWritesThroughWeatherSettings() {
        WeatherSettings settings = WeatherSettings.getInstance();
        settings.showDate = false;
        settings.textMode = WeatherSettings.TextMode.Symbol;
        settings.cityName = "Oslo";
        Activity activity = Robolectric.buildActivity(WallpaperPreferenceActivity.class).setup().get();
        PreferenceFragment screen =
                (PreferenceFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);
        // The preferences show the values set on WeatherSettings above.
        assertFalse(((CheckBoxPreference) screen.findPreference("showDate")).isChecked());
        assertEquals("Symbol", ((ListPreference) screen.findPreference("textMode")).getValue());
        assertEquals("Oslo", screen.findPreference("location").getSummary());

        // Clicking the checkbox row flips showDate and writes nothing to default
        // SharedPreferences. After a reload, textMode, which was set only in memory, also
        // survives, so the click saved the whole WeatherSettings object.
        screen.getPreferenceScreen().onItemClick(null, null, 4, 0); // "Show date"
        assertTrue(settings.showDate);
        assertFalse(PreferenceManager.getDefaultSharedPreferences(activity).contains("showDate"));
        ReflectionHelpers.setStaticField(WeatherSettings.class, "instance", null);
        assertTrue(WeatherSettings.getInstance().showDate);
        assertEquals(WeatherSettings.TextMode.Symbol, WeatherSettings.getInstance().textMode);

        // "Location" opens the chooser; its result shows the chosen city.
        screen.getPreferenceScreen().onItemClick(null, null, 0, 0);
        // The chooser intent carries EXTRA_LOCATION set to true. Its OK result makes the screen
        // reread cityName into the location summary.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertTrue(chooser.getBooleanExtra(ContentActivity.EXTRA_LOCATION, false));
        WeatherSettings.getInstance().cityName = "Bergen";
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent());
        assertEquals("Bergen", screen.findPreference("location").getSummary());

        // A theme chosen in the store is saved as changed.
        WallpaperPreferenceActivity.SettingsFragment.applyTheme("sku1");
        // Dropping the singleton again shows that applyTheme persisted both the sku and the
        // changed flag.
        ReflectionHelpers.setStaticField(WeatherSettings.class, "instance", null);
        assertEquals("sku1", WeatherSettings.getInstance().hnmCode);
        assertTrue(WeatherSettings.getInstance().hnmChanged);
    }
}
