// Stand-in for Google Play services Maps' Projection: Web-Mercator between screen pixels and LatLng for one camera.
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

public final class Projection {

    /** Width of the world at zoom 0, in dp, as on the real map. */
    static final double TILE_DP = 256;

    private final CameraPosition camera;
    private final int width;
    private final int height;
    private final double worldPx;
    private final double centerX;
    private final double centerY;
    private final double cos;
    private final double sin;

    Projection(CameraPosition camera, int width, int height, float density) {
        this.camera = camera;
        this.width = width;
        this.height = height;
        this.worldPx = TILE_DP * density * Math.pow(2, camera.zoom);
        this.centerX = worldX(camera.target.longitude);
        this.centerY = worldY(camera.target.latitude);
        double b = Math.toRadians(camera.bearing);
        this.cos = Math.cos(b);
        this.sin = Math.sin(b);
    }

    /** Mercator x of a longitude as a fraction of the world width (0 at 180°W). */
    static double worldX(double longitude) {
        return (longitude + 180.0) / 360.0;
    }

    /** Mercator y of a latitude as a fraction of the world height (0 at the top). */
    static double worldY(double latitude) {
        double s = Math.sin(Math.toRadians(Math.max(-85.05112878, Math.min(85.05112878, latitude))));
        return 0.5 - Math.log((1 + s) / (1 - s)) / (4 * Math.PI);
    }

    public Point toScreenLocation(LatLng location) {
        double dx = worldX(location.longitude) - centerX;
        // the shorter way round the world
        dx -= Math.rint(dx);
        double dy = worldY(location.latitude) - centerY;
        dx *= worldPx;
        dy *= worldPx;
        // the map turns by -bearing on the screen
        double sx = dx * cos + dy * sin;
        double sy = -dx * sin + dy * cos;
        return new Point((int) Math.round(width / 2.0 + sx), (int) Math.round(height / 2.0 + sy));
    }

    public LatLng fromScreenLocation(Point point) {
        double sx = point.x - width / 2.0;
        double sy = point.y - height / 2.0;
        double dx = (sx * cos - sy * sin) / worldPx;
        double dy = (sx * sin + sy * cos) / worldPx;
        double x = centerX + dx;
        double y = centerY + dy;
        double latitude = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y))));
        return new LatLng(latitude, x * 360.0 - 180.0);
    }

    public VisibleRegion getVisibleRegion() {
        LatLng nearLeft = fromScreenLocation(new Point(0, height));
        LatLng nearRight = fromScreenLocation(new Point(width, height));
        LatLng farLeft = fromScreenLocation(new Point(0, 0));
        LatLng farRight = fromScreenLocation(new Point(width, 0));
        LatLngBounds bounds = new LatLngBounds.Builder().include(nearLeft).include(nearRight).include(farLeft).include(farRight).build();
        return new VisibleRegion(nearLeft, nearRight, farLeft, farRight, bounds);
    }
}
