// Stand-in for Google Play services Maps' TileProvider: names the tiles of an overlay.
package com.google.android.gms.maps.model;

public interface TileProvider {
}
