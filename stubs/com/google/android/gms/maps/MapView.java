// Stand-in for Google Play services Maps' MapView: an empty view (no base map is drawn) that hands its GoogleMap to getMapAsync.
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public class MapView extends FrameLayout {

    private static final String CAMERA = "com.google.android.gms.maps.MapView.camera";

    private final GoogleMap map = new GoogleMap(this);
    private final Handler handler = new Handler(Looper.getMainLooper());

    public MapView(Context context) {
        super(context);
        addGestureView(context);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        addGestureView(context);
    }

    /** The map takes the touches (gestures) that reach it, as the real map's own view does. */
    private void addGestureView(Context context) {
        View gestures = new View(context);
        gestures.setClickable(true);
        addView(gestures, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /** Calls back on the main thread, after the current message, as the real map does once it is ready. */
    public void getMapAsync(OnMapReadyCallback callback) {
        handler.post(() -> callback.onMapReady(map));
    }

    public void onCreate(Bundle savedInstanceState) {
        double[] camera = savedInstanceState != null ? savedInstanceState.getDoubleArray(CAMERA) : null;
        if (camera != null) {
            map.moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(new LatLng(camera[0], camera[1]), (float) camera[2], (float) camera[3], (float) camera[4])));
        }
    }

    public void onSaveInstanceState(Bundle outState) {
        CameraPosition c = map.getCameraPosition();
        outState.putDoubleArray(CAMERA, new double[]{c.target.latitude, c.target.longitude, c.zoom, c.tilt, c.bearing});
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroy() {
        handler.removeCallbacksAndMessages(null);
    }

    public void onLowMemory() {
    }
}
