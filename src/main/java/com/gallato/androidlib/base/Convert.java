package com.gallato.androidlib.base;

import android.util.TypedValue;

import com.gallato.androidlib.App;

/**
 * Unit conversions for drawing.
 */
public final class Convert {

    private Convert() {
    }

    /**
     * Density-independent pixels to whole screen pixels, with the application's display metrics.
     */
    public static int dpToPx(float dp) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, App.RESOURCES.getDisplayMetrics()));
    }
}
