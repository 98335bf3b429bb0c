/*
 * Checks the data layer through the app's own utilities: the bundled database that app start
 * copies, syncs run through SystemSync against the server from startServer, and next-arrival
 * responses parsed from ServerAccess. Each test starts from the bundled data. Its results are read
 * back from the stop table, from the "cached_data_version" and "last_sync_time" preferences and
 * from the sticky EventStickySyncStatus.
 */
package cat.ereza.properbusbcn;

import android.accounts.Account;
import android.content.Context;
import android.content.SyncResult;

import org.robolectric.RuntimeEnvironment;

import cat.ereza.properbusbcn.backend.ServerAccess;
import cat.ereza.properbusbcn.beans.NextArrival;
import cat.ereza.properbusbcn.beans.ParsedTimesResponse;
import cat.ereza.properbusbcn.database.DatabaseHelper;
import cat.ereza.properbusbcn.events.EventStickySyncStatus;
import cat.ereza.properbusbcn.utils.DataUtils;
import cat.ereza.properbusbcn.utils.MigrationUtils;
import cat.ereza.properbusbcn.utils.SharedPreferencesUtils;
import cat.ereza.properbusbcn.utils.SyncUtils;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;

import host.SystemSync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The data every screen rests on: the bundled database, the sync and the next-arrivals request.
 */
public class DataTest extends AppTest {

    private final Context context = RuntimeEnvironment.getApplication();

    private long bundledVersion() {
        return context.getResources().getInteger(R.integer.bundled_data_version);
    }

    private String stopName(int id) throws Exception {
        return DatabaseHelper.getHelper().getStopDao().queryForId(id).getName();
    }

    /**
     * Requests a sync through the app's own entry point, then has SystemSync carry it out for the
     * app's account and authority. The SyncResult the adapter filled is returned so a test can
     * check hasError.
     */
    private SyncResult sync() throws Exception {
        SyncUtils.startSyncro(false);
        return SystemSync.run(context, SyncUtils.getAccount(BuildConfig.SYNC_ACCOUNT_TYPE, BuildConfig.SYNC_ACCOUNT_NAME),
                BuildConfig.SYNC_AUTHORITY);
    }

    @Test
    public void firstStartCopiesTheBundledDatabase() throws Exception {
        assertEquals(bundledVersion(), SharedPreferencesUtils.getLong("cached_data_version", 0));
        assertEquals("Gran Via - Pg. de Gràcia", stopName(1002));
        assertTrue(SyncUtils.isAccountCreated());
    }

    @Test
    public void corruptedDatabaseIsRestoredFromTheBundledOne() throws Exception {
        // The helper is closed first so the next open reads the garbage bytes from disk rather
        // than keeping its existing connection.
        DatabaseHelper.getHelper().close();
        try (FileOutputStream out = new FileOutputStream(context.getDatabasePath(DatabaseHelper.DATABASE_NAME))) {
            out.write("not a database".getBytes());
        }
        // Set to a nonzero value so that reading 0 after migrate proves the restore reset it.
        SharedPreferencesUtils.setLong("last_sync_time", 123L);

        MigrationUtils.migrate(context);

        assertEquals("Pl. Catalunya", stopName(1001));
        assertEquals(0L, SharedPreferencesUtils.getLong("last_sync_time", -1));
    }

    @Test
    public void syncReplacesTheDatabaseThenFindsItUpToDate() throws Exception {
        startServer();
        // Stop 1007 is missing from the bundled data, so seeing its name after the sync proves the
        // server data replaced it.
        assertNull(DatabaseHelper.getHelper().getStopDao().queryForId(1007));

        assertFalse(sync().hasError());
        assertEquals("Santuari del Carmel", stopName(1007));
        long dataVersion = SharedPreferencesUtils.getLong("cached_data_version", 0);
        assertTrue(dataVersion > bundledVersion());
        long firstSync = SharedPreferencesUtils.getLong("last_sync_time", 0);
        assertNotEquals(0L, firstSync);

        // The 5 ms pause makes sure the second sync's time can be strictly greater than the first
        // one's.
        Thread.sleep(5);
        sync();
        // The server offers nothing newer the second time, so the version stays the same while the
        // sync time still moves on.
        assertEquals(dataVersion, SharedPreferencesUtils.getLong("cached_data_version", 0));
        assertTrue(SharedPreferencesUtils.getLong("last_sync_time", 0) > firstSync);
        assertFalse(EventBus.getDefault().getStickyEvent(EventStickySyncStatus.class).isSyncing());
    }

    @Test
    public void syncWithTheServerStoppedKeepsTheDataAndTheLastSyncTime() throws Exception {
        startServer();
        stopServer();

        // Failed, so the system retries it later
        assertTrue(sync().hasError());

        // After the failed sync the stop names, the bundled version and a last sync time of 0 all
        // stay as app start left them.
        assertEquals("Pl. Catalunya", stopName(1001));
        assertEquals(bundledVersion(), SharedPreferencesUtils.getLong("cached_data_version", 0));
        assertEquals(0L, SharedPreferencesUtils.getLong("last_sync_time", 0));
        // The sticky status is back to not syncing on the error path as well.
        assertFalse(EventBus.getDefault().getStickyEvent(EventStickySyncStatus.class).isSyncing());
    }

    /**
     * Turns each arrival into "line colour destination source", for example "24 #E2001A Pl.
     * Lesseps tmb", so a whole response compares as one list of strings.
     */
    private static List<String> arrivals(ParsedTimesResponse response) {
        List<String> arrivals = new ArrayList<>();
        for (NextArrival arrival : response.getNextArrivals()) {
            arrivals.add(arrival.getLine().getId() + " " + arrival.getLine().getBgColor() + " "
                    + arrival.getLineDestination() + " " + arrival.getSource());
        }
        // Server arrivals come in the order of their times, which depends on the clock
        Collections.sort(arrivals);
        return arrivals;
    }

    @Test
    public void timesForAStopAreMergedWithTheLocalRouteData() throws Exception {
        startServer();

        ParsedTimesResponse response = DataUtils.parseServerTimesResponse(ServerAccess.getTimesForStopId(1001), 1001);

        // The server says line 24 now runs on to Santuari del Carmel, the local data still ends it
        // at Pl. Lesseps; V17 is not in the local data yet and shows in black.
        assertEquals(ServerAccess.STATUS_OK, response.getStatus());
        // After sorting, the two "24" strings come before the two "V17" ones, so the list matches
        // whatever times the server gave.
        assertEquals(List.of("24 #E2001A Pl. Lesseps tmb", "24 #E2001A Pl. Lesseps tmb",
                "V17 #000000 Pl. Lesseps tmb", "V17 #000000 Pl. Lesseps tmb"), arrivals(response));
        // The parsed response names two data sources.
        assertEquals(2, response.getDataSources().size());
    }

    @Test
    public void timesWithTheServerStoppedListTheLocalLines() throws Exception {
        startServer();
        stopServer();

        ParsedTimesResponse response = DataUtils.parseServerTimesResponse(ServerAccess.getTimesForStopId(1001), 1001);

        assertEquals(ServerAccess.STATUS_KO, response.getStatus());
        assertEquals(ServerAccess.ERROR_NO_CONNECTION, response.getError().getCode());
        assertEquals(List.of("24 #E2001A Pl. Lesseps LOCAL"), arrivals(response));
        assertEquals(-1, response.getNextArrivals().get(0).getTimeLeft());
    }
}
