/*
 * Shows the settings screen: it forces a data sync, toggles stop history and Wi-Fi-only sync, and
 * opens the fare zone chooser, the privacy form and, from TIRAMISU on, the system language screen
 * for the app. Switch values and the default zone are read from shared preferences in
 * updatePreferences on every resume, with the switch listeners detached meanwhile so that loading
 * does not count as a user change. While resumed, the activity is registered on the default
 * EventBus. Sticky sync status events spin the sync icon while a sync runs, and when it ends they
 * settle the icon and redraw the last sync date through updateLastSyncDate.
 */
package cat.ereza.properbusbcn.ui.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;

import cat.ereza.properbusbcn.R;
import cat.ereza.properbusbcn.database.LocalDatabaseHelper;
import cat.ereza.properbusbcn.database.entities.RecentStop;
import cat.ereza.properbusbcn.events.EventStickyMustReloadTabs;
import cat.ereza.properbusbcn.events.EventStickySyncStatus;
import cat.ereza.properbusbcn.ui.fragments.ChooseZonesDialogFragment;
import cat.ereza.properbusbcn.utils.AnalyticsHelper;
import cat.ereza.properbusbcn.utils.CaughtException;
import cat.ereza.properbusbcn.utils.CrashlyticsUtils;
import cat.ereza.properbusbcn.utils.SharedPreferencesUtils;
import cat.ereza.properbusbcn.utils.SyncUtils;
import cat.ereza.properbusbcn.utils.UIUtils;

import com.google.android.ump.UserMessagingPlatform;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SettingsActivity extends AppCompatActivity {

    /**
     * Throttle for the force-sync tap: a tap is ignored unless the stored last sync time is older
     * than now minus this value.
     */
    public static final int MINIMUM_TIME_BETWEEN_REFRESH_MILLIS = 10000;

    TextView syncLastUpdateText;
    ImageButton syncForceButton;
    TextView syncErrorText;

    SwitchCompat enableHistorySwitch;
    SwitchCompat syncOnlyOnWifiSwitch;

    TextView defaultFareZoneDescriptionText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        setTitle(R.string.settings_title);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeActionContentDescription(R.string.menu_drawer_close);
        }
        UIUtils.applyWindowInsetsForEdgeToEdgeWithActionBar(this);
        UIUtils.applyHorizontalAndBottomWindowInsetsToViewWithLeftRightBottomPadding(
                findViewById(R.id.main_view), 0, 0, 0);

        syncLastUpdateText = findViewById(R.id.settings_sync_last_update);
        syncForceButton = findViewById(R.id.settings_sync_force_icon);
        syncErrorText = findViewById(R.id.settings_sync_error);
        enableHistorySwitch = findViewById(R.id.settings_enable_history_switch);
        syncOnlyOnWifiSwitch = findViewById(R.id.settings_sync_only_on_wifi_switch);
        defaultFareZoneDescriptionText = findViewById(R.id.settings_default_fare_zone_description);

        // Setup listeners
        View.OnClickListener syncForceClickListener = view -> {
            AnalyticsHelper.trackEvent(AnalyticsHelper.ACTION_FORCE_DATA_SYNC);
            EventStickySyncStatus status = EventBus.getDefault().getStickyEvent(EventStickySyncStatus.class);
            if (status == null || !status.isSyncing()) {
                long lastSyncTime = SharedPreferencesUtils.getLong("last_sync_time", -1);
                if (lastSyncTime < (new Date()).getTime() - MINIMUM_TIME_BETWEEN_REFRESH_MILLIS) {
                    try {
                        SyncUtils.startSyncro(true);
                    } catch (Exception e) {
                        // On failure the exception is reported and the last-sync row is redrawn
                        // from the stored time.
                        CrashlyticsUtils.logException(new CaughtException("Exception when forcing a sync from settings", e));
                        Toast.makeText(this, R.string.sync_cannot_work, Toast.LENGTH_LONG).show();
                        updateLastSyncDate();
                    }
                }
            }
        };

        findViewById(R.id.settings_sync_layout).setOnClickListener(syncForceClickListener);
        syncForceButton.setOnClickListener(syncForceClickListener);

        // Tapping the whole row flips the switch, which fires the same change listener as tapping
        // the switch itself.
        findViewById(R.id.settings_enable_history_layout).setOnClickListener(view -> enableHistorySwitch.toggle());

        findViewById(R.id.settings_default_fare_zone_layout).setOnClickListener(view -> new ChooseZonesDialogFragment().show(getSupportFragmentManager(), null));

        findViewById(R.id.settings_sync_only_on_wifi_layout).setOnClickListener(view -> syncOnlyOnWifiSwitch.toggle());

        findViewById(R.id.settings_privacy_layout).setOnClickListener(view ->
                UserMessagingPlatform.showPrivacyOptionsForm(this, formError -> {
                    if (formError != null) {
                        Log.w("Consent", String.format("%s: %s",
                                formError.getErrorCode(), formError.getMessage()));
                    }
                    UIUtils.applyPrivacySettings();
                })
        );

        // The per-app language settings screen exists only from TIRAMISU on; on older versions the
        // language row and its section title are hidden instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            findViewById(R.id.settings_language_layout).setOnClickListener(view -> {
                Intent intent = new Intent(Settings.ACTION_APP_LOCALE_SETTINGS);
                intent.setData(Uri.fromParts("package", getPackageName(), null));
                startActivity(intent);
            });
        } else {
            findViewById(R.id.settings_interface_title).setVisibility(View.GONE);
            findViewById(R.id.settings_language_layout).setVisibility(View.GONE);
        }

        // The listener fields are assigned by field initializers, which run during construction,
        // before onCreate, so they are non-null here.
        syncOnlyOnWifiSwitch.setOnCheckedChangeListener(onlyOnWifiSwitchListener);
        enableHistorySwitch.setOnCheckedChangeListener(historySwitchListener);
    }

    @Override
    protected void onResume() {
        super.onResume();
        AnalyticsHelper.trackEnterView(this, AnalyticsHelper.SCREEN_SETTINGS);

        // The date is set before registering, so a sticky "syncing" status delivered at
        // registration replaces it. Registration is guarded because onResume can run again while
        // the activity is still registered.
        updateLastSyncDate();
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        updatePreferences();
    }

    /**
     * Copies stored values into the views; called from every onResume, so the screen reflects the
     * stored preferences each time it comes back to the foreground.
     */
    public void updatePreferences() {
        // Disable listeners to avoid triggering preference change logic
        syncOnlyOnWifiSwitch.setOnCheckedChangeListener(null);
        enableHistorySwitch.setOnCheckedChangeListener(null);

        // When nothing is stored, history defaults to on and Wi-Fi-only sync to off.
        enableHistorySwitch.setChecked(SharedPreferencesUtils.getBoolean("stop_history_enabled", true));
        syncOnlyOnWifiSwitch.setChecked(SharedPreferencesUtils.getBoolean("sync_only_on_wifi", false));

        // Now set on-change listeners again
        syncOnlyOnWifiSwitch.setOnCheckedChangeListener(onlyOnWifiSwitchListener);
        enableHistorySwitch.setOnCheckedChangeListener(historySwitchListener);
        // The zone count defaults to 1, and any stored value outside 2 to 6 also shows the
        // one-zone text.
        switch (SharedPreferencesUtils.getInt("default_zone", 1)) {
            case 2:
                defaultFareZoneDescriptionText.setText(R.string.fare_2_zones);
                break;
            case 3:
                defaultFareZoneDescriptionText.setText(R.string.fare_3_zones);
                break;
            case 4:
                defaultFareZoneDescriptionText.setText(R.string.fare_4_zones);
                break;
            case 5:
                defaultFareZoneDescriptionText.setText(R.string.fare_5_zones);
                break;
            case 6:
                defaultFareZoneDescriptionText.setText(R.string.fare_6_zones);
                break;
            default:
                defaultFareZoneDescriptionText.setText(R.string.fare_1_zone);
        }
    }

    /**
     * Saves the choice and posts a sticky reload event for the tabs. When history is turned off,
     * it also deletes every stored RecentStop row, so turning it back on starts from an empty
     * history.
     */
    CompoundButton.OnCheckedChangeListener historySwitchListener = (compoundButton, isChecked) -> {
        AnalyticsHelper.trackEvent(AnalyticsHelper.ACTION_TOGGLE_SHOW_HISTORY);
        SharedPreferencesUtils.setBoolean("stop_history_enabled", isChecked);
        AnalyticsHelper.trackProperties();
        EventBus.getDefault().postSticky(new EventStickyMustReloadTabs());
        if (!isChecked) {
            try {
                TableUtils.clearTable(LocalDatabaseHelper.getHelper().getConnectionSource(), RecentStop.class);
            } catch (SQLException throwables) {
                throw new RuntimeException(throwables);
            }
        }
    };

    /**
     * Only stores the preference and reports analytics.
     */
    CompoundButton.OnCheckedChangeListener onlyOnWifiSwitchListener = (compoundButton, isChecked) -> {
        AnalyticsHelper.trackEvent(AnalyticsHelper.ACTION_TOGGLE_SYNC_ONLY_ON_WIFI);
        SharedPreferencesUtils.setBoolean("sync_only_on_wifi", isChecked);
        AnalyticsHelper.trackProperties();
    };

    private void updateLastSyncDate() {
        long lastSyncDate = SharedPreferencesUtils.getLong("last_sync_time", -1);
        String lastSyncDateString;
        // Uses the device locale, for example 05/03/2024 14:07; -1 (no sync yet) and the 0 stored
        // after a database revert are kept apart as the "never" text.
        DateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault());
        if (lastSyncDate <= 0) {
            lastSyncDateString = getString(R.string.sync_last_updated_never);
        } else {
            lastSyncDateString = dateFormat.format(new Date(lastSyncDate));
        }
        syncLastUpdateText.setText(getString(R.string.sync_last_updated, lastSyncDateString));

        // The error line is visible exactly when SyncUtils reports that no account is created.
        if (SyncUtils.isAccountCreated()) {
            syncErrorText.setVisibility(View.GONE);
        } else {
            syncErrorText.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onPause() {
        // Paired with the guarded register in onResume, so no events reach the activity while it
        // is paused.
        EventBus.getDefault().unregister(this);
        super.onPause();
    }

    /**
     * Sticky and on the main thread: registering in onResume delivers the latest status at once,
     * and the view calls below need the main thread.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void onEvent(EventStickySyncStatus status) {
        if (status.isSyncing()) {
            // Start rotating
            final Runnable r = new Runnable() {
                public void run() {
                    syncForceButton.animate().rotationBy(-360F).setDuration(1000).withEndAction(this);
                }
            };
            // Reset so the spin starts from a whole turn, which lets the settle step below count
            // whole turns.
            syncForceButton.setRotation(0);
            syncForceButton.animate().rotationBy(-360F).setDuration(1000).withEndAction(r);
            syncLastUpdateText.setText(R.string.sync_updating);
        } else {
            float actualRotation = syncForceButton.getRotation();
            // Spinning uses negative rotation. A value such as -540 (1.5 turns) gives
            // floor(540/360) = 1 full turn and the target (1+1)*-360 = -720; the icon finishes
            // that turn in 1 s and only then redraws the date. A rotation already at a whole turn
            // stops at once.
            if ((actualRotation % 360) != 0) {
                // Let's try to finish last rotation just 1 second more
                int numberOfFullRotations = (int) Math.floor(Math.abs(actualRotation) / 360F);
                syncForceButton.animate().rotation((numberOfFullRotations + 1) * -360).setDuration(1000).withEndAction(this::updateLastSyncDate);
            } else {
                syncForceButton.animate().cancel();
                updateLastSyncDate();
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The action bar up arrow behaves like the back button.
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
