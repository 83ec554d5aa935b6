/*
 * Starts the app's screens through Robolectric the way the system would and drives them by taps.
 * The settings screen writes a temperature unit that a freshly loaded WeatherSettings reads back.
 * The location chooser moves from its country list to a city search that ends in a timeout toast.
 * The theme store's preview turns a Buy tap into an error dialog. The @Before step clears the
 * WeatherSettings and TaskCache singletons so each test starts empty, and the main looper is idled
 * after each action so posted work runs before the assertions.
 */
package com.drarevio.liveweather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceFragment;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;

/** Each screen started as the system starts it. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    @Before
    public void freshSingletons() {
        // Clearing the static instance makes the next getInstance build a new object, so a unit or
        // city left by an earlier test cannot leak in.
        ReflectionHelpers.setStaticField(WeatherSettings.class, "instance", null);
        ReflectionHelpers.setStaticField(TaskCache.class, "instance", null);
    }

    private static void idle() {
        // Runs everything queued on the main looper right now; tests call it after taps because
        // dialog clicks, fragment commits and task results are posted rather than run inline.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void settingsScreenChangesTheTemperatureUnit() {
        Activity activity = Robolectric.buildActivity(WallpaperPreferenceActivity.class).setup().get();
        PreferenceFragment settings =
                (PreferenceFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);

        // The preference is picked by list position, so reordering the preferences changes which
        // dialog opens here.
        settings.getPreferenceScreen().onItemClick(null, null, 2, 0); // "Temperature unit"
        AlertDialog units = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(units).clickOnItem(1); // "Fahrenheit"
        units.dismiss(); // posted to the dialog's window by the click; that post doesn't run here
        idle();

        // The renderer reads the settings as the wallpaper process loads them.
        ReflectionHelpers.setStaticField(WeatherSettings.class, "instance", null);
        // Only a reload shows that the choice was persisted, not just held in the old in-memory
        // object.
        assertEquals(WeatherSettings.TempUnit.Fahrenheit, WeatherSettings.getInstance().temperatureUnit);
    }

    @Test
    public void locationChooserTapOnCountrySwitchesToCitySearch() {
        PausedExecutorService background = new PausedExecutorService();
        // AsyncTask work goes to this paused executor, so the city search runs only when runAll is
        // called, after the header and hint have been checked.
        ShadowPausedAsyncTask.overrideExecutor(background);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ContentActivity.class)
                .putExtra(ContentActivity.EXTRA_LOCATION, true);
        Activity activity = Robolectric.buildActivity(ContentActivity.class, intent).setup().get();
        TextView header = activity.findViewById(R.id.textView2);
        ListView list = activity.findViewById(R.id.enumerationList);

        // With the location extra, ContentActivity opens at the country level of the chooser.
        assertEquals("Select country", header.getText().toString());
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("name", ((Map<?, ?>) list.getAdapter().getItem(0)).get("itemTitleId"));

        // Tapping row 0 switches the same activity to city search; the header and the search hint
        // change in place.
        list.performItemClick(null, 0, 0);
        assertEquals("Select location", header.getText().toString());
        assertEquals("Enter city name",
                ((SearchView) activity.findViewById(R.id.searchView)).getQueryHint().toString());

        // The search runs and, with no server address in this build, ends in its timeout toast.
        background.runAll();
        // The toast is posted back to the main thread, so the looper must run after the background
        // work.
        idle();
        assertEquals("Server timeout", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void themeStorePreviewOffersBuyWhichEndsInTheErrorDialog() {
        // A cache entry under sku1, with default fields, gives the preview a sku to look up.
        TaskCache.getInstance().entries.put("sku1", new TaskCache.CacheEntry());
        Activity activity = Robolectric.buildActivity(ContentActivity.class).setup().get();
        assertEquals("Themes", ((TextView) activity.findViewById(R.id.textView2)).getText().toString());

        // Opened as a tap on its row opens it (ThemeChooserFragment.onItemClick). The row itself
        // can't carry the sku here: this build's hidden argument keys are all "" and coincide.
        Bundle arguments = new Bundle();
        arguments.putString(PreviewFragment.ARG_SKU, "sku1");
        PreviewFragment preview = new PreviewFragment();
        preview.setArguments(arguments);
        // replace puts the preview over the content view and addToBackStack lets Back return to
        // the list; commit is asynchronous, hence the idle that follows.
        activity.getFragmentManager().beginTransaction()
                .replace(android.R.id.content, preview, PreviewFragment.ARG_TITLE).addToBackStack(null).commit();
        idle();

        Button buy = activity.findViewById(R.id.buttonLeft);
        assertEquals("Buy", buy.getText().toString());
        buy.performClick();
        // Lets the posted purchase handling show its dialog before the latest dialog is read.
        idle();
        // The billing stand-in gives no purchase intent: error 11.
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().endsWith("11."));
    }
}
