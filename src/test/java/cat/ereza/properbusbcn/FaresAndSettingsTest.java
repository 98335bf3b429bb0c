/*
 * Starts MainActivity before each test and drives it through drawer items, menu clicks and
 * Settings rows. It then reads back list rows, titles, shared preferences, tab counts and database
 * rows. Settings is opened by taking the intent MainActivity started, pausing MainActivity and
 * building SettingsActivity from that intent, so a test can later resume the main screen as a user
 * going back would. Sync tests pair startServer with SystemSync.run and set the active network's
 * transport to pick Wi-Fi or cellular.
 */
package cat.ereza.properbusbcn;

import android.accounts.Account;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import cat.ereza.properbusbcn.database.DatabaseHelper;
import cat.ereza.properbusbcn.database.LocalDatabaseHelper;
import cat.ereza.properbusbcn.database.entities.RecentStop;
import cat.ereza.properbusbcn.events.EventStickySyncStatus;
import cat.ereza.properbusbcn.ui.activities.MainActivity;
import cat.ereza.properbusbcn.ui.activities.SettingsActivity;
import cat.ereza.properbusbcn.ui.fragments.ChooseZonesDialogFragment;
import cat.ereza.properbusbcn.utils.SharedPreferencesUtils;
import cat.ereza.properbusbcn.utils.SyncUtils;

import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import host.SystemSync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The fares screens and every row of Settings, opened from the drawer as a user would.
 */
public class FaresAndSettingsTest extends AppTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * This is the same account the app's sync uses, built from the build's type and name; both
     * ShadowContentResolver's request count and SystemSync.run are keyed on it.
     */
    private final Account account = SyncUtils.getAccount(BuildConfig.SYNC_ACCOUNT_TYPE, BuildConfig.SYNC_ACCOUNT_NAME);

    private ActivityController<MainActivity> main;

    @Before
    public void startApp() {
        // setup() takes the activity through create, start and resume, so the drawer and the tabs
        // exist before each test body runs.
        main = Robolectric.buildActivity(MainActivity.class).setup();
    }

    /**
     * Fires the drawer item as a tap would, then idles the main looper so whatever the item
     * posted, a fragment change or an activity start, has happened before the caller reads it.
     */
    private void openDrawerItem(int id) {
        ((NavigationView) main.get().findViewById(R.id.navigation_view)).getMenu().performIdentifierAction(id, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private SettingsActivity openSettings() {
        openDrawerItem(R.id.menu_settings);
        Intent intent = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
        // MainActivity is paused, as the system does when another activity comes in front. The
        // history test later resumes it to see the change.
        main.pause();
        return Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
    }

    private static String text(View view) {
        // Hidden views, missing views and views that are not text give an empty string, so a row
        // without a header adds nothing. Each shown text ends in a space, and fares() trims it at
        // the end.
        return view.getVisibility() == View.VISIBLE && view instanceof TextView ? ((TextView) view).getText() + " " : "";
    }

    /** Each fare in the list: its type header where one starts, name, description and price. */
    private List<String> fares() {
        List<String> fares = new ArrayList<>();
        ViewGroup list = main.get().findViewById(R.id.fares_list);
        // A null list, before the fares screen exists, gives an empty result, so waitFor
        // conditions can poll from the start without throwing.
        for (int i = 0; list != null && i < list.getChildCount(); i++) {
            View item = list.getChildAt(i);
            // Header, name, description and price are joined in that order; for example, the first
            // row reads "Common fares T-casual 10 personal journeys 12.15 €".
            fares.add((text(item.findViewById(R.id.fares_list_header_title)) + text(item.findViewById(R.id.fares_list_ticket_name))
                    + text(item.findViewById(R.id.fares_list_ticket_description)) + text(item.findViewById(R.id.fares_list_ticket_price))).trim());
        }
        return fares;
    }

    private static Dialog zonesDialog(AppCompatActivity activity) {
        // Idles first so the dialog fragment that the click showed has been committed and appears
        // in getFragments.
        shadowOf(Looper.getMainLooper()).idle();
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof ChooseZonesDialogFragment) {
                return ((DialogFragment) fragment).getDialog();
            }
        }
        // Fails the test when no ChooseZonesDialogFragment was shown, instead of returning null.
        throw new AssertionError("No zones dialog");
    }

    @Test
    @Config(qualifiers = "h800dp")
    public void faresShowTheirPriceForOneThenThreeZones() throws Exception {
        openDrawerItem(R.id.menu_fares);
        // Fares load off the main thread, so this polls until four rows are shown. The 800dp tall
        // screen qualifier gives the list room for all four.
        waitFor(() -> fares().size() == 4);
        assertEquals("Fares", main.get().getTitle());
        assertEquals(List.of("Common fares T-casual 10 personal journeys 12.15 €",
                "T-usual Unlimited journeys for 30 days 22.80 €",
                "Tourist fares Hola 48 h Unlimited journeys for 2 days 17.50 €",
                "Large and single-parent families T-familiar 8 journeys in 30 days, for several people 11.35 €"), fares());

        // The zones menu item opens the dialog, and the 3-zones choice reloads the prices.
        shadowOf(main.get()).clickMenuItem(R.id.menu_zones);
        zonesDialog(main.get()).findViewById(R.id.choose_zones_3).performClick();
        // Waits until the first price changes from 12.15 to 21.85 € before comparing every row.
        // Hola 48 h has no 3-zone price and shows "Price not available".
        waitFor(() -> fares().get(0).endsWith("21.85 €"));
        assertEquals(List.of("Common fares T-casual 10 personal journeys 21.85 €",
                "T-usual Unlimited journeys for 30 days 41.45 €",
                "Tourist fares Hola 48 h Unlimited journeys for 2 days Price not available",
                "Large and single-parent families T-familiar 8 journeys in 30 days, for several people 30.70 €"), fares());

        ((ViewGroup) main.get().findViewById(R.id.fares_list)).getChildAt(2).findViewById(R.id.fares_list_card_view).performClick();
        // Index 2 is the Hola 48 h row. Its card click opens the detail screen, and idling lets
        // that change finish before the title is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Hola 48 h", main.get().getTitle());
        assertEquals("17.50 €", ((TextView) main.get().findViewById(R.id.fare_detail_price_1_zone)).getText());
        assertEquals("Price not available", ((TextView) main.get().findViewById(R.id.fare_detail_price_3_zones)).getText());
        // Offline, the image is Picasso's placeholder.
        ImageView image = main.get().findViewById(R.id.fare_detail_image);
        // getCreatedFromResId shows the drawable came from the placeholder resource.
        assertEquals(R.drawable.ticket_placeholder, shadowOf(image.getDrawable()).getCreatedFromResId());
    }

    @Test
    @Config(qualifiers = "fr")
    public void faresWithNoTranslationInTheDeviceLanguageShowTheEnglishOne() throws Exception {
        openDrawerItem(R.id.menu_fares);
        // The "fr" qualifier sets the device language; any row will do, since the check only looks
        // at the English text of the first one.
        waitFor(() -> !fares().isEmpty());

        assertTrue(fares().get(0).startsWith("Common fares T-casual 10 personal journeys"));
    }

    @Test
    public void zonesRowSetsTheZonesOfTheFares() {
        SettingsActivity settings = openSettings();

        // The zones row opens the same dialog MainActivity uses, now hosted by Settings.
        settings.findViewById(R.id.settings_default_fare_zone_layout).performClick();
        zonesDialog(settings).findViewById(R.id.choose_zones_2).performClick();

        assertEquals("2 zones", ((TextView) settings.findViewById(R.id.settings_default_fare_zone_description)).getText());
        // The default of 1 is only a fallback, so reading 2 proves the choice was stored.
        assertEquals(2, SharedPreferencesUtils.getInt("default_zone", 1));
    }

    @Test
    public void historyOffWipesTheRecentsAndDropsTheHistoryTab() throws Exception {
        // A recent stop is stored so the switch has something to wipe; with history on, three tabs
        // show.
        LocalDatabaseHelper.getHelper().getRecentStopDao().create(new RecentStop(1001, new Date()));
        assertEquals(3, ((TabLayout) main.get().findViewById(R.id.sliding_tabs)).getTabCount());
        SettingsActivity settings = openSettings();

        settings.findViewById(R.id.settings_enable_history_layout).performClick();
        // Resuming the paused main screen lets it pick up the setting changed meanwhile before the
        // tabs are counted.
        main.resume();

        assertEquals(0, LocalDatabaseHelper.getHelper().getRecentStopDao().countOf());
        assertEquals(2, ((TabLayout) main.get().findViewById(R.id.sliding_tabs)).getTabCount());
    }

    /**
     * Gives the active network capabilities with just the one transport, which is what the sync
     * checks against.
     */
    private void setTransport(int transport) {
        ConnectivityManager connectivityManager = context.getSystemService(ConnectivityManager.class);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addTransportType(transport);
        shadowOf(connectivityManager).setNetworkCapabilities(connectivityManager.getActiveNetwork(), capabilities);
    }

    @Test
    public void syncOnlyOnWifiSkipsTheAutomaticSyncOffWifi() throws Exception {
        startServer();
        SettingsActivity settings = openSettings();
        // This click turns sync only on Wi-Fi on, and the cellular run below then obeys it.
        settings.findViewById(R.id.settings_sync_only_on_wifi_layout).performClick();

        setTransport(NetworkCapabilities.TRANSPORT_CELLULAR);
        SystemSync.run(context, account, BuildConfig.SYNC_AUTHORITY);
        // On cellular the automatic sync does not replace the data, so stop 1007 is still missing.
        assertNull(DatabaseHelper.getHelper().getStopDao().queryForId(1007));

        setTransport(NetworkCapabilities.TRANSPORT_WIFI);
        SystemSync.run(context, account, BuildConfig.SYNC_AUTHORITY);
        // The same run on Wi-Fi goes ahead and brings in the server's stop.
        assertEquals("Santuari del Carmel", DatabaseHelper.getHelper().getStopDao().queryForId(1007).getName());
    }

    @Test
    public void manualSyncUpdatesTheDataAndShowsTheLastSyncDate() throws Exception {
        startServer();
        // As a database revert leaves it: no sync since.
        SharedPreferencesUtils.setLong("last_sync_time", 0L);
        SettingsActivity settings = openSettings();
        TextView lastUpdate = settings.findViewById(R.id.settings_sync_last_update);
        // A last sync time of 0 reads as never.
        assertEquals("Last update: never", lastUpdate.getText());

        // Ignored while a sync runs, which a settings screen resumed meanwhile shows. (Its icon
        // spins until the sync ends, so the main thread can't be left to run before that.)
        EventBus.getDefault().postSticky(new EventStickySyncStatus(true));
        // This second screen is built after the sticky status says a sync is running, so it shows
        // the updating text as it comes up.
        TextView lastUpdateMeanwhile = Robolectric.buildActivity(SettingsActivity.class).create().start()
                .postCreate(null).resume().get().findViewById(R.id.settings_sync_last_update);
        assertEquals(context.getString(R.string.sync_updating), lastUpdateMeanwhile.getText());
        settings.findViewById(R.id.settings_sync_force_icon).performClick();
        // Zero requests prove the force icon did nothing while the sync ran.
        assertEquals(0, ShadowContentResolver.getStatus(account, BuildConfig.SYNC_AUTHORITY).syncRequests);
        // The sticky status returns to idle, so the clicks below are not ignored.
        EventBus.getDefault().postSticky(new EventStickySyncStatus(false));

        // Runs off Wi-Fi even when the automatic syncs wait for it.
        settings.findViewById(R.id.settings_sync_only_on_wifi_layout).performClick();
        setTransport(NetworkCapabilities.TRANSPORT_CELLULAR);
        // The settings_sync_layout click requests a sync, and SystemSync.run carries it out on
        // cellular even though Wi-Fi only is on.
        settings.findViewById(R.id.settings_sync_layout).performClick();
        SystemSync.run(context, account, BuildConfig.SYNC_AUTHORITY);
        // Two seconds of main-looper time let the posted results and any delayed UI updates run
        // before the text is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("Santuari del Carmel", DatabaseHelper.getHelper().getStopDao().queryForId(1007).getName());
        // The pattern takes any two-digit day and month, a four-digit year, and hours and minutes,
        // so it matches whatever the clock reads.
        assertTrue(lastUpdate.getText().toString().matches("Last update: \\d\\d/\\d\\d/\\d{4} \\d\\d:\\d\\d"));

        // Ignored within 10 s of the last sync.
        settings.findViewById(R.id.settings_sync_layout).performClick();
        // The one request is the earlier click's; a click within 10 s adds none.
        assertEquals(1, ShadowContentResolver.getStatus(account, BuildConfig.SYNC_AUTHORITY).syncRequests);
    }

    @Test
    public void privacyOptionsApplyTheConsentGiven() {
        // Collection starts off, before any consent.
        assertFalse(FirebaseCrashlytics.getInstance().isCrashlyticsCollectionEnabled());
        SettingsActivity settings = openSettings();
        // What the consent form stores when the user agrees to every purpose.
        SharedPreferencesUtils.setString("IABTCF_PublisherConsent", "1111111111");

        // Opening the privacy options reads the consent stored above, and idling lets the change
        // be applied before collection is checked.
        settings.findViewById(R.id.settings_privacy_layout).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(FirebaseCrashlytics.getInstance().isCrashlyticsCollectionEnabled());
    }

    @Test
    public void languageRowOpensTheSystemAppLanguageScreen() {
        SettingsActivity settings = openSettings();

        settings.findViewById(R.id.settings_language_layout).performClick();

        Intent intent = shadowOf(settings).getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_LOCALE_SETTINGS, intent.getAction());
        // The data is a package: URI naming the app, so the system screen opens on this app's
        // languages.
        assertEquals("package:cat.ereza.properbusbcn", intent.getDataString());
    }
}
