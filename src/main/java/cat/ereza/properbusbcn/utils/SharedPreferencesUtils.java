/*
 * Wraps the app's default shared preferences in static getters and setters. Each call opens the
 * preferences again and each write commits one key with apply, so a read right after a write in
 * the same process sees the new value even while the disk write is still pending. The map camera
 * is kept as five float keys written in one edit and read back with defaults. A map that was never
 * saved therefore starts at the city centre with no tilt or bearing.
 */
package cat.ereza.properbusbcn.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import cat.ereza.properbusbcn.NextBusApplication;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

/**
 * Reads and writes the app's default shared preferences, the same file that MigrationUtils,
 * ConsentUtils and the backup helper use. Writes are asynchronous (apply).
 */
public class SharedPreferencesUtils {

    /**
     * All five camera values are stored as floats and must be read with getFloat.
     */
    private static final String LAST_MAP_LATITUDE = "last_map_latitude";
    private static final String LAST_MAP_LONGITUDE = "last_map_longitude";
    private static final String LAST_MAP_ZOOM = "last_map_zoom";
    private static final String LAST_MAP_TILT = "last_map_tilt";
    private static final String LAST_MAP_BEARING = "last_map_bearing";

    private static SharedPreferences getPreferences() {
        // Uses the application instance, so callers need no Context.
        return PreferenceManager.getDefaultSharedPreferences(NextBusApplication.getInstance());
    }

    public static boolean getBoolean(String key, boolean defaultValue) {
        return getPreferences().getBoolean(key, defaultValue);
    }

    public static void setBoolean(String key, boolean value) {
        getPreferences().edit().putBoolean(key, value).apply();
    }

    public static int getInt(String key, int defaultValue) {
        return getPreferences().getInt(key, defaultValue);
    }

    public static void setInt(String key, int value) {
        getPreferences().edit().putInt(key, value).apply();
    }

    public static long getLong(String key, long defaultValue) {
        return getPreferences().getLong(key, defaultValue);
    }

    public static void setLong(String key, long value) {
        getPreferences().edit().putLong(key, value).apply();
    }

    public static String getString(String key, String defaultValue) {
        return getPreferences().getString(key, defaultValue);
    }

    public static void setString(String key, String value) {
        getPreferences().edit().putString(key, value).apply();
    }

    /**
     * Removing a key that is not there changes nothing.
     */
    public static void remove(String key) {
        getPreferences().edit().remove(key).apply();
    }

    /**
     * The last camera position of the map, or the city centre at the no-location zoom if none was
     * saved.
     */
    public static CameraPosition getLastMapPosition(Context context) {
        // Uses the caller's context, which resolves to the same default preferences file as the
        // application instance.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Each value falls back on its own, so a partly saved position mixes saved and default
        // values.
        LatLng target = new LatLng(
                preferences.getFloat(LAST_MAP_LATITUDE, Constants.BARCELONA_LATITUDE),
                preferences.getFloat(LAST_MAP_LONGITUDE, Constants.BARCELONA_LONGITUDE));
        return new CameraPosition(target,
                preferences.getFloat(LAST_MAP_ZOOM, Constants.DEFAULT_ZOOM_NO_LOCATION),
                preferences.getFloat(LAST_MAP_TILT, 0),
                preferences.getFloat(LAST_MAP_BEARING, 0));
    }

    public static void setLastMapPosition(Context context, CameraPosition position) {
        // The double coordinates are narrowed to float, which keeps about seven significant
        // digits. All five values go in one edit, so they are saved together.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putFloat(LAST_MAP_LATITUDE, (float) position.target.latitude)
                .putFloat(LAST_MAP_LONGITUDE, (float) position.target.longitude)
                .putFloat(LAST_MAP_ZOOM, position.zoom)
                .putFloat(LAST_MAP_TILT, position.tilt)
                .putFloat(LAST_MAP_BEARING, position.bearing)
                .apply();
    }
}
