// Stand-in for the Mobile Ads SDK's LoadAdError (no ad service can be reached here).
package com.google.android.gms.ads;

/**
 * Why an ad did not load.
 */
public final class LoadAdError {
    private final int code;
    private final String message;

    public LoadAdError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    @Override
    public String toString() {
        return code + ": " + message;
    }
}
