// Stand-in for Google Play services Maps' TileOverlayOptions: the provider of a tile overlay, kept as a plain object.
package com.google.android.gms.maps.model;

public final class TileOverlayOptions {

    private TileProvider tileProvider;

    public TileOverlayOptions tileProvider(TileProvider tileProvider) {
        this.tileProvider = tileProvider;
        return this;
    }

    public TileProvider getTileProvider() {
        return tileProvider;
    }
}
