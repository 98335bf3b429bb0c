// Stand-in for the map extensions library's ClusteringSettings (a client of Google Play services' map renderer).
package com.androidmapsextensions;

/**
 * How the map groups markers that are close together on screen.
 */
public class ClusteringSettings {
    boolean enabled = true;
    ClusterOptionsProvider clusterOptionsProvider;
    double clusterSize = 180;
    boolean addMarkersDynamically;

    public ClusteringSettings enabled(boolean enabled) {
        this.enabled = enabled;
        return this;
    }

    public ClusteringSettings clusterOptionsProvider(ClusterOptionsProvider provider) {
        clusterOptionsProvider = provider;
        return this;
    }

    /**
     * Markers closer than this many pixels on screen form one cluster.
     */
    public ClusteringSettings clusterSize(double clusterSize) {
        this.clusterSize = clusterSize;
        return this;
    }

    /**
     * When true, only the markers inside the visible region are displayed.
     */
    public ClusteringSettings addMarkersDynamically(boolean addMarkersDynamically) {
        this.addMarkersDynamically = addMarkersDynamically;
        return this;
    }
}
