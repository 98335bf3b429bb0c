// Stand-in for the map extensions library's ClusterOptionsProvider (a client of Google Play services' map renderer).
package com.androidmapsextensions;

import java.util.List;

/**
 * Gives the look of a cluster marker from the markers it groups.
 */
public interface ClusterOptionsProvider {
    ClusterOptions getClusterOptions(List<Marker> markers);
}
