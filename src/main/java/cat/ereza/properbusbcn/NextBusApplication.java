/*
 * Initializes app-wide services once per process: Firebase, the custom crash screen with its
 * analytics listener, logcat reporting, crash-report custom keys and the default EventBus. It then
 * runs data migration and privacy settings, and finally creates or refreshes the sync account. A
 * static reference to the application, set first, is what getInstance returns.
 */
package cat.ereza.properbusbcn;

import android.app.Application;
import android.util.Log;

import cat.ereza.customactivityoncrash.CustomActivityOnCrash;
import cat.ereza.customactivityoncrash.config.CaocConfig;
import cat.ereza.logcatreporter.LogcatReporter;
import cat.ereza.properbusbcn.ui.activities.ErrorActivity;
import cat.ereza.properbusbcn.utils.AnalyticsHelper;
import cat.ereza.properbusbcn.utils.CaughtException;
import cat.ereza.properbusbcn.utils.CrashlyticsUtils;
import cat.ereza.properbusbcn.utils.MigrationUtils;
import cat.ereza.properbusbcn.utils.SyncUtils;
import cat.ereza.properbusbcn.utils.UIUtils;

import com.google.firebase.FirebaseApp;

import org.greenrobot.eventbus.EventBus;

public class NextBusApplication extends Application {

    private static NextBusApplication instance;

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before any helper runs, so getInstance returns this object from here on; before
        // onCreate it returns null.
        instance = this;

        FirebaseApp.initializeApp(this);

        CaocConfig.Builder.create()
                .errorActivity(ErrorActivity.class)
                .showErrorDetails(false)
                .eventListener(new EventListener())
                .apply();
        LogcatReporter.install();

        CrashlyticsUtils.trackCustomKeys(this);

        // throwSubscriberException makes a subscriber's exception reach the poster instead of
        // being only logged, and installDefaultEventBus throws if a default bus already exists.
        EventBus.builder()
                .logNoSubscriberMessages(false)
                .sendNoSubscriberEvent(false)
                .throwSubscriberException(true)
                .installDefaultEventBus();

        MigrationUtils.migrate(this);
        UIUtils.applyPrivacySettings();

        // First run creates the account; later runs reapply the sync interval and start a sync
        // only when the last one is too old.
        boolean accountCreated = SyncUtils.isAccountCreated();
        try {
            if (!accountCreated) {
                SyncUtils.createSyncAccount();
            } else {
                SyncUtils.setSyncInterval();
                if (SyncUtils.isLastSyncTooOld()) {
                    SyncUtils.startSyncro(false);
                }
            }
        } catch (SecurityException se) {
            Log.e("NextBusApplication", "A SecurityException occurred while creating the account, ignoring for now.");
            CrashlyticsUtils.logException(new CaughtException("SecurityException while creating the sync adapter account", se));
        } catch (Exception e) {
            Log.e("NextBusApplication", "An exception occurred while creating the account.");
            CrashlyticsUtils.logException(new CaughtException("Exception while creating the sync adapter account", e));
        }
    }

    public static NextBusApplication getInstance() {
        return instance;
    }

    /**
     * Tracks crash-screen launches and restarts in analytics; closing from the error screen sends
     * nothing.
     */
    public static class EventListener implements CustomActivityOnCrash.EventListener {

        @Override
        public void onLaunchErrorActivity() {
            AnalyticsHelper.trackEvent(AnalyticsHelper.ACTION_LAUNCH_ERROR_SCREEN);
        }

        @Override
        public void onRestartAppFromErrorActivity() {
            AnalyticsHelper.trackEvent(AnalyticsHelper.ACTION_RESTART_FROM_ERROR);
        }

        @Override
        public void onCloseAppFromErrorActivity() {
            // Not used
        }
    }
}
