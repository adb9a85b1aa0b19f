package com.gallato.androidlib.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Clears the stored preferences once after their form has changed. The form's version is kept in
 * a file of its own.
 */
public final class ClearPreferences {

    /**
     * Raise this when the stored preferences change form: the next start clears the old ones.
     */
    private static final int PREFERENCES_VERSION = 1;
    private static final String VERSION_FILE = "preferences_version";
    private static final String VERSION_KEY = "version";

    private ClearPreferences() {
    }

    public static void ifNeeded(Context context) {
        SharedPreferences versionPreferences = context.getSharedPreferences(VERSION_FILE, Context.MODE_PRIVATE);
        if (versionPreferences.getInt(VERSION_KEY, 0) < PREFERENCES_VERSION) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().clear().apply();
            versionPreferences.edit().putInt(VERSION_KEY, PREFERENCES_VERSION).apply();
        }
    }
}
