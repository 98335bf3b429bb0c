// Stand-in for the map extensions library's Marker (a client of Google Play services' map renderer).
package com.androidmapsextensions;

import com.google.android.gms.maps.model.LatLng;

import java.util.List;

/**
 * A marker on the map, or a cluster of markers.
 */
public interface Marker {
    <T> T getData();

    String getTitle();

    LatLng getPosition();

    boolean isFlat();

    boolean isCluster();

    /**
     * The markers a cluster groups; null for a single marker.
     */
    List<Marker> getMarkers();

    void showInfoWindow();
}
