// Stand-in for Fabric Crashlytics (not served): its log lines go to the device log instead of crash reports.
package com.crashlytics.android;

import android.util.Log;

public final class Crashlytics {

    private Crashlytics() {
    }

    public static void log(int priority, String tag, String msg) {
        Log.println(priority, tag, String.valueOf(msg));
    }
}
