// Stand-in for the Mobile Ads SDK's AdView (no ad service can be reached here).
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

/**
 * A banner that never gets an ad: each load ends in onAdFailedToLoad on the main looper.
 */
public final class AdView extends View {
    private static final int ERROR_CODE_NO_FILL = 3;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private String adUnitId;
    private AdSize adSize;
    private AdListener adListener;

    public AdView(Context context) {
        super(context);
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd(AdRequest adRequest) {
        handler.post(() -> {
            if (adListener != null) {
                adListener.onAdFailedToLoad(new LoadAdError(ERROR_CODE_NO_FILL,
                        "No ad to show for " + adUnitId + " (" + adSize + ")."));
            }
        });
    }

    public void resume() {
    }

    public void pause() {
    }

    /**
     * Nothing is reported after this.
     */
    public void destroy() {
        adListener = null;
        handler.removeCallbacksAndMessages(null);
    }
}
