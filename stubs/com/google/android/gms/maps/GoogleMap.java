// Stand-in for Google Play services Maps' GoogleMap: a camera over the view's size; overlays are kept as plain objects and no base map is drawn.
package com.google.android.gms.maps;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {

    public static final int MAP_TYPE_NONE = 0;
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;
    public static final int MAP_TYPE_TERRAIN = 3;
    public static final int MAP_TYPE_HYBRID = 4;

    public interface OnCameraMoveListener {
        void onCameraMove();
    }

    private final View view;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final UiSettings uiSettings = new UiSettings();
    private final List<Polyline> polylines = new ArrayList<>();
    private final List<TileOverlay> tileOverlays = new ArrayList<>();
    private final List<Marker> markers = new ArrayList<>();
    private volatile CameraPosition cameraPosition = new CameraPosition(new LatLng(0, 0), 2, 0, 0);
    private OnCameraMoveListener onCameraMoveListener;
    private int mapType = MAP_TYPE_NORMAL;
    private MapStyleOptions mapStyle;

    GoogleMap(View view) {
        this.view = view;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    public Projection getProjection() {
        return new Projection(cameraPosition, view.getWidth(), view.getHeight(), view.getResources().getDisplayMetrics().density);
    }

    public void setOnCameraMoveListener(OnCameraMoveListener listener) {
        onCameraMoveListener = listener;
    }

    public void moveCamera(CameraUpdate update) {
        // Zoom and tilt are stored as given; the real map clamps them to its allowed range.
        cameraPosition = update.change.apply(cameraPosition, view.getWidth(), view.getHeight(), view.getResources().getDisplayMetrics().density);
        if (onCameraMoveListener != null) {
            onCameraMoveListener.onCameraMove();
        }
    }

    /** The animation is a single step: the camera reaches its target on the next turn of the main loop. */
    public void animateCamera(CameraUpdate update) {
        handler.post(() -> moveCamera(update));
    }

    public void setMapType(int type) {
        mapType = type;
    }

    public int getMapType() {
        return mapType;
    }

    /** @return whether the style is a JSON array of style rules, as the real map requires */
    public boolean setMapStyle(MapStyleOptions style) {
        try {
            if (style != null) {
                new JSONArray(style.getJson());
            }
            mapStyle = style;
            return true;
        } catch (JSONException e) {
            return false;
        }
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(options);
        polylines.add(polyline);
        return polyline;
    }

    public TileOverlay addTileOverlay(TileOverlayOptions options) {
        TileOverlay overlay = new TileOverlay(options);
        tileOverlays.add(overlay);
        return overlay;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options);
        markers.add(marker);
        return marker;
    }
}
