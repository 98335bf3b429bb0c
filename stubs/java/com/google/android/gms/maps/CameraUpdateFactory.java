// Stand-in for play-services-maps' CameraUpdateFactory (the real maps client needs Google Play services).
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {
    private CameraUpdateFactory() {
    }

    public static CameraUpdate newCameraPosition(CameraPosition cameraPosition) {
        return new CameraUpdate(current -> cameraPosition);
    }

    public static CameraUpdate newLatLng(LatLng latLng) {
        return new CameraUpdate(current -> new CameraPosition(latLng, current.camera.zoom,
                current.camera.tilt, current.camera.bearing));
    }

    public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
        return new CameraUpdate(current -> new CameraPosition(latLng, zoom,
                current.camera.tilt, current.camera.bearing));
    }

    /**
     * Centres the bounds and takes the highest zoom at which they fit in the view, less the map's
     * padding and the given padding (pixels) on each side.
     */
    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
        return new CameraUpdate(current -> {
            // With a view of no size yet this falls back to 1 pixel; the real newLatLngBounds
            // throws IllegalStateException until the map has been laid out.
            double width = Math.max(1, current.width - current.paddingLeft - current.paddingRight
                    - 2 * padding);
            double height = Math.max(1, current.height - current.paddingTop
                    - current.paddingBottom - 2 * padding);
            double west = Projection.mercatorX(bounds.southwest.longitude);
            double spanX = Projection.mercatorX(bounds.northeast.longitude) - west;
            if (spanX < 0) {
                spanX += 1;
            }
            double north = Projection.mercatorY(bounds.northeast.latitude);
            double spanY = Projection.mercatorY(bounds.southwest.latitude) - north;
            // Bounds of one point give an infinite zoom in the position this returns, while the
            // real map clamps camera zoom to its maximum.
            double zoomX = Math.log(width / (spanX * current.worldSize(0))) / Math.log(2);
            double zoomY = Math.log(height / (spanY * current.worldSize(0))) / Math.log(2);
            double centerX = west + spanX / 2;
            LatLng target = new LatLng(Projection.latitudeOf(north + spanY / 2),
                    Projection.longitudeOf(centerX - Math.floor(centerX)));
            return new CameraPosition(target, (float) Math.min(zoomX, zoomY), 0, 0);
        });
    }
}
