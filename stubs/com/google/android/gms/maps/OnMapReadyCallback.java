// Stand-in for Google Play services Maps' OnMapReadyCallback: receives the map once it can be used.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
