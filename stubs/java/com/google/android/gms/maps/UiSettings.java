// Stand-in for play-services-maps' UiSettings (the real maps client needs Google Play services).
package com.google.android.gms.maps;

/**
 * The map's built-in controls. The stand-in map draws none of them; it keeps what it was told.
 */
public final class UiSettings {
    private boolean myLocationButtonEnabled = true;

    public void setMyLocationButtonEnabled(boolean enabled) {
        myLocationButtonEnabled = enabled;
    }
}
