// Stand-in for the map extensions library's marker implementation (a client of Google Play services' map renderer).
package com.androidmapsextensions;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.LatLng;

import java.util.List;

/**
 * A marker of the stand-in map, or a cluster of its markers.
 */
final class MarkerImpl implements Marker {
    private final GoogleMapImpl map;
    private final LatLng position;
    private final String title;
    private final String snippet;
    private final Object data;
    private final boolean flat;
    private final List<Marker> markers;
    final BitmapDescriptor icon;
    final float rotation;
    final float anchorU;
    final float anchorV;

    MarkerImpl(GoogleMapImpl map, MarkerOptions options) {
        this.map = map;
        position = options.position;
        title = options.title;
        snippet = options.snippet;
        data = options.data;
        flat = options.flat;
        markers = null;
        icon = options.icon;
        rotation = options.rotation;
        anchorU = options.anchorU;
        anchorV = options.anchorV;
    }

    MarkerImpl(GoogleMapImpl map, List<Marker> markers, LatLng position, ClusterOptions options) {
        this.map = map;
        this.position = position;
        title = null;
        snippet = null;
        data = null;
        flat = false;
        this.markers = markers;
        icon = options.icon;
        rotation = 0;
        anchorU = options.anchorU;
        anchorV = options.anchorV;
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T> T getData() {
        return (T) data;
    }

    @Override
    public String getTitle() {
        return title;
    }

    String getSnippet() {
        return snippet;
    }

    @Override
    public LatLng getPosition() {
        return position;
    }

    @Override
    public boolean isFlat() {
        return flat;
    }

    @Override
    public boolean isCluster() {
        return markers != null;
    }

    @Override
    public List<Marker> getMarkers() {
        return markers;
    }

    @Override
    public void showInfoWindow() {
        map.showInfoWindow(this);
    }
}
