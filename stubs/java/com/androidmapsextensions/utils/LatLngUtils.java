// Stand-in for the map extensions library's LatLngUtils (a client of Google Play services' map renderer).
package com.androidmapsextensions.utils;

import com.google.android.gms.maps.model.LatLng;

public final class LatLngUtils {
    private static final double EARTH_RADIUS_METERS = 6371009;

    private LatLngUtils() {
    }

    /**
     * Great-circle distance in metres (haversine formula on a spherical earth).
     */
    public static float distanceBetween(LatLng from, LatLng to) {
        double lat1 = Math.toRadians(from.latitude);
        double lat2 = Math.toRadians(to.latitude);
        double sinHalfLat = Math.sin((lat2 - lat1) / 2);
        double sinHalfLng = Math.sin(Math.toRadians(to.longitude - from.longitude) / 2);
        double a = sinHalfLat * sinHalfLat + Math.cos(lat1) * Math.cos(lat2) * sinHalfLng * sinHalfLng;
        return (float) (2 * EARTH_RADIUS_METERS * Math.asin(Math.min(1, Math.sqrt(a))));
    }
}
