// Stand-in for Google Play services Maps' TileOverlay: an overlay added to the map (nothing is drawn for it).
package com.google.android.gms.maps.model;

public final class TileOverlay {

    private final TileProvider tileProvider;

    public TileOverlay(TileOverlayOptions options) {
        this.tileProvider = options.getTileProvider();
    }
}
