package com.gallato.androidlib.map.model;

import android.graphics.Color;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

/**
 * One line of a route's segment file. The header line is "segment NAME COLOR WIDTH", COLOR as
 * Color.parseColor reads it (e.g. #ff8800) and WIDTH in pixels; the "LAT LON X" lines after it are
 * its points.
 */
public class Segment {

    private static final int DEFAULT_COLOR = Color.RED;
    private static final float DEFAULT_WIDTH = 5;

    private final int color;
    private final float width;
    private final List<LatLng> locations = new ArrayList<>();

    public Segment(String segmentHeaderLine) {
        String[] parts = segmentHeaderLine.trim().split(" ");
        color = parseColor(parts[2]);
        width = parseWidth(parts[3]);
    }

    private static int parseColor(String color) {
        try {
            return Color.parseColor(color);
        } catch (IllegalArgumentException e) {
            return DEFAULT_COLOR;
        }
    }

    private static float parseWidth(String width) {
        try {
            return Float.parseFloat(width);
        } catch (NumberFormatException e) {
            return DEFAULT_WIDTH;
        }
    }

    public void addLocation(LatLng location) {
        locations.add(location);
    }

    public List<LatLng> getLocations() {
        return locations;
    }

    public int getColor() {
        return color;
    }

    public float getWidth() {
        return width;
    }
}
