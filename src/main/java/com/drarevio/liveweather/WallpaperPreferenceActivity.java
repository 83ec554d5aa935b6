/*
 * Puts a preference screen in the content view whose items mirror WeatherSettings. onCreate copies
 * the current values into the widgets, and each change writes the new value back to the shared
 * settings and saves them at once. The location and theme items open ContentActivity; the location
 * one is opened for a result, so its summary can show the newly chosen city.
 */
package com.drarevio.liveweather;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;

/**
 * The wallpaper's settings screen, opened from the live-wallpaper picker.
 */
public final class WallpaperPreferenceActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On recreation the fragment manager restores the fragment, so it is added only on a fresh
        // start.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .add(android.R.id.content, new SettingsFragment())
                    .commit();
        }
    }

    /**
     * Shows WeatherSettings and changes it: every change goes to the WeatherSettings field and is
     * saved from there. The preferences themselves store nothing (android:persistent="false").
     */
    public static class SettingsFragment extends PreferenceFragment
            implements Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener {

        /** The key WeatherSettings.save() stores cityId under. */
        public static final String cityIdKey = "cityId";

        /**
         * This is the request code matched in onActivityResult; results for any other code are
         * ignored there.
         */
        private static final int REQUEST_LOCATION = 1;

        /** Makes sku the wallpaper's theme. */
        public static void applyTheme(String sku) {
            // setHnmCode sets hnmChanged when sku differs from the current theme, and save then
            // writes both values.
            final WeatherSettings settings = WeatherSettings.getInstance();
            settings.setHnmCode(sku);
            settings.save();
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.preferences);

            // The list values are enum constant names, parsed back with valueOf in
            // onPreferenceChange. The entry values in R.xml.preferences must therefore match the
            // TempUnit, DateOrder and TextMode names exactly.
            final WeatherSettings settings = WeatherSettings.getInstance();
            ((ListPreference) findPreference("temperatureUnit")).setValue(settings.temperatureUnit.name());
            ((ListPreference) findPreference("dateOrder")).setValue(settings.dateOrder.name());
            ((CheckBoxPreference) findPreference("showDate")).setChecked(settings.showDate);
            ((CheckBoxPreference) findPreference("showWind")).setChecked(settings.showWeekday);
            ((ListPreference) findPreference("textMode")).setValue(settings.textMode.name());
            findPreference("location").setSummary(settings.cityName);

            findPreference("location").setOnPreferenceClickListener(this);
            findPreference("themes").setOnPreferenceClickListener(this);
            // Location and themes are left out of this loop because they open screens instead of
            // holding a value.
            for (String key : new String[] { "temperatureUnit", "dateOrder", "showDate", "showWind", "textMode" }) {
                findPreference(key).setOnPreferenceChangeListener(this);
            }
        }

        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            final WeatherSettings settings = WeatherSettings.getInstance();
            switch (preference.getKey()) {
                case "temperatureUnit":
                    settings.temperatureUnit = WeatherSettings.TempUnit.valueOf((String) newValue);
                    break;
                case "dateOrder":
                    settings.dateOrder = WeatherSettings.DateOrder.valueOf((String) newValue);
                    break;
                case "showDate":
                    settings.showDate = (Boolean) newValue;
                    break;
                // The showWind key carries the weekday flag, the same pairing WeatherSettings uses
                // when storing it.
                case "showWind":
                    settings.showWeekday = (Boolean) newValue;
                    break;
                case "textMode":
                    settings.textMode = WeatherSettings.TextMode.valueOf((String) newValue);
                    break;
            }
            // The settings are saved after every change, and an unknown key still saves them
            // unchanged. Returning true lets the widget show the new value.
            settings.save();
            return true;
        }

        @Override
        public boolean onPreferenceClick(Preference preference) {
            final Intent intent = new Intent(getActivity(), ContentActivity.class);
            // The location chooser is started for a result. The theme store is started plainly,
            // because nothing on this screen depends on its outcome.
            if ("location".equals(preference.getKey())) {
                startActivityForResult(intent.putExtra(ContentActivity.EXTRA_LOCATION, true), REQUEST_LOCATION);
            } else {
                startActivity(intent);
            }
            return true;
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            super.onActivityResult(requestCode, resultCode, data);
            if (requestCode == REQUEST_LOCATION && resultCode == Activity.RESULT_OK) {
                // The city name is read from the shared settings, not from the result intent, so
                // the chooser must store its choice there before returning RESULT_OK.
                findPreference("location").setSummary(WeatherSettings.getInstance().cityName);
            }
        }
    }
}
