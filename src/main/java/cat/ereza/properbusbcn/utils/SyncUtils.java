package cat.ereza.properbusbcn.utils;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import cat.ereza.properbusbcn.BuildConfig;
import cat.ereza.properbusbcn.NextBusApplication;

import java.util.Date;

/**
 * A class with auxiliary methods for the Sync Adapter.
 */
public class SyncUtils {

    public static final String FROM_SETTINGS = "fromSettings";
    /**
     * 8 * 3600 = 28800 seconds; addPeriodicSync takes seconds.
     */
    private static final int SYNC_TIME_IN_SECONDS = 8 * 3600; //8 hours


    /**
     * Create a new dummy account for the sync adapter
     */
    public static void createSyncAccount() {
        // The account type and authority here must match the sync adapter declaration.
        Account newAccount = getAccount(BuildConfig.SYNC_ACCOUNT_TYPE, BuildConfig.SYNC_ACCOUNT_NAME);
        AccountManager accountManager = (AccountManager) NextBusApplication.getInstance().getSystemService(Context.ACCOUNT_SERVICE);

        // addAccountExplicitly returns false when the account already exists; then it is kept as
        // it is and the failure is only logged.
        if (accountManager != null && accountManager.addAccountExplicitly(newAccount, null, null)) {
            ContentResolver.setIsSyncable(newAccount, BuildConfig.SYNC_AUTHORITY, 1); //Means that data can be synced!
            ContentResolver.setSyncAutomatically(newAccount, BuildConfig.SYNC_AUTHORITY, true);
            setSyncInterval();
        } else {
            Log.e("SyncUtils", "Could not create a sync account, it may already exist");
            CrashlyticsUtils.logException(new CaughtException("Could not create a sync account!", null));
        }
    }

    /**
     * Set the synchronization interval to 8 hours
     */
    public static void setSyncInterval() {
        ContentResolver.addPeriodicSync(
                getAccount(BuildConfig.SYNC_ACCOUNT_TYPE, BuildConfig.SYNC_ACCOUNT_NAME),
                BuildConfig.SYNC_AUTHORITY, new Bundle(), SYNC_TIME_IN_SECONDS);
    }

    /**
     * Checks how long ago the last synchronization was done.
     *
     * @return true if last sync was done 8 hours or more ago.
     */
    public static boolean isLastSyncTooOld() {
        long lastTime = SharedPreferencesUtils.getLong("last_sync_time", 0);
        Date today = new Date();
        long diffInMs = today.getTime() - lastTime;
        // 28800000 ms is the same 8 hours as SYNC_TIME_IN_SECONDS, in milliseconds; both must
        // change together. With no stored time the default 0 makes this true.
        return diffInMs >= 28800000L;
    }

    /**
     * Checks if there is already an account created for the sync adapter
     *
     * @return true if there is already an account created for the sync adapter
     */
    public static boolean isAccountCreated() {
        AccountManager accountManager = (AccountManager) NextBusApplication.getInstance().getSystemService(Context.ACCOUNT_SERVICE);
        if (accountManager == null) {
            return false;
        }
        try {
            Account[] accounts = accountManager.getAccountsByType(BuildConfig.SYNC_ACCOUNT_TYPE);
            // Any account of this type counts, whatever its name.
            return accounts.length > 0;
        } catch (SecurityException e) {
            Log.e("SyncUtils", "Somehow, a SecurityException was raised when checking for accounts, this happens in some rare device", e);
            CrashlyticsUtils.logException(new CaughtException("SecurityException while checking the sync adapter account", e));
            // Reporting false leads startSyncro to try creating the account, which only logs if it
            // already exists.
            return false;
        }
    }

    /**
     * Checks if there is a sync adapter running
     *
     * @return true if there is a sync adapter running
     */
    public static boolean isSyncroRunning() {
        Account newAccount = getAccount(BuildConfig.SYNC_ACCOUNT_TYPE, BuildConfig.SYNC_ACCOUNT_NAME);
        return ContentResolver.isSyncActive(newAccount, BuildConfig.SYNC_AUTHORITY);
    }

    /**
     * Starts a silent synchronization
     */
    public static void startSyncro(boolean fromSettings) {
        if (!isAccountCreated()) {
            createSyncAccount();
        }
        // Only logs; the request below is still made and the system queues it behind the running
        // sync.
        if (isSyncroRunning()) {
            Log.d("SyncUtils", "A sync start has been requested, but another sync is already running, will be enqueued");
        }
        Bundle bundle = new Bundle();
        // Manual and expedited ask the system to run now, ignoring backoff and its usual
        // scheduling delay.
        bundle.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
        bundle.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
        bundle.putBoolean(FROM_SETTINGS, fromSettings);
        ContentResolver.requestSync(SyncUtils.getAccount(BuildConfig.SYNC_ACCOUNT_TYPE, BuildConfig.SYNC_ACCOUNT_NAME), BuildConfig.SYNC_AUTHORITY, bundle);
    }

    /**
     * Access an account for an authority
     *
     * @param accountType       The requested account type
     * @param accountIdentifier The requested account name
     * @return A dummy Account object with the requested type and name
     */
    public static Account getAccount(String accountType, String accountIdentifier) {
        // Create the dummy account

        Account newAccount = new Account(
                accountIdentifier, accountType);
        // Only builds an Account value; nothing is registered with AccountManager here.
        return newAccount;
    }


}
