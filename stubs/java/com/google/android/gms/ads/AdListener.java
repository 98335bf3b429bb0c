// Stand-in for the Mobile Ads SDK's AdListener (no ad service can be reached here).
package com.google.android.gms.ads;

/**
 * Told how each ad load ends.
 */
public abstract class AdListener {
    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(LoadAdError error) {
    }
}
