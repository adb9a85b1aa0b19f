package com.gallato.androidlib.map;

import android.graphics.Point;
import android.graphics.PointF;

import com.gallato.androidlib.App;
import com.gallato.model.lib.api.data.IPosition;
import com.gallato.model.lib.api.spatial.ICoordinate;
import com.google.android.gms.maps.model.LatLng;

/**
 * Screen and map arithmetic shared by the drawables.
 */
public final class DrawHelper {

    /**
     * Metres per dp at zoom 0 on the equator: the earth's circumference over the 256 dp world.
     */
    private static final double METERS_PER_DP_ZOOM_0 = 156543.03392;
    private static final double MAX_ZOOM = 21;

    /**
     * Size of the map view (and of the surface above it) in pixels, set from the main thread.
     */
    public static volatile int mapViewWidth;
    public static volatile int mapViewHeight;

    private DrawHelper() {
    }

    public static void setMapViewSize(int width, int height) {
        mapViewWidth = width;
        mapViewHeight = height;
    }

    public static Point getScreenLocation(TracProjection projection, double latitude, double longitude) {
        return projection.toScreenLocation(latitude, longitude);
    }

    /**
     * @param coordinate a planar coordinate of the event's map projection
     * @return its surface position, or null when it can't be projected back
     */
    public static PointF getCoordinateScreenPosition(ICoordinate coordinate, TracProjection projection) {
        if (coordinate == null || App.getEventData() == null || App.getEventData().getMapProj() == null) {
            return null;
        }
        IPosition position = App.getEventData().getMapProj().projToGeo(coordinate);
        if (position == null) {
            return null;
        }
        return new PointF(getScreenLocation(projection, position.getLatitude(), position.getLongitude()));
    }

    public static double calculateDistance(Point a, Point b) {
        return Math.hypot(a.x - b.x, a.y - b.y);
    }

    public static double calculateDistance(PointF a, PointF b) {
        return Math.hypot(a.x - b.x, a.y - b.y);
    }

    /**
     * The map zoom at which one dp covers the given metres (on the equator), at most the map's
     * highest zoom.
     */
    public static double calculateZoomLevel(double metersPerPixel) {
        return Math.min(MAX_ZOOM, Math.log(METERS_PER_DP_ZOOM_0 / metersPerPixel) / Math.log(2));
    }

    /**
     * Length in dp of the given metres at the zoom level (on the equator).
     */
    public static float calculateMtoDP(float zoom, double meters) {
        return (float) (meters * Math.pow(2, zoom) / METERS_PER_DP_ZOOM_0);
    }

    public static boolean coordinatesAreEqual(IPosition a, IPosition b) {
        return a.getLatitude() == b.getLatitude() && a.getLongitude() == b.getLongitude();
    }

    /**
     * @param lonLat "lon,lat", as the race parameters give locations
     * @return the position, or null when the text is not two numbers
     */
    public static LatLng parseLatLng(String lonLat) {
        if (lonLat == null) {
            return null;
        }
        String[] parts = lonLat.split(",");
        if (parts.length != 2) {
            return null;
        }
        try {
            return new LatLng(Double.parseDouble(parts[1].trim()), Double.parseDouble(parts[0].trim()));
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
