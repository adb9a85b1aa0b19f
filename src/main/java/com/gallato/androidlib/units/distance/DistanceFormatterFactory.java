/*
 * Picks the distance unit from the units setting and formats a distance in metres with two
 * decimals by multiplying by the unit's factor.
 */
package com.gallato.androidlib.units.distance;

import android.preference.PreferenceManager;

import com.gallato.androidlib.App;
import com.gallato.androidlib.R;

import java.util.Locale;

/**
 * Writes distances (given in metres) in the units chosen in the settings: nautical miles for
 * nautical units, else kilometres.
 */
public enum DistanceFormatterFactory {
    /**
     * Example: 5000 m times 1/1852 gives 2.6998, written "2.70 NM"; for KILOMETERS it gives "5.00
     * km".
     */
    NAUTICAL_MILES("%.2f NM", 1 / 1852.0),
    KILOMETERS("%.2f km", 1 / 1000.0);

    private final String format;
    private final double factor;

    DistanceFormatterFactory(String format, double factor) {
        this.format = format;
        this.factor = factor;
    }

    public static DistanceFormatterFactory getInstance() {
        String units = PreferenceManager.getDefaultSharedPreferences(App.getInstance()).getString(App.getInstance().getString(R.string.pref_units_key), null);
        // An unset setting, or one equal to the first entry of pref_units_values, selects nautical
        // miles; any other value selects kilometres.
        return units == null || units.equals(App.getInstance().getResources().getStringArray(R.array.pref_units_values)[0]) ? NAUTICAL_MILES : KILOMETERS;
    }

    public String convert(double meters) {
        // Locale.ROOT keeps "." as the decimal separator whatever the device locale.
        return String.format(Locale.ROOT, format, meters * factor);
    }
}
