package com.gallato.androidlib.map;

import android.graphics.Point;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.VisibleRegion;

/**
 * Projects latitude/longitude onto the map surface off the main thread. It is built from the
 * map's visible region: with tilt off, the region is a rectangle (turned by the bearing) in
 * Web-Mercator coordinates, so a point's screen position follows from its place between the
 * far-left, far-right and near-left corners and the map view size in DrawHelper.
 */
public class TracProjection {

    private double originX;
    private double originY;
    // far-left -> far-right (screen x) and far-left -> near-left (screen y), in Mercator units
    private double uX, uY, vX, vY;
    private double determinant;
    private float bearing;
    private boolean valid = false;

    public synchronized void setProjection(VisibleRegion region, float bearing) {
        this.bearing = bearing;
        if (region == null) {
            valid = false;
            return;
        }
        originX = mercatorX(region.farLeft);
        originY = mercatorY(region.farLeft);
        uX = unwrap(mercatorX(region.farRight) - originX);
        uY = mercatorY(region.farRight) - originY;
        vX = unwrap(mercatorX(region.nearLeft) - originX);
        vY = mercatorY(region.nearLeft) - originY;
        determinant = uX * vY - uY * vX;
        valid = determinant != 0;
    }

    public float getBearing() {
        return bearing;
    }

    /**
     * @return the surface pixel of the position; (0, 0) until a visible region has been set
     */
    public synchronized Point toScreenLocation(double latitude, double longitude) {
        if (!valid) {
            return new Point(0, 0);
        }
        double dX = unwrap(mercatorX(longitude) - originX);
        double dY = mercatorY(latitude) - originY;
        double u = (dX * vY - dY * vX) / determinant;
        double v = (uX * dY - uY * dX) / determinant;
        return new Point((int) Math.round(u * DrawHelper.mapViewWidth), (int) Math.round(v * DrawHelper.mapViewHeight));
    }

    private static double mercatorX(LatLng latLng) {
        return mercatorX(latLng.longitude);
    }

    private static double mercatorY(LatLng latLng) {
        return mercatorY(latLng.latitude);
    }

    private static double mercatorX(double longitude) {
        return (longitude + 180.0) / 360.0;
    }

    private static double mercatorY(double latitude) {
        double sin = Math.sin(Math.toRadians(Math.max(-85.05112878, Math.min(85.05112878, latitude))));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    /** The shorter way round the world, for regions across the 180° meridian. */
    private static double unwrap(double dX) {
        return dX - Math.rint(dX);
    }
}
