// Stand-in for Google Play services Maps' CameraUpdate: a change of camera, worked out against the map's size.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public final class CameraUpdate {

    interface Change {
        CameraPosition apply(CameraPosition current, int width, int height, float density);
    }

    final Change change;

    CameraUpdate(Change change) {
        this.change = change;
    }
}
