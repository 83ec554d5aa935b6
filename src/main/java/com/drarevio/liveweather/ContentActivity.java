/*
 * Shows one of two screens in a single activity: the theme store fragment by default, or the
 * location chooser when the launching intent carries EXTRA_LOCATION as true. The chosen fragment
 * fills the content view. Results of activities started from here are handed on to that fragment,
 * so a fragment that starts a purchase or another activity receives the outcome.
 */
package com.drarevio.liveweather;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;

/**
 * Hosts the theme store, or the location chooser when started with EXTRA_LOCATION set.
 */
public final class ContentActivity extends Activity {
    /** Boolean extra: show the location chooser instead of the theme store. */
    public static final String EXTRA_LOCATION = "location";

    /** Set before super.onCreate, where restored fragments attach and read it. */
    final WeatherServiceConnection serviceConnection = new WeatherServiceConnection();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A recreated activity gets its fragment back from the saved state, so adding another one
        // here would stack two fragments in the content view.
        if (savedInstanceState == null) {
            final Fragment fragment = getIntent().getBooleanExtra(EXTRA_LOCATION, false)
                    ? new LocationChooserFragment() : new ThemeChooserFragment();
            // BaseFragment names its worker thread after the tag, so the fragment needs one.
            getFragmentManager().beginTransaction()
                    .add(android.R.id.content, fragment, ThemeChooserFragment.DETAIL_TAG)
                    .commit();
        }
    }

    /** The purchase flow's result goes to the fragment that started it. */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // This is whichever fragment onCreate placed, or the one restored after recreation; it is
        // null only when the content container holds none.
        final Fragment fragment = getFragmentManager().findFragmentById(android.R.id.content);
        if (fragment != null) {
            fragment.onActivityResult(requestCode, resultCode, data);
        }
    }
}
