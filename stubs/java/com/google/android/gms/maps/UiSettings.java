// Stand-in for play-services-maps' UiSettings (the real maps client needs Google Play services).
package com.google.android.gms.maps;

/**
 * The map's built-in controls. The stand-in map draws none of them.
 */
public final class UiSettings {
    public void setMyLocationButtonEnabled(boolean enabled) {
    }
}
