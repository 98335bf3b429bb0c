// Stand-in for play-services-maps' GoogleMapOptions (the real maps client needs Google Play services).
package com.google.android.gms.maps;

/**
 * Options a map fragment is made with. The stand-in map has none of these controls or map types,
 * so they change nothing.
 */
public final class GoogleMapOptions {
    public GoogleMapOptions compassEnabled(boolean enabled) {
        return this;
    }

    public GoogleMapOptions mapType(int mapType) {
        return this;
    }

    public GoogleMapOptions mapToolbarEnabled(boolean enabled) {
        return this;
    }

    public GoogleMapOptions zoomControlsEnabled(boolean enabled) {
        return this;
    }
}
