/*
 * Picks the speed unit from the units setting and formats a speed in km/h with two decimals by
 * multiplying by the unit's factor.
 */
package com.gallato.androidlib.units.speed;

import android.preference.PreferenceManager;

import com.gallato.androidlib.App;
import com.gallato.androidlib.R;

import java.util.Locale;

/**
 * Writes speeds (given in km/h) in the units chosen in the settings: knots for nautical units,
 * else km/h.
 */
public enum SpeedFormatterFactory {
    /**
     * Example: 20 km/h times 1/1.852 gives 10.799, written "10.80 kt"; for KILOMETERS_PER_HOUR the
     * factor 1 gives "20.00 km/h".
     */
    KNOTS("%.2f kt", 1 / 1.852),
    KILOMETERS_PER_HOUR("%.2f km/h", 1);

    private final String format;
    private final double factor;

    SpeedFormatterFactory(String format, double factor) {
        this.format = format;
        this.factor = factor;
    }

    public static SpeedFormatterFactory getInstance() {
        String units = PreferenceManager.getDefaultSharedPreferences(App.getInstance()).getString(App.getInstance().getString(R.string.pref_units_key), null);
        // An unset setting, or one equal to the first entry of pref_units_values, selects knots;
        // any other value selects km/h.
        return units == null || units.equals(App.getInstance().getResources().getStringArray(R.array.pref_units_values)[0]) ? KNOTS : KILOMETERS_PER_HOUR;
    }

    public String convert(double kilometersPerHour) {
        // Locale.ROOT keeps "." as the decimal separator whatever the device locale.
        return String.format(Locale.ROOT, format, kilometersPerHour * factor);
    }
}
