// Stand-in for the map extensions library's ClusterOptions (a client of Google Play services' map renderer).
package com.androidmapsextensions;

import com.google.android.gms.maps.model.BitmapDescriptor;

/**
 * The look of a cluster marker.
 */
public class ClusterOptions {
    BitmapDescriptor icon;
    float anchorU = 0.5f;
    float anchorV = 1f;

    public ClusterOptions icon(BitmapDescriptor icon) {
        this.icon = icon;
        return this;
    }

    public ClusterOptions anchor(float u, float v) {
        anchorU = u;
        anchorV = v;
        return this;
    }
}
