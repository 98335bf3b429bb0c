// Stand-in for the map extensions library's OnMapReadyCallback (a client of Google Play services' map renderer).
package com.androidmapsextensions;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
