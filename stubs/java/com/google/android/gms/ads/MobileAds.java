// Stand-in for the Mobile Ads SDK's MobileAds (no ad service can be reached here).
package com.google.android.gms.ads;

import android.content.Context;

public final class MobileAds {
    private MobileAds() {
    }

    /**
     * There is no ad service to start.
     */
    public static void initialize(Context context) {
    }
}
