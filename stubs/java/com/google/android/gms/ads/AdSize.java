// Stand-in for the Mobile Ads SDK's AdSize (no ad service can be reached here).
package com.google.android.gms.ads;

import android.content.Context;
import android.util.TypedValue;

/**
 * A banner size in dp.
 */
public final class AdSize {
    private final int width;
    private final int height;

    private AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /**
     * A banner as wide as given (dp), with the usual banner height for that width: 50 dp on a
     * phone, 90 dp from a tablet's 728 dp on.
     */
    public static AdSize getCurrentOrientationAnchoredAdaptiveBannerAdSize(Context context, int width) {
        // Fixed heights here; the SDK derives them from the screen.
        return new AdSize(width, width >= 728 ? 90 : 50);
    }

    public int getHeightInPixels(Context context) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, height,
                context.getResources().getDisplayMetrics()));
    }

    @Override
    public String toString() {
        return width + "x" + height;
    }
}
