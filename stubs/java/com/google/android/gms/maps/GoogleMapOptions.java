// Stand-in for play-services-maps' GoogleMapOptions (the real maps client needs Google Play services).
package com.google.android.gms.maps;

import java.io.Serializable;

/**
 * Options a map fragment is made with; they travel in its arguments.
 */
public final class GoogleMapOptions implements Serializable {
    private boolean compassEnabled = true;
    private int mapType = 1;
    private boolean mapToolbarEnabled = true;
    private boolean zoomControlsEnabled = true;

    public GoogleMapOptions compassEnabled(boolean enabled) {
        compassEnabled = enabled;
        return this;
    }

    public GoogleMapOptions mapType(int mapType) {
        this.mapType = mapType;
        return this;
    }

    public GoogleMapOptions mapToolbarEnabled(boolean enabled) {
        mapToolbarEnabled = enabled;
        return this;
    }

    public GoogleMapOptions zoomControlsEnabled(boolean enabled) {
        zoomControlsEnabled = enabled;
        return this;
    }
}
