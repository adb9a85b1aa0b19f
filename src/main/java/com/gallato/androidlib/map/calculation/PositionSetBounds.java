/*
 * Reduces a list of positions to their latitude/longitude bounding box and returns the middle of
 * that box, or null when the list was empty. MapCenterCalculator uses it for its position-based
 * map centers.
 */
package com.gallato.androidlib.map.calculation;

import com.google.android.gms.maps.model.LatLng;
import com.gallato.model.lib.api.data.IPosition;

import java.util.List;

public class PositionSetBounds {

    /**
     * These start inverted at the opposite ends of the coordinate range, so the first position
     * sets both min and max.
     */
    private double minLatitude = 90.0;
    private double minLongitude = 180.0;
    private double maxLatitude = -90.0;
    private double maxLongitude = -180.0;
	
	/**
	 * Elements must be non-null, and the callers shown filter nulls out before building the list.
	 */
	PositionSetBounds(List<IPosition> positions) {
        // find the extreme values
        for (IPosition position : positions) {
            if (minLongitude > position.getLongitude()) minLongitude = position.getLongitude();
            if (minLatitude > position.getLatitude()) minLatitude = position.getLatitude();
            if (maxLongitude < position.getLongitude()) maxLongitude = position.getLongitude();
            if (maxLatitude < position.getLatitude()) maxLatitude = position.getLatitude();
        }
	}

    private boolean hasBounds() {
        // the initial values are inverted, so they only become ordered once a position has been seen
        return minLatitude <= maxLatitude && minLongitude <= maxLongitude;
    }

    public LatLng getCenter() {
        LatLng center = null;
        if (hasBounds()) {
            // calculate the middle of the bounds
            double centerLat = (maxLatitude + minLatitude) / 2;
            double centerLon = (maxLongitude + minLongitude) / 2;
            center = new LatLng(centerLat, centerLon);
        }
        return center;
    }

}
