/*
 * Runs the app's background data sync. Each onPerformSync posts a sticky "sync running" event and
 * logs the start time. It skips the fetch when Wi-Fi-only sync is set and Wi-Fi is down, otherwise
 * fetches server data and loads it into the database when the status is OK. Any failure is
 * reported to the framework through the SyncResult. Every run then notifies the backup manager and
 * posts a sticky "sync finished" event. startTime is written by logSyncStart and read by
 * notifySyncFinished, so the start must be logged first.
 */
package cat.ereza.properbusbcn.utils;

import android.accounts.Account;
import android.app.backup.BackupManager;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.SyncResult;
import android.os.Bundle;
import android.util.Log;

import cat.ereza.properbusbcn.NextBusApplication;
import cat.ereza.properbusbcn.backend.ServerAccess;
import cat.ereza.properbusbcn.backend.model.sync.ServerSyncResponse;
import cat.ereza.properbusbcn.database.DatabaseHelper;
import cat.ereza.properbusbcn.events.EventStickySyncStatus;

import java.sql.SQLException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.greenrobot.eventbus.EventBus;

public class SyncAdapter extends AbstractThreadedSyncAdapter {
    private static final String TAG = "NextBusSyncAdapter";
    /**
     * Holds the wall-clock millis of the current run's start; it is only read for the elapsed-time
     * log line.
     */
    private long startTime;

    //Common object used in synchronized blocks to ensure that only one can run at a time
    private static final Object lock = new Object();

    public SyncAdapter(Context context, boolean autoInitialize) {
        super(context, autoInitialize);
    }

    public SyncAdapter(Context context, boolean autoInitialize, boolean allowParallelSyncs) {
        super(context, autoInitialize, allowParallelSyncs);
    }

    @Override
    public void onPerformSync(Account account, Bundle extras, String authority,
                              ContentProviderClient contentProviderClient, SyncResult syncResult) {
        // The lock is static, so runs are serialized even across separate adapter instances, and
        // the started and finished events never interleave between runs.
        synchronized (lock) {
            //Publish sync started event
            EventBus.getDefault().postSticky(new EventStickySyncStatus(true));
            // Starts true and is cleared by every failure path; it decides both whether
            // last_sync_time is stored and whether the SyncResult gets an error.
            boolean noErrors = true;
            try {
                logSyncStart();
                boolean fromSettings = extras.getBoolean(SyncUtils.FROM_SETTINGS, false);
                boolean syncOnlyOnWifi = SharedPreferencesUtils.getBoolean("sync_only_on_wifi", false);

                // The Wi-Fi restriction only applies to syncs not requested from settings; a
                // settings-triggered sync runs on any connection. An aborted sync still counts as
                // success and updates last_sync_time.
                if (!fromSettings && syncOnlyOnWifi && !ConnectionUtils.isConnectedToWifi()) {
                    Log.d(TAG, "Sync was aborted because we are not connected to Wi-Fi and user only allows sync over Wi-Fi.");
                } else {
                    Log.d(TAG, "Updating data!");
                    ServerSyncResponse syncResponse = ServerAccess.getSyncData();
                    switch (syncResponse.getStatus()) {
                        case ServerAccess.STATUS_OK:
                            try {
                                DatabaseHelper.getHelper().loadFromModelData(syncResponse);
                            } catch (SQLException e) {
                                noErrors = false;
                                Log.d(TAG, "Database error occurred while inserting data to database!", e);
                                CrashlyticsUtils.logException(
                                        new CaughtException("Exception when inserting server sync response data to database", e));
                            }
                            break;
                        case ServerAccess.STATUS_UP_TO_DATE:
                            Log.d(TAG, "Data was already up-to-date!");
                            break;
                        // The explicit "error" status and any unknown status share this branch,
                        // which reads the error code and description from the response.
                        case "error":
                        default:
                            noErrors = false;
                            Log.d(TAG, "An error occurred on the server side: " + syncResponse.getError().getCode() + ": " + syncResponse.getError().getDescription());
                            break;
                    }
                }
                // This call sits inside the try, so a Throwable thrown earlier skips both the
                // finish log and the last_sync_time update.
                notifySyncFinished(noErrors);
            } catch (Throwable t) {
                noErrors = false;
                Log.e(TAG, "Error occurred while executing Sync!", t);
                CrashlyticsUtils.logException(new CaughtException("Exception when executing sync process", t));
            }
            // A failed sync is reported to the system, which then retries it later
            if (!noErrors) {
                syncResult.stats.numIoExceptions++;
            }
            //Notify the backup manager that application data has changed
            new BackupManager(NextBusApplication.getInstance()).dataChanged();

            //Publish sync finished event
            EventBus.getDefault().postSticky(new EventStickySyncStatus(false));
        }
    }

    private void logSyncStart() {
        Log.d(TAG, "Started");
        startTime = System.currentTimeMillis();
    }

    @Override
    public void onSyncCanceled() {
        Log.d(TAG, "Sync cancel requested!");
    }

    private void notifySyncFinished(boolean success) {
        long elapsed = System.currentTimeMillis() - startTime;
        // Formats the elapsed duration as minutes:seconds.millis. UTC keeps Date(elapsed) from
        // being shifted by the local offset, so 83456 ms prints "01:23.456". Runs of an hour or
        // more wrap, because hours are not shown.
        DateFormat df = new SimpleDateFormat("mm:ss.SSS", Locale.US);
        df.setTimeZone(TimeZone.getTimeZone("UTC"));
        Date date = new Date(elapsed);

        //If sync finished successfully then store the synchronization time
        if (success) {
            // SyncUtils.isLastSyncTooOld compares the current time against this stored value using
            // an 8-hour threshold.
            SharedPreferencesUtils.setLong("last_sync_time", new Date().getTime());
            // Reads back the value just stored so Crashlytics records the same timestamp as the
            // preferences.
            CrashlyticsUtils.setLong("last_sync_time", SharedPreferencesUtils.getLong("last_sync_time", 0));
        }

        Log.d(TAG, "Finished with " + (success ? "success" : "error") + "--> " + df.format(date));
    }
}
