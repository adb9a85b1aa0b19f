// Stand-in for Google Play services Maps' Polyline: a line added to the map, kept with its options.
package com.google.android.gms.maps.model;

public final class Polyline {

    private final PolylineOptions options;

    public Polyline(PolylineOptions options) {
        this.options = options;
    }
}
