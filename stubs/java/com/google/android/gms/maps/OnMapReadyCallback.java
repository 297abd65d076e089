// Stand-in for the maps SDK's OnMapReadyCallback (a map renderer, not rebuilt).
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
