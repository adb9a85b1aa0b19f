// Stand-in for Google Play services Maps' UiSettings: the map's control switches, kept as plain flags.
package com.google.android.gms.maps;

/**
 * Only flags nothing reads; the real switches show or hide map controls.
 */
public final class UiSettings {

    private boolean compassEnabled = true;
    private boolean tiltGesturesEnabled = true;
    private boolean zoomControlsEnabled = true;
    private boolean mapToolbarEnabled = true;

    public void setCompassEnabled(boolean enabled) {
        compassEnabled = enabled;
    }

    public void setTiltGesturesEnabled(boolean enabled) {
        tiltGesturesEnabled = enabled;
    }

    public void setZoomControlsEnabled(boolean enabled) {
        zoomControlsEnabled = enabled;
    }

    public boolean isZoomControlsEnabled() {
        return zoomControlsEnabled;
    }

    public void setMapToolbarEnabled(boolean enabled) {
        mapToolbarEnabled = enabled;
    }

    public boolean isMapToolbarEnabled() {
        return mapToolbarEnabled;
    }
}
