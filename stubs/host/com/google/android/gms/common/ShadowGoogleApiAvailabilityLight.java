// Stand-in for Google Play services on this host: a Robolectric shadow that reports it installed.
package com.google.android.gms.common;

import android.content.Context;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Google Play services is present, in the version this client library asks for.
 */
@Implements(GoogleApiAvailabilityLight.class)
public class ShadowGoogleApiAvailabilityLight {

    @Implementation
    protected int isGooglePlayServicesAvailable(Context context) {
        // Always SUCCESS, with the context ignored. The real class checks the device.
        return ConnectionResult.SUCCESS;
    }

    @Implementation
    protected int getApkVersion(Context context) {
        return GoogleApiAvailabilityLight.GOOGLE_PLAY_SERVICES_VERSION_CODE;
    }
}
