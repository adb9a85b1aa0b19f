/*
 * Builds the map's settings screen in code: the activity only places a PreferenceFragment, and the
 * fragment reads the launching intent's extras to form per-race and per-event keys. The checkbox
 * and the three string lists are stored by the preferences themselves in the default shared
 * preferences. The trail length is the exception: its list stores nothing, and its change listener
 * writes the int and sets the activity result for the map.
 */
package com.gallato.androidlib.preferences;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;

import androidx.appcompat.app.AppCompatActivity;

import com.gallato.androidlib.R;

/**
 * The map's settings: keep the screen on, the race's map type (extra "raceId"; the default is
 * extra "defaultMap"), the competitor labels, the units, and the event's trail length (extra
 * "eventId"). A changed trail length goes back to the map as the int extra "tailLength" (seconds).
 */
public class PreferencesActivity extends AppCompatActivity {

    /**
     * Joined with the "eventId" extra, this forms the key of that event's trail length in seconds.
     */
    static final String TAIL_LENGTH_PREFIX = "tail_length_";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The check runs only on a fresh start, because after a restart the fragment manager
        // restores the fragment itself, and adding it again would stack a second copy.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction().replace(android.R.id.content, new MapPreferencesFragment()).commit();
        }
    }

    public static class MapPreferencesFragment extends PreferenceFragment {

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            final Activity activity = getActivity();
            final Intent intent = activity.getIntent();
            PreferenceScreen screen = getPreferenceManager().createPreferenceScreen(activity);

            CheckBoxPreference screenWake = new CheckBoxPreference(activity);
            screenWake.setKey(getString(R.string.pref_screen_wake_key));
            screenWake.setTitle(R.string.pref_screen_wake_title);
            screenWake.setDefaultValue(true);
            screen.addPreference(screenWake);

            // The key ends with "_" and the race id, so each race keeps its own map type; a
            // missing "raceId" extra gives the suffix "null".
            screen.addPreference(list(getString(R.string.pref_map_type_key) + "_" + intent.getStringExtra("raceId"),
                    R.string.pref_map_type_title, R.array.pref_map_type_values, intent.getStringExtra("defaultMap")));
            // The labels setting is kept under its title, where the map reads it.
            screen.addPreference(list(getString(R.string.pref_map_labels_title),
                    R.string.pref_map_labels_title, R.array.pref_map_labels_values, "Automatic"));
            // The default is the first entry of the units array.
            screen.addPreference(list(getString(R.string.pref_units_key),
                    R.string.pref_units_title, R.array.pref_units_values, getResources().getStringArray(R.array.pref_units_values)[0]));

            // The trail length is kept as an int, so it is not bound to its list.
            final String tailLengthKey = TAIL_LENGTH_PREFIX + intent.getStringExtra("eventId");
            final ListPreference tailLength = new ListPreference(activity);
            tailLength.setPersistent(false);
            tailLength.setKey(tailLengthKey);
            tailLength.setTitle(R.string.pref_tail_length_title);
            tailLength.setEntries(R.array.pref_tail_length_labels);
            tailLength.setEntryValues(R.array.pref_tail_length_values);
            // -1 stands for nothing stored, which leaves the list without a value; any stored
            // number, 0 included, is shown as the current choice.
            int stored = PreferenceManager.getDefaultSharedPreferences(activity).getInt(tailLengthKey, -1);
            if (stored >= 0) {
                tailLength.setValue(String.valueOf(stored));
            }
            // "%s" makes the summary show the label of the current entry.
            tailLength.setSummary("%s");
            tailLength.setOnPreferenceChangeListener((preference, value) -> {
                // The list's value arrives as a String, such as "300", which is parsed to 300 and
                // stored under the event's key.
                int seconds = Integer.parseInt((String) value);
                PreferenceManager.getDefaultSharedPreferences(activity).edit().putInt(tailLengthKey, seconds).apply();
                // The map receives the new length when this activity finishes; returning true lets
                // the list show the new choice.
                activity.setResult(RESULT_OK, new Intent().putExtra("tailLength", seconds));
                return true;
            });
            screen.addPreference(tailLength);

            setPreferenceScreen(screen);
        }

        /**
         * Entries and entry values come from the same array, so each label shown is also the value
         * stored.
         */
        private ListPreference list(String key, int title, int values, String defaultValue) {
            ListPreference preference = new ListPreference(getActivity());
            preference.setKey(key);
            preference.setTitle(title);
            preference.setEntries(values);
            preference.setEntryValues(values);
            preference.setDefaultValue(defaultValue);
            preference.setSummary("%s");
            return preference;
        }
    }
}
