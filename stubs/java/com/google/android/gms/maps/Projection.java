// Stand-in for play-services-maps' Projection (the real maps client needs Google Play services).
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

/**
 * Web Mercator projection between the map and its view: the world is 256 dp wide at zoom 0 and
 * doubles with each zoom level; the camera target sits in the middle of the view less its padding.
 * Tilt and bearing are not drawn.
 */
public final class Projection {
    final CameraPosition camera;
    final int width;
    final int height;
    final float density;
    final int paddingLeft;
    final int paddingTop;
    final int paddingRight;
    final int paddingBottom;

    /**
     * Made by the stand-in map from its camera, its view size in pixels, the screen density and its
     * padding.
     */
    public Projection(CameraPosition camera, int width, int height, float density,
                      int paddingLeft, int paddingTop, int paddingRight, int paddingBottom) {
        this.camera = camera;
        this.width = width;
        this.height = height;
        this.density = density;
        this.paddingLeft = paddingLeft;
        this.paddingTop = paddingTop;
        this.paddingRight = paddingRight;
        this.paddingBottom = paddingBottom;
    }

    public Point toScreenLocation(LatLng location) {
        double size = worldSize(camera.zoom);
        double dx = mercatorX(location.longitude) - mercatorX(camera.target.longitude);
        // The shorter way round the world
        dx -= Math.floor(dx + 0.5);
        double dy = mercatorY(location.latitude) - mercatorY(camera.target.latitude);
        // A double cast to int saturates instead of wrapping far off screen
        return new Point((int) Math.floor(focusX() + dx * size + 0.5),
                (int) Math.floor(focusY() + dy * size + 0.5));
    }

    public LatLng fromScreenLocation(Point point) {
        double size = worldSize(camera.zoom);
        double x = mercatorX(camera.target.longitude) + (point.x - focusX()) / size;
        double y = mercatorY(camera.target.latitude) + (point.y - focusY()) / size;
        x -= Math.floor(x);
        return new LatLng(latitudeOf(Math.max(0, Math.min(1, y))), longitudeOf(x));
    }

    public VisibleRegion getVisibleRegion() {
        LatLng southwest = fromScreenLocation(new Point(0, height));
        LatLng northeast = fromScreenLocation(new Point(width, 0));
        if (worldSize(camera.zoom) <= width) {
            // The whole world is in sight
            southwest = new LatLng(southwest.latitude, -180);
            northeast = new LatLng(northeast.latitude, 180);
        }
        return new VisibleRegion(new LatLngBounds(southwest, northeast));
    }

    double worldSize(double zoom) {
        return 256 * density * Math.pow(2, zoom);
    }

    double focusX() {
        return paddingLeft + (width - paddingLeft - paddingRight) / 2.0;
    }

    double focusY() {
        return paddingTop + (height - paddingTop - paddingBottom) / 2.0;
    }

    /**
     * Longitude as a fraction of the world's width, from 0 at 180° W.
     */
    static double mercatorX(double longitude) {
        return (longitude + 180) / 360;
    }

    /**
     * Latitude as a fraction of the world's height, from 0 at the top (about 85° N).
     */
    static double mercatorY(double latitude) {
        double sin = Math.sin(Math.toRadians(Math.max(-85.05113, Math.min(85.05113, latitude))));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    static double longitudeOf(double x) {
        return x * 360 - 180;
    }

    static double latitudeOf(double y) {
        return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y))));
    }
}
