/*
 * Attaches app state to Crashlytics reports as custom keys and records handled exceptions.
 * trackCustomKeys gathers the Play Services APK version, whether the sync account exists, and two
 * stored long values. It sends them through the typed setters, each of which passes its key
 * straight to the Crashlytics singleton, so setting the same key again replaces the earlier value.
 */
package cat.ereza.properbusbcn.utils;

import android.content.Context;

import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class CrashlyticsUtils {

    // Custom keys and exceptions in a separate class, to ensure unicity.

    // Sets the custom keys describing the general data of the app's functionality.
    public static void trackCustomKeys(Context context) {
        // The version number is converted with String.valueOf so that it goes through the string
        // setter.
        CrashlyticsUtils.setString("play_services_version",
                String.valueOf(GoogleApiAvailability.getInstance().getApkVersion(context)));
        CrashlyticsUtils.setBool("sync_account_created",
                SyncUtils.isAccountCreated());
        // If either preference is missing, the value 0 is reported instead.
        CrashlyticsUtils.setLong("cached_data_version",
                SharedPreferencesUtils.getLong("cached_data_version", 0));
        CrashlyticsUtils.setLong("last_sync_time",
                SharedPreferencesUtils.getLong("last_sync_time", 0));
    }

    /**
     * Records a caught throwable as a non-fatal report, so the app keeps running.
     */
    public static void logException(Throwable throwable) {
        FirebaseCrashlytics.getInstance().recordException(throwable);
    }

    public static void setString(String key, String value) {
        FirebaseCrashlytics.getInstance().setCustomKey(key, value);
    }

    public static void setLong(String key, long value) {
        FirebaseCrashlytics.getInstance().setCustomKey(key, value);
    }

    public static void setBool(String key, boolean value) {
        FirebaseCrashlytics.getInstance().setCustomKey(key, value);
    }

}
