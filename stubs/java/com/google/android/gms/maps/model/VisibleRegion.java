// Stand-in for play-services-maps' VisibleRegion (the real maps client needs Google Play services).
package com.google.android.gms.maps.model;

/**
 * The part of the map that the camera shows.
 */
public final class VisibleRegion {
    public final LatLngBounds latLngBounds;

    public VisibleRegion(LatLngBounds latLngBounds) {
        this.latLngBounds = latLngBounds;
    }
}
