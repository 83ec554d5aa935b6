/*
 * Checks under Robolectric that SfsText and WallpaperConfig fall back to empty strings and default
 * values, and that PrefsStore's typed getters throw for keys that were never stored.
 */
package com.drarevio.utils.crypto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.app.Application;

import com.drarevio.liveweather.SfsText;
import com.drarevio.liveweather.WallpaperConfig;
import com.drarevio.utils.ui.AppContextHolder;
import com.drarevio.utils.ui.ResourcesHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StringStoresTest {

    @Test
    public void placeholderTablesGiveEmptyStringsAndDefaults() {
        Application app = RuntimeEnvironment.getApplication();
        // The static holders are filled from the Robolectric application before either singleton
        // is first fetched.
        AppContextHolder.context = app;
        ResourcesHolder.resources = app.getResources();

        assertEquals("", SfsText.getInstance().lookupText(8));
        WallpaperConfig wc = WallpaperConfig.getInstance();
        // Runs steps 0 to 4 on the config; the default orientation and empty deviceId must survive
        // all of them.
        for (int n = 0; n <= 4; n++) {
            wc.run(n);
        }
        assertEquals(0, wc.orientation);
        assertEquals("", wc.deviceId);
        // The unnamed id store can't be read, so every colour but 1 counts as missing.
        assertEquals(1, wc.isColorMissing(5));
    }

    @Test
    public void prefsStoreGettersThrowOnMissingKey() {
        PrefsStore store = new PrefsStore("");
        store.putFloat("tp0", 1.5f);
        assertEquals(1.5f, store.getFloat("tp0"), 0f);
        // Getters for unset keys throw rather than return a default; getFloat throws for hu0 even
        // though another float key was stored.
        assertThrows(RuntimeException.class, () -> store.getInt("ci"));
        assertThrows(RuntimeException.class, () -> store.getLong("ut"));
        assertThrows(RuntimeException.class, () -> store.getFloat("hu0"));
    }
}
