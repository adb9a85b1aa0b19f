// Stand-in for Google Play services Maps' CameraUpdateFactory: builds camera changes (move, zoom, fit bounds).
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

/**
 * Unlike Google Play services Maps, which throws until the maps SDK has been initialized, this
 * stub builds camera updates at any time, each one a function applied later to the current camera,
 * map size and density.
 */
public final class CameraUpdateFactory {

    private CameraUpdateFactory() {
    }

    public static CameraUpdate newLatLng(LatLng latLng) {
        return new CameraUpdate((c, w, h, d) -> new CameraPosition.Builder(c).target(latLng).build());
    }

    public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
        return new CameraUpdate((c, w, h, d) -> new CameraPosition.Builder(c).target(latLng).zoom(zoom).build());
    }

    public static CameraUpdate zoomTo(float zoom) {
        return new CameraUpdate((c, w, h, d) -> new CameraPosition.Builder(c).zoom(zoom).build());
    }

    public static CameraUpdate newCameraPosition(CameraPosition cameraPosition) {
        return new CameraUpdate((c, w, h, d) -> cameraPosition);
    }

    /** Fits the bounds into the map less the padding, facing north. */
    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
        return new CameraUpdate((c, w, h, d) -> {
            if (w <= 0 || h <= 0) {
                throw new IllegalStateException("Map size can't be 0. Most likely, layout has not yet occured for the map view.");
            }
            double west = Projection.worldX(bounds.southwest.longitude);
            double east = Projection.worldX(bounds.northeast.longitude);
            if (east < west) {
                east += 1;
            }
            double north = Projection.worldY(bounds.northeast.latitude);
            double south = Projection.worldY(bounds.southwest.latitude);
            double world0 = Projection.TILE_DP * d;
            double scale = Math.min(Math.max(1, w - 2 * padding) / Math.max(1e-12, (east - west) * world0),
                    Math.max(1, h - 2 * padding) / Math.max(1e-12, (south - north) * world0));
            float zoom = (float) Math.min(21, Math.log(scale) / Math.log(2));
            double y = (north + south) / 2;
            double latitude = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y))));
            return new CameraPosition(new LatLng(latitude, (west + east) / 2 * 360.0 - 180.0), zoom, 0, 0);
        });
    }
}
