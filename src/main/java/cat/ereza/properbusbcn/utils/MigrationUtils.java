/*
 * Brings stored app data up to date at startup. migrate walks a numbered preferences version
 * through a chain of one-step migration methods. It then replaces the prebuilt stop database from
 * an asset when the bundled data version is newer than the recorded one. Finally it probes both
 * databases and rebuilds whichever fails a query. The steps depend on what earlier ones left
 * behind: the v0-to-v1 step writes JSON lists into preferences, and the v2-to-v3 step reads them
 * back and moves them into SQLite. The nested Legacy classes mirror the old stored shapes so that
 * Gson can read and write those lists.
 */
package cat.ereza.properbusbcn.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import cat.ereza.properbusbcn.R;
import cat.ereza.properbusbcn.database.DatabaseHelper;
import cat.ereza.properbusbcn.database.LocalDatabaseHelper;
import cat.ereza.properbusbcn.database.entities.FavoriteStop;
import cat.ereza.properbusbcn.database.entities.RecentStop;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.lang.reflect.Type;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/////////////////////////////////////////////////////////////////////////////////////////////////////
/////////////////////////////////////////////////////////////////////////////////////////////////////
////////// ATTENTION: changing anything in this file may break migrations!!!
////////// Make doubly sure your changes don't break the migration chain!
/////////////////////////////////////////////////////////////////////////////////////////////////////
/////////////////////////////////////////////////////////////////////////////////////////////////////

public class MigrationUtils {

    /////////////////////////////////////////////////////////////
    // Flag for building with bundled database (pre-built)
    /////////////////////////////////////////////////////////////

    public final static boolean BUILDING_BUNDLED_DB = false;

    private static final String TAG = "MigrationUtils";

    /**
     * Name of the prebuilt database inside the app assets; applyBundledDb copies it byte for byte
     * to the path of DatabaseHelper.DATABASE_NAME.
     */
    private static final String DATABASE_ASSET_NAME = "bundled_data.db";

    /////////////////////////////////////////////////////////////
    // Manage migration to latest version
    /////////////////////////////////////////////////////////////

    private static final int LATEST_PREFERENCE_VERSION = 8;

    /**
     * Runs three stages in a fixed order: preference migration, bundled database update, then the
     * corruption probes. The probes come last so they test the database as it stands after any
     * copy. A missing preferences_version reads as the latest version, so an install with no
     * stored version skips the chain entirely and goes straight to the data version check.
     */
    @SuppressLint("ApplySharedPref")
    public static void migrate(Context context) {
        // Derive current preference version, defaulting to the latest one
        int preferenceVersion = SharedPreferencesUtils.getInt("preferences_version", LATEST_PREFERENCE_VERSION);

        // If our preferences are older than the latest preferences version, migrate them!
        if (preferenceVersion < LATEST_PREFERENCE_VERSION) {
            Log.d(TAG, "Migrating preferences version from " + preferenceVersion + " to new version " + LATEST_PREFERENCE_VERSION);
            try {
                // Migration code here
                if (preferenceVersion == 0) {
                    // The blocks are plain ifs, not else-ifs, and each one bumps preferenceVersion
                    // so that the following block also runs. For example, a stored version of 5
                    // runs V5toV6, V6toV7 and V7toV8 and ends at 8. A new version needs a new
                    // block at the end and a raised LATEST_PREFERENCE_VERSION.
                    migrateFromV0toV1(context);
                    preferenceVersion = 1;
                }
                if (preferenceVersion == 1) {
                    migrateFromV1toV2(context);
                    preferenceVersion = 2;
                }
                if (preferenceVersion == 2) {
                    migrateFromV2toV3(context);
                    preferenceVersion = 3;
                }
                if (preferenceVersion == 3) {
                    migrateFromV3toV4(context);
                    preferenceVersion = 4;
                }
                if (preferenceVersion == 4) {
                    migrateFromV4toV5(context);
                    preferenceVersion = 5;
                }
                if (preferenceVersion == 5) {
                    migrateFromV5toV6(context);
                    preferenceVersion = 6;
                }
                if (preferenceVersion == 6) {
                    migrateFromV6toV7(context);
                    preferenceVersion = 7;
                }
                if (preferenceVersion == 7) {
                    migrateFromV7toV8(context);
                    preferenceVersion = 8;
                }
            } catch (Exception e) {
                // Any exception from a step lands here, including the SQLException from the
                // v2-to-v3 step and the RuntimeException that applyBundledDb throws on I/O
                // failure. Steps that already finished are not rolled back. Instead, every key in
                // the default preferences is cleared.
                Log.e(TAG, "Exception migrating! ", e);
                CrashlyticsUtils.logException(new CaughtException("Exception in shared preferences migration", e));
                // Something went horribly wrong with our migration...
                // Restore to defaults and warn user.
                restoreToDefaults(context);
                // Defaults are now in place, so they count as the latest version
                preferenceVersion = LATEST_PREFERENCE_VERSION;
                Toast.makeText(context, context.getString(R.string.corrupted_data), Toast.LENGTH_LONG).show();
            }
            // Written after both outcomes, so a chain that failed is not tried again on the next
            // launch.
            SharedPreferencesUtils.setInt("preferences_version", preferenceVersion);

            PreferenceManager.getDefaultSharedPreferences(context).edit().commit();
            Log.d(TAG, "Finished preferences migration");
        }
        // Now, check if we have to update the static database
        long cachedDataVersion = SharedPreferencesUtils.getLong("cached_data_version", 0);
        // Stays 0 if the resource lookup fails. The copy below then runs only when the cached
        // version is negative, which in practice means it is skipped.
        long bundledDataVersion = 0;
        try {
            bundledDataVersion = context.getResources().getInteger(R.integer.bundled_data_version);
        } catch (Resources.NotFoundException e) {
            Log.e(TAG, "Resource not found, how is this possible? Assuming data version 0 to force update on next run!", e);
            CrashlyticsUtils.logException(new CaughtException("Resource not found when checking bundled data version, something is very wrong", e));
        }
        // Example: cached 3 and bundled 5 copies the asset and records 5. Cached 5 and bundled 5
        // leaves the file alone. The v7-to-v8 step already records the bundled version, so no
        // second copy happens right after it.
        if (bundledDataVersion > cachedDataVersion) {
            Log.d(TAG, "Updating database from " + cachedDataVersion + " to bundled database " + bundledDataVersion);
            // Not wrapped in a try here, so an I/O failure in the copy escapes migrate as a
            // RuntimeException.
            applyBundledDb(context, bundledDataVersion);
            Log.d(TAG, "Finished database update");
        }
        // Delete cached data if corrupted
        DatabaseHelper.getHelper();
        // Both helpers are obtained before the probes below query through them.
        LocalDatabaseHelper.getHelper();
        try {
            // Reading id 0 serves only as a probe; whether that row exists does not matter. Only
            // an SQLException is taken as a sign of corruption.
            DatabaseHelper.getHelper().getStopDao().queryForId(0);
        } catch (SQLException e) {
            // Corrupted main database! Reverting to bundled data immediately
            Log.d(TAG, "Database was version " + cachedDataVersion + " but was corrupt, reverting to bundled database " + bundledDataVersion);
            CrashlyticsUtils.logException(new CaughtException("Main database is corrupted", e));
            // Closed before applyBundledDb deletes and overwrites the file, then obtained again
            // once the new file is in place.
            DatabaseHelper.getHelper().close();
            // Reuses the resource version read above. If that read failed, the copy is recorded as
            // version 0.
            applyBundledDb(context, bundledDataVersion);
            DatabaseHelper.getHelper();
            // Force refresh queries in next run
            SharedPreferencesUtils.setLong("last_sync_time", 0L);
            Log.d(TAG, "Finished database revert");
        }
        try {
            // The local database has no bundled copy to fall back on, so on failure it is deleted
            // and recreated empty. That loses the stored favorites and recents, which is why the
            // user is warned with a toast.
            LocalDatabaseHelper.getHelper().getFavoriteStopDao().queryForId(0);
        } catch (SQLException e) {
            // Corrupted local database! Deleting
            Log.d(TAG, "Local database was corrupt, recreating");
            CrashlyticsUtils.logException(new CaughtException("Local database is corrupted", e));
            LocalDatabaseHelper.getHelper().close();
            deleteLocalDb(context);
            LocalDatabaseHelper.getHelper();
            Log.d(TAG, "Finished local database recreation");
            Toast.makeText(context, context.getString(R.string.corrupted_data), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Replaces the main database with the bundled asset and records dataVersion as the cached
     * version. An IOException is rethrown unchecked. Inside the migration chain, migrate's catch
     * handles it. From the direct calls in migrate, it is not caught.
     */
    private static void applyBundledDb(Context context, long dataVersion) {
        try {
            // Delete existing if it exists
            context.deleteDatabase(DatabaseHelper.DATABASE_NAME);
            // Obtain input file.
            InputStream input = context.getAssets().open(DATABASE_ASSET_NAME);
            // Obtain output file (empty).
            File output = context.getDatabasePath(DatabaseHelper.DATABASE_NAME);
            // The cached version is written only after the copy finishes, so a copy that fails
            // partway is not recorded as the new version. Both streams are closed however it ends.
            try (input; OutputStream opOutput = new FileOutputStream(output)) {
                // Copy file
                byte[] buffer = new byte[1024];
                int length;
                // read returns -1 at end of stream, and with a 1024-byte buffer it returns at
                // least one byte before then, so the loop stops only at the end of the asset.
                while ((length = input.read(buffer)) > 0) {
                    opOutput.write(buffer, 0, length);
                }
                opOutput.flush();
            }
            // Set data version
            SharedPreferencesUtils.setLong("cached_data_version", dataVersion);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    private static void deleteLocalDb(Context context) {
        context.deleteDatabase(LocalDatabaseHelper.DATABASE_NAME);
    }

    /**
     * Copies the bundled database unconditionally, without comparing versions. It reads the same
     * resource as migrate, but into an int. A failed lookup records 0.
     */
    private static void migrateFromV7toV8(Context context) {
        int bundledDataVersion = 0;
        try {
            bundledDataVersion = context.getResources().getInteger(R.integer.bundled_data_version);
        } catch (Resources.NotFoundException e) {
            Log.e(TAG, "Resource not found, how is this possible? Assuming data version 0 to force update on next run!", e);
            CrashlyticsUtils.logException(new CaughtException("Resource not found when checking bundled data version, something is very wrong", e));
        }
        applyBundledDb(context, bundledDataVersion);
    }

    /**
     * Deletes five keys through SharedPreferencesUtils. Keys that are already absent need no
     * special handling.
     */
    private static void migrateFromV6toV7(Context context) {
        // Remove old use of preferences
        SharedPreferencesUtils.remove(LEGACY_PREFERENCES_HAS_RUN_WALKTHROUGH);
        SharedPreferencesUtils.remove(LEGACY_PREFERENCES_LANGUAGE);
        SharedPreferencesUtils.remove(LEGACY_PREFERENCES_PRIVACY_CRASHLYTICS_ENABLED);
        SharedPreferencesUtils.remove(LEGACY_PREFERENCES_PRIVACY_ANALYTICS_ENABLED);
        SharedPreferencesUtils.remove(LEGACY_PREFERENCES_PRIVACY_PERFORMANCE_ENABLED);
    }

    /**
     * Key names as older versions stored them. They must keep these exact values for the removals
     * in the v6-to-v7 step to match.
     */
    private static final String LEGACY_PREFERENCES_HAS_RUN_WALKTHROUGH = "has_run_walkthrough";
    private static final String LEGACY_PREFERENCES_LANGUAGE = "language";
    private static final String LEGACY_PREFERENCES_PRIVACY_CRASHLYTICS_ENABLED = "privacy_crashlytics_enabled";
    private static final String LEGACY_PREFERENCES_PRIVACY_ANALYTICS_ENABLED = "privacy_analytics_enabled";
    private static final String LEGACY_PREFERENCES_PRIVACY_PERFORMANCE_ENABLED = "privacy_performance_enabled";

    private static void migrateFromV5toV6(Context context) {
        // The file is looked up in the app files directory. The result of delete is ignored, so a
        // file that is already gone does not stop the chain.
        File cacheFile = new File(context.getFilesDir(), "ZoomTables.data");
        cacheFile.delete();
    }

    /**
     * Empty step. It still has to exist because migrate calls it to advance from 4 to 5.
     */
    private static void migrateFromV4toV5(Context context) {
        // Not used
    }

    /**
     * Empty step that advances the chain from 3 to 4.
     */
    private static void migrateFromV3toV4(Context context) {
        // Not used
    }

    /**
     * Moves favorites and recents from JSON preferences into the local SQLite database, then
     * deletes several obsolete keys, the widget preferences file and the cache. Removing
     * cached_data_version makes it read as 0 later in migrate. A database error propagates as
     * SQLException and triggers the defaults restore in migrate.
     */
    private static void migrateFromV2toV3(Context context) throws SQLException {
        LocalDatabaseHelper.getHelper(); // Creates database if empty
        // Remove cached data version key
        removePreference(context, "cached_data_version");
        // Migrate preferences to SQLite
        // migrate favorite stops
        List<LegacyFavoriteBusStop> favoriteStops = getV2FavoriteStops(context);
        // getV2FavoriteStops returns the list sorted by stop name, so the index i passed as the
        // last argument numbers the favorites 0, 1, 2 in name order.
        for (int i=0; i<favoriteStops.size(); i++) {
            LegacyFavoriteBusStop legacyStop = favoriteStops.get(i);
            // For entries that came through the v0 parser, getFavoriteName is null, because that
            // parser never sets a favorite name.
            FavoriteStop stop = new FavoriteStop(legacyStop.getId(),
                    legacyStop.getFavoriteName(),
                    null,
                    i);
            LocalDatabaseHelper.getHelper().getFavoriteStopDao().create(stop);
        }
        // Remove favorites key
        removePreference(context, LEGACY_V1_AND_2_PREFERENCES_FAVORITE_STOPS);
        // migrate recent stops
        List<LegacyBusStop> recentStops = getV2LatestStops(context);
        for (int i=0; i<recentStops.size(); i++) {
            LegacyBusStop legacyStop = recentStops.get(i);
            // A Gson-parsed list can contain null entries, for example from a null in the JSON
            // array; those are skipped.
            if (legacyStop != null) {
                // Example with three stops: they get dates of 3, 2 and 1 milliseconds after the
                // epoch, so the first stop in the old list is the most recent. createIfNotExists
                // skips a stop whose id already has a row.
                RecentStop stop = new RecentStop(
                        legacyStop.getId(),
                        new Date(recentStops.size() - i)); // Descending dates keep the stops ordered as before
                LocalDatabaseHelper.getHelper().getRecentStopDao().createIfNotExists(stop);
            }
        }
        // Remove recent stops key
        removePreference(context, LEGACY_V1_AND_2_PREFERENCES_LATEST_STOPS);
        // Remove old "last tab" key
        removePreference(context, LEGACY_V2_PREFERENCES_LAST_TAB);
        // Remove old ACRA key
        removePreference(context, LEGACY_V2_PREFERENCES_ACRA);
        // Remove old App Restrictions key
        removePreference(context, LEGACY_V2_PREFERENCES_RESTRICTIONS);
        // Remove BgSync key
        removePreference(context, LEGACY_V2_PREFERENCES_BGSYNC);
        // Also remove widget data
        // Clear legacy shared preferences
        context.getSharedPreferences(LEGACY_V2_WIDGETS_PREFERENCES_NAME, Context.MODE_PRIVATE).edit().clear().apply();
        // Trim cache
        trimCache(context);
    }

    /**
     * Migration from Version 1 to 2
     */
    private static void migrateFromV1toV2(Context context) {
        // Not used
    }

    /**
     * Migration from Version 0 to 1
     */
    private static void migrateFromV0toV1(Context context) {
        // convert preferences to new system
        List<LegacyBusStop> recentStops = getV0LatestStops(context);
        // Each list is written under its v1 key before its v0 key is removed. apply updates the
        // in-memory preferences at once, so the v2-to-v3 step can read the new keys in the same
        // run.
        setV1LatestStops(context, recentStops);
        removePreference(context, LEGACY_V0_PREFERENCES_LATEST_STOPS);
        List<LegacyFavoriteBusStop> favStops = getV0FavoriteStops(context);
        setV1FavoriteStops(context, favStops);
        removePreference(context, LEGACY_V0_PREFERENCES_FAVORITE_STOPS);
    }

    /////////////////////////////////////////////////////////////
    // Methods to reset back to defaults
    /////////////////////////////////////////////////////////////

    /**
     * Restores to default preferences
     *
     * @param context
     */
    private static void restoreToDefaults(Context context) {
        // Clears every key in the default preferences file, not only those this class knows about.
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.clear();
        editor.apply();
    }

    /////////////////////////////////////////////////////////////
    // Helper methods to migrate from earlier preferences storage
    /////////////////////////////////////////////////////////////

    /**
     * Removes any preferences for the given key
     */
    public static void removePreference(Context context, String key) {
        // Removing a key that is absent changes nothing. apply writes to disk asynchronously, but
        // later reads in the same process see the removal at once.
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.remove(key);
        editor.apply();
    }

    /**
     * Deletes the contents of the cache directory
     */
    public static void trimCache(Context context) {
        // Errors are logged and swallowed, so a cache that cannot be fully deleted never stops the
        // migration.
        try {
            File cacheDir = context.getCacheDir();
            if (cacheDir != null && cacheDir.isDirectory()) {
                deleteDir(cacheDir);
            }
        } catch (Exception e) {
            Log.e(TAG, "Error deleting cache, probably some data will be left", e);
        }
    }

    /**
     * Recursively deletes a directory and everything inside it
     */
    public static boolean deleteDir(File dir) {
        // Deletes depth-first, children before the directory itself, because a directory must be
        // empty to delete. It stops at the first child that fails, returning false and leaving the
        // remaining entries in place.
        if (dir != null && dir.isDirectory()) {
            for (String child : dir.list()) {
                if (!deleteDir(new File(dir, child))) {
                    return false;
                }
            }
            return dir.delete();
        } else if (dir != null && dir.isFile()) {
            return dir.delete();
        }
        // Reached for null or for a path that is neither a file nor a directory, such as one that
        // does not exist.
        return false;
    }

    /**
     * Keys and a preferences file name exactly as older versions stored them. Changing a value
     * would make the matching migration read or remove nothing.
     */
    private static final String LEGACY_V0_PREFERENCES_LATEST_STOPS = "latest_stations",
            LEGACY_V1_AND_2_PREFERENCES_LATEST_STOPS = "latest_stops",
            LEGACY_V0_PREFERENCES_FAVORITE_STOPS = "favorite_stations",
            LEGACY_V1_AND_2_PREFERENCES_FAVORITE_STOPS = "favorite_stops",
            LEGACY_V2_WIDGETS_PREFERENCES_NAME = "widgets",
            LEGACY_V2_PREFERENCES_LAST_TAB = "last_tab",
            LEGACY_V2_PREFERENCES_ACRA = "acra.lastVersionNr",
            LEGACY_V2_PREFERENCES_RESTRICTIONS = "App Restrictions",
            LEGACY_V2_PREFERENCES_BGSYNC = "bgsync_launch_next_online";

    /**
     * Retrieves latest stops stored in the version 0 format
     *
     * @param context
     * @return
     */
    public static List<LegacyBusStop> getV0LatestStops(Context context) {
        // Version 0 stored stops as one string of entries separated by pipes, each entry an id
        // optionally followed by a semicolon and a name.
        String storedText = PreferenceManager.getDefaultSharedPreferences(context).getString(LEGACY_V0_PREFERENCES_LATEST_STOPS, "");
        String[] splitStops = storedText.split("\\|");
        List<LegacyBusStop> result = new ArrayList<LegacyBusStop>();
        // Needed because splitting an empty string yields one empty entry, and Integer.valueOf("")
        // would throw.
        if (!storedText.equals("")) {
            for (String stopText : splitStops) {
                String[] separated = stopText.split(";");
                // Example: "12;Main|34" gives stop 12 named "Main" and stop 34 with a null name. A
                // non-numeric id throws NumberFormatException, which migrate catches.
                LegacyBusStop busStop = new LegacyBusStop(Integer.valueOf(separated[0]), separated.length > 1 ? separated[1] : null);
                result.add(busStop);
            }
        }

        return result;
    }

    /**
     * Stores latest stops from a list of {@link LegacyBusStop} objects in the version 1 format
     *
     * @param context
     * @param stops
     */
    public static void setV1LatestStops(Context context, List<LegacyBusStop> stops) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        Gson gson = new Gson();
        // The anonymous TypeToken subclass preserves the generic list type, so Gson serializes the
        // elements as LegacyBusStop.
        Type listType = new TypeToken<List<LegacyBusStop>>() {
        }.getType();
        String jsonString = gson.toJson(stops, listType);
        editor.putString(LEGACY_V1_AND_2_PREFERENCES_LATEST_STOPS, jsonString);
        editor.apply();
    }

    /**
     * Retrieves favorite stops as {@link LegacyFavoriteBusStop} from the version 0 format
     *
     * @param context
     * @return
     */
    public static List<LegacyFavoriteBusStop> getV0FavoriteStops(Context context) {
        // Same format and parsing as getV0LatestStops. The entries get only an id and a name, so
        // their favoriteName stays null.
        String storedText = PreferenceManager.getDefaultSharedPreferences(context).getString(LEGACY_V0_PREFERENCES_FAVORITE_STOPS, "");
        String[] splitStops = storedText.split("\\|");
        List<LegacyFavoriteBusStop> result = new ArrayList<LegacyFavoriteBusStop>();
        if (!storedText.equals("")) {
            for (String stopText : splitStops) {
                String[] separated = stopText.split(";");
                LegacyFavoriteBusStop busStop = new LegacyFavoriteBusStop(Integer.valueOf(separated[0]), separated.length > 1 ? separated[1] : null);
                result.add(busStop);
            }
        }

        return result;
    }

    /**
     * Stores favorite stops from a list of {@link LegacyFavoriteBusStop} objects in the version 1 format
     *
     * @param context
     * @param stops
     */
    public static void setV1FavoriteStops(Context context, List<LegacyFavoriteBusStop> stops) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        Gson gson = new Gson();
        Type listType = new TypeToken<List<LegacyFavoriteBusStop>>() {
        }.getType();
        String jsonString = gson.toJson(stops, listType);
        editor.putString(LEGACY_V1_AND_2_PREFERENCES_FAVORITE_STOPS, jsonString);
        editor.apply();
    }

    /**
     * Retrieves latest stops as {@link LegacyBusStop} from version 2
     *
     * @param context
     * @return
     */
    public static List<LegacyBusStop> getV2LatestStops(Context context) {
        String jsonString = PreferenceManager.getDefaultSharedPreferences(context).getString(LEGACY_V1_AND_2_PREFERENCES_LATEST_STOPS, "");
        Gson gson = new Gson();
        Type listType = new TypeToken<List<LegacyBusStop>>() {
        }.getType();
        // Gson returns null for an empty string, which is the default here when the key is
        // missing; that case becomes an empty list below.
        List<LegacyBusStop> result = gson.fromJson(jsonString, listType);
        if (result == null) {
            result = new ArrayList<LegacyBusStop>();
        }
        return result;
    }

    /**
     * Retrieves favorite stops as {@link LegacyFavoriteBusStop} from version 2
     *
     * @param context
     * @return
     */
    public static List<LegacyFavoriteBusStop> getV2FavoriteStops(Context context) {
        String jsonString = PreferenceManager.getDefaultSharedPreferences(context).getString(LEGACY_V1_AND_2_PREFERENCES_FAVORITE_STOPS, "");
        Gson gson = new Gson();
        Type listType = new TypeToken<List<LegacyFavoriteBusStop>>() {
        }.getType();
        List<LegacyFavoriteBusStop> result = gson.fromJson(jsonString, listType);
        if (result != null) {
            // Sorts with LegacyBusStop.compareTo, by name ignoring case, with a null name ordered
            // as an empty one. Example: "b", null and "A" become null, "A", "b".
            Collections.sort(result);
        } else {
            result = new ArrayList<LegacyFavoriteBusStop>();
        }
        return result;
    }

    /**
     * To prevent having to import the whole framework of entities, we simply keep small legacy versions of the classes we need
     */

    /**
     * Simple class to store all the relevant data: bus lines and location
     */
    private static class LegacyBusStop implements Comparable<LegacyBusStop>, Serializable {

        /**
         * Serial version UID to support serialization
         */
        private static final long serialVersionUID = 1L;

        /**
         * Gson maps these field names directly to JSON keys, so renaming a field would stop stored
         * v1 and v2 lists from populating it.
         */
        protected int id;
        protected Double latitude;
        protected Double longitude;
        protected String name;
        protected String type;
        protected String cityId;
        protected List<LegacyBusLine> lines;

        /**
         * Constructors
         *
         * @param id
         */
        public LegacyBusStop(int id, String name, String type, Double latitude, Double longitude, String cityId, List<LegacyBusLine> lines) {
            super();
            this.id = id;
            this.name = name;
            this.type = type;
            this.latitude = latitude;
            this.longitude = longitude;
            this.cityId = cityId;
            this.lines = lines;
        }

        /**
         * Form used by the v0 parsers: an id plus an optional name, with every other field left
         * null.
         */
        public LegacyBusStop(int id, String name) {
            super();
            this.id = id;
            this.name = name;
        }

        public LegacyBusStop(int id, String name, List<LegacyBusLine> lines) {
            super();
            this.id = id;
            this.name = name;
            this.lines = lines;
        }

        public LegacyBusStop(int id) {
            super();
            this.id = id;
        }

        /**
         * Getters and setters
         */
        public int getId() {
            return id;
        }

        public void setId(int id) {
            this.id = id;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }

        public Double getLatitude() {
            return latitude;
        }

        public void setLatitude(Double latitude) {
            this.latitude = latitude;
        }

        public Double getLongitude() {
            return longitude;
        }

        public void setLongitude(Double longitude) {
            this.longitude = longitude;
        }

        public String getCityId() {
            return cityId;
        }

        public void setCityId(String cityId) {
            this.cityId = cityId;
        }

        public List<LegacyBusLine> getLines() {
            return lines;
        }

        public void setLines(List<LegacyBusLine> lines) {
            this.lines = lines;
        }


        /**
         * Auto-generated methods to be able to sort them and know if objects are equal
         */
        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            // Hash depends on id alone, matching equals. The name-based compareTo is a separate
            // ordering used only for sorting.
            result = prime * result + id;
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (!(obj instanceof LegacyBusStop))
                return false;
            LegacyBusStop other = (LegacyBusStop) obj;
            // Two stops are equal when their ids match, whatever their names, coordinates or lines
            // are.
            if (id != other.id)
                return false;
            return true;
        }

        @Override
        public int compareTo(LegacyBusStop other) {
            // A null name is ordered as an empty string, so it sorts before any non-empty name.
            // Two null names compare as 0.
            if ((name == null) && (other.name != null))
                return "".compareToIgnoreCase(other.name); // null name compares as empty
            if ((other.name == null) && (name != null))
                return name.compareToIgnoreCase(""); // null name compares as empty
            if (name == null)
                return 0; // they're both null...
            return name.compareToIgnoreCase(other.name);
        }
    }

    /**
     * Class to represent a favorite stop (extends regular bus stops)
     */
    private static class LegacyFavoriteBusStop extends LegacyBusStop {

        /**
         * Serial version UID to support serialization
         */
        private static final long serialVersionUID = 1L;

        // Kept for migration
        private String favoriteName;

        /**
         * Only the (id, name) constructor is used, by the v0 favorites parser. Gson builds the
         * JSON-parsed instances itself.
         */
        public LegacyFavoriteBusStop(int id) {
            super(id);
        }

        public LegacyFavoriteBusStop(int id, String name) {
            super(id, name);
        }

        public LegacyFavoriteBusStop(int id, String name, String favoriteName) {
            super(id, name);
            this.favoriteName = favoriteName;
        }

        public LegacyFavoriteBusStop(int id, String name, String type, Double latitude, Double longitude, String cityId, List<LegacyBusLine> lines) {
            super(id, name, type, latitude, longitude, cityId, lines);
        }

        /**
         * Copies every field of the given stop, then fills favoriteName from the stop name.
         */
        public LegacyFavoriteBusStop(LegacyBusStop busStop) {
            super(busStop.id, busStop.name, busStop.type, busStop.latitude, busStop.longitude, busStop.cityId, busStop.lines);
            this.favoriteName = this.name; // The favorite name defaults to the stop name
        }

        public String getFavoriteName() {
            return favoriteName;
        }

        public void setFavoriteName(String favoriteName) {
            this.favoriteName = favoriteName;
        }
    }

    /**
     * Simple class to store the relevant data of a bus line (id, name and company)
     */
    public static class LegacyBusLine implements Serializable {

        /**
         * Serial version UID to support serialization
         */
        private static final long serialVersionUID = 1L;

        /**
         * Gson also maps these field names to JSON keys for the lines list inside stored stops.
         */
        private String id;
        private String name;
        private String companyId;

        /**
         * Constructors
         *
         * @param id
         */
        public LegacyBusLine(String id, String name, String companyId) {
            super();
            this.id = id;
            this.name = name;
            this.companyId = companyId;
        }

        public LegacyBusLine(String id) {
            super();
            this.id = id;
        }

        /**
         * Getters and setters
         */
        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getCompanyId() {
            return companyId;
        }

        public void setCompanyId(String companyId) {
            this.companyId = companyId;
        }

        @Override
        public String toString() {
            // Prefers the id and falls back to the name when the id is null or empty. Example: id
            // "" with name "N1" gives "N1".
            if ((id == null) || (id.equals(""))) {
                return name;
            }
            return id;
        }

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + ((id == null) ? 0 : id.hashCode());
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            // Requires the exact same class, unlike LegacyBusStop.equals, which accepts subclasses
            // through instanceof.
            if (getClass() != obj.getClass())
                return false;
            LegacyBusLine other = (LegacyBusLine) obj;
            if (id == null) {
                if (other.id != null)
                    return false;
            } else if (!id.equals(other.id))
                return false;
            return true;
        }
    }
}
