// Stand-in for the map extensions library's GoogleMap (a client of Google Play services' map renderer).
package com.androidmapsextensions;

import android.location.Location;
import android.view.View;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;

import java.util.List;

/**
 * A map with markers that it can group into clusters.
 */
public interface GoogleMap {
    int MAP_TYPE_NORMAL = 1;

    Marker addMarker(MarkerOptions options);

    void addPolyline(PolylineOptions options);

    /**
     * Removes every marker and polyline.
     */
    void clear();

    List<Marker> getMarkers();

    /**
     * The markers and clusters shown at the current camera position.
     */
    List<Marker> getDisplayedMarkers();

    void setClustering(ClusteringSettings clusteringSettings);

    void moveCamera(CameraUpdate update);

    void animateCamera(CameraUpdate update);

    CameraPosition getCameraPosition();

    Projection getProjection();

    void setPadding(int left, int top, int right, int bottom);

    boolean setMapStyle(MapStyleOptions style);

    UiSettings getUiSettings();

    void setMyLocationEnabled(boolean enabled);

    /**
     * The device's last known location while the location layer is on, else null.
     */
    Location getMyLocation();

    void setOnMyLocationChangeListener(OnMyLocationChangeListener listener);

    void setOnCameraChangeListener(OnCameraChangeListener listener);

    void setInfoWindowAdapter(InfoWindowAdapter adapter);

    void setOnMapClickListener(OnMapClickListener listener);

    void setOnInfoWindowClickListener(OnInfoWindowClickListener listener);

    void setOnMarkerClickListener(OnMarkerClickListener listener);

    interface OnMyLocationChangeListener {
        void onMyLocationChange(Location location);
    }

    interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    /**
     * getInfoWindow gives the whole window; when it returns null, getInfoContents gives what goes
     * inside the default frame.
     */
    interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    /**
     * Returns true when it handled the click; false lets the map centre the marker and show its
     * info window.
     */
    interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }
}
