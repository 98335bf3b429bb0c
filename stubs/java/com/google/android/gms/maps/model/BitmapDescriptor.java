// Stand-in for play-services-maps' BitmapDescriptor (the real maps client needs Google Play services).
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

/**
 * An image for a marker or a cluster; the stand-in map shows the bitmap itself.
 */
public final class BitmapDescriptor {
    private final Bitmap bitmap;

    BitmapDescriptor(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }
}
