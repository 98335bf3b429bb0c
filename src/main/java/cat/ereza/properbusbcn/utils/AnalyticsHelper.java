package cat.ereza.properbusbcn.utils;

import android.app.Activity;
import android.os.Bundle;

import cat.ereza.properbusbcn.NextBusApplication;

import com.google.firebase.analytics.FirebaseAnalytics;

public class AnalyticsHelper {

    // This class contains all the Analytics-related identifiers, to ensure consistency.

    // Properties
    public static final String PROPERTY_CACHED_DATA_VERSION = "cached_data_version";
    /**
     * Stored as a string of the zone count read from the "default_zone" preference, which defaults
     * to 1.
     */
    public static final String PROPERTY_TRANSPORTATION_ZONES = "transportation_zones";
    /**
     * Sent as "enabled" or "disabled" rather than a boolean, so the report groups by those two
     * labels.
     */
    public static final String PROPERTY_SYNC_ONLY_ON_WIFI = "sync_only_on_wifi";
    public static final String PROPERTY_SAVE_RECENT_STOPS = "save_recent_stops";

    // Screens (no parameters, just names!).
    public static final String SCREEN_DIRECTIONS = "Directions";
    /**
     * These names appear verbatim in the reports, so renaming one splits its history into two
     * screens.
     */
    public static final String SCREEN_LINES = "Lines";
    public static final String SCREEN_LINE_DETAIL = "Line detail";
    public static final String SCREEN_MAP = "Map";
    public static final String SCREEN_FAVORITES = "Favorites";
    public static final String SCREEN_HISTORY = "History";
    public static final String SCREEN_STOP = "Stop";
    public static final String SCREEN_SETTINGS = "Settings";
    public static final String SCREEN_SETTINGS_CHOOSE_ZONES = "Choose transportation zones";
    public static final String SCREEN_ABOUT = "About";
    public static final String SCREEN_FARES = "Fares";
    public static final String SCREEN_FARE_DETAIL = "Fare detail";
    public static final String SCREEN_INCIDENTS = "Incidents";
    public static final String SCREEN_HELP = "Help";
    public static final String SCREEN_LICENSES = "Third-party libraries";
    public static final String SCREEN_DONATE = "Donate";
    public static final String SCREEN_ERROR = "Error";
    public static final String SCREEN_SELECT_TOO_NEAR_STOP = "Select too near stops";

    // Widgets
    public static final String SCREEN_STOP_WIDGET_CONFIGURE = "Stop widget configuration";
    public static final String SCREEN_ONE_LINE_WIDGET_CONFIGURE = "One line widget configuration";

    // Dialogs (to avoid noise in the reports, they are registered as screens)
    public static final String SCREEN_RATE_APP = "Rate app";
    /**
     * Dialogs go through trackEnterView and are closed with trackPreviousView, which restores the
     * screen underneath.
     */
    public static final String SCREEN_BAD_RATING = "Bad rating";
    public static final String SCREEN_SEND_EMAIL_WARNING = "Send e-mail warning";
    public static final String SCREEN_RENAME_FAVORITE = "Rename favorite";
    public static final String SCREEN_CHANGE_FAVORITE_COLOR = "Change favorite color";
    public static final String SCREEN_SERVER_PROBLEM_EXPLANATION = "Server problem explanation";

    public static final String SCREEN_LEGAL_INFORMATION = "Legal information";

    // Analytics "parameter keys", to form the key-value pairs inside the events (may be none)
    public static final String PARAM_ID = "id";
    public static final String PARAM_COLOR = "color";
    public static final String PARAM_SOURCE = "source";
    public static final String PARAM_TYPE = "type";
    public static final String PARAM_RATING_VALUE = "rating_value";

    // Possible values for the SOURCE, depending the screen/action from which a dialog is opened.
    // These values are examples, not really exhaustive. I'll add them whenever I find the necessity.
    public static final String VALUE_SOURCE_STOP_CODE = "stop_code";
    public static final String VALUE_SOURCE_STOP_FAVORITES = "favorites";
    public static final String VALUE_SOURCE_STOP_HISTORY = "history";
    public static final String VALUE_SOURCE_STOP_MAP = "map";
    public static final String VALUE_SOURCE_STOP_MAP_TOO_NEAR = "map_too_near";
    public static final String VALUE_SOURCE_STOP_ROUTE_LIST = "route_list";
    public static final String VALUE_SOURCE_STOP_ROUTE_MAP = "route_map";
    public static final String VALUE_SOURCE_STOP_WIDGET = "widget";
    /**
     * Several source values share the same string, such as "history" and "stop_detail"; the event
     * name tells them apart.
     */
    public static final String VALUE_SOURCE_FAVORTES_HISTORY = "history";
    public static final String VALUE_SOURCE_FAVORITE_STOP_DETAIL = "stop_detail";
    public static final String VALUE_SOURCE_REFRESH_STOP_STOP_DETAIL = "stop_detail";
    public static final String VALUE_SOURCE_REFRESH_STOP_STOP_WIDGET = "stop_widget";
    public static final String VALUE_SOURCE_REFRESH_STOP_ONE_LINE_WIDGET = "one_line_widget";
    public static final String VALUE_SOURCE_LINE_LINES = "lines";
    public static final String VALUE_SOURCE_LINE_STOP_DETAIL = "stop_detail";
    public static final String VALUE_SOURCE_SEND_EMAIL_BAD_RATING = "bad_rating";
    public static final String VALUE_SOURCE_SEND_EMAIL_HELP = "help";
    public static final String VALUE_SOURCE_VIEW_PRIVACY_POLICY_HELP = "help";
    public static final String VALUE_SOURCE_FARE_FARES = "fares";
    public static final String VALUE_SOURCE_HISTORY_FAVORITES = "favorites";


    // Possible values for the RATING_VALUE parameter
    public static final String VALUE_RATING_VALUE_NO_RATING = "no_rating_given";

    // Analytics "parameter values", to form the key-value pairs inside the events (may be none)
    public static final String VALUE_TYPE_LIST = "list";
    public static final String VALUE_TYPE_MAP = "map";
    public static final String VALUE_STATE_ENABLED = "enabled";
    public static final String VALUE_STATE_DISABLED = "disabled";


    // Events

    // Context menu, actionbar...
    public static final String ACTION_OPEN_LINE = "open_line";
    public static final String ACTION_OPEN_STOP = "open_stop";
    public static final String ACTION_ADD_TO_FAVORITES = "add_stop_to_favorites";
    public static final String ACTION_REMOVE_FROM_FAVORITES = "remove_stop_from_favorites";
    public static final String ACTION_REMOVE_FROM_HISTORY = "remove_stop_from_history";
    public static final String ACTION_FORCE_DATA_SYNC = "force_data_sync";

    // Changing the displayed stop
    public static final String ACTION_REFRESH_STOP = "refresh_stop";
    public static final String ACTION_TOGGLE_ROUTE_VIEW = "toggle_route_view";

    // Widgets
    public static final String ACTION_ADD_STOP_WIDGET = "add_stop_widget";
    public static final String ACTION_ADD_ONE_LINE_WIDGET = "add_one_line_widget";
    public static final String ACTION_DELETE_STOP_WIDGET = "delete_stop_widget";
    public static final String ACTION_DELETE_ONE_LINE_WIDGET = "delete_one_line_widget";

    // Sharing
    public static final String ACTION_SHARE_APP = "share_app";

    // Settings screen
    public static final String ACTION_CHOOSE_NUMBER_OF_ZONES = "choose_transportation_zones";
    public static final String ACTION_TOGGLE_SYNC_ONLY_ON_WIFI = "toggle_sync_only_on_wifi";
    public static final String ACTION_TOGGLE_SHOW_HISTORY = "toggle_save_recent_stops";
    public static final String ACTION_SEND_SUGGESTION = "send_email";
    public static final String ACTION_RESTART_FROM_ERROR = "restart_from_error_screen";

    // About screen
    public static final String ACTION_VISIT_PRIVACY_POLICY = "view_privacy_policy";
    public static final String ACTION_VISIT_DEVELOPER_WEBPAGE = "visit_developer_website";
    public static final String ACTION_VISIT_THIRD_PARTY_LIBRARY_WEBSITE = "visit_third_party_library";
    public static final String ACTION_EASTER_EGG = "easter_egg";

    // Rate app dialog
    public static final String ACTION_RATE_APP = "rate_app_agree";
    public static final String ACTION_POSTPONE_RATE_APP = "rate_app_postpone";
    public static final String ACTION_DISABLE_RATE_APP = "rate_app_disable";

    // Google Play Services missing dialog
    public static final String ACTION_UPDATE_GOOGLE_PLAY_SERVICES = "update_google_play_services";

    // Fares screen
    public static final String ACTION_OPEN_FARE = "open_fare";

    // Rename favorite dialog screen
    public static final String ACTION_RENAME_FAVORITE = "rename_favorite_stop";
    public static final String ACTION_RESTORE_RENAMED_FAVORITE = "restore_renamed_favorite";

    // Change favorite color dialog screen
    public static final String ACTION_CHANGE_FAVORITE_COLOR = "change_favorite_color";

    // Error screen
    public static final String ACTION_LAUNCH_ERROR_SCREEN = "launch_error_screen";


    /**
     * Unused in this file; kept for logging under the class name.
     */
    private static final String TAG = "AnalyticsHelper";

    // The tracker instance (private, recommended to use the methods in this class).
    private static FirebaseAnalytics tracker;
    /**
     * Only one level is remembered, so a dialog opened from another dialog cannot restore the
     * first screen.
     */
    private static String previousView;
    private static String currentView;

    // Gets the tracker instance. Prefer using the methods in this class.
    private static FirebaseAnalytics getTracker() {
        // Lazily created from the application context, so the helper works before any activity
        // exists.
        if(tracker == null) {
            tracker = FirebaseAnalytics.getInstance(NextBusApplication.getInstance());
        }
        return tracker;
    }

    // Tracks an event, sending the keys and values of the parameters.
    // Names should be Strings, values Strings or ints. When no parameters, leave null (or empty).
    public static void trackEvent(String eventName, Object... parameters) {
        // A null array means no parameters, so only an odd length fails, and it throws before
        // anything is logged.
        if (parameters != null && parameters.length % 2 != 0) {
            throw new RuntimeException("Bad call to trackEvent, parameters must be even (param, value, param, value...)");
        }
        Bundle parametersBundle = new Bundle();
        if (parameters != null) {
            for (int index = 0; index < parameters.length; index += 2) {
                // Any value that is not a String is cast to int; a Long or Boolean throws
                // ClassCastException and a null throws NullPointerException. For example
                // trackEvent(ACTION_OPEN_STOP, PARAM_ID, 1234, PARAM_SOURCE, "map") stores an int
                // id and a string source.
                final Object value = parameters[index + 1];
                if (value instanceof String) {
                    parametersBundle.putString((String) parameters[index], (String) value);
                } else {
                    parametersBundle.putInt((String) parameters[index], (int) value);
                }
            }
        }
        // An empty Bundle is still sent when there are no parameters.
        getTracker().logEvent(eventName, parametersBundle);
    }

    // Tracks a screen view, NOT a dialog/popup/snackbar (just a screen where the fragment is full-screen)
    public static void trackEnterView(Activity activity, String screenName) {
        // The outgoing screen is saved before being overwritten so that trackPreviousView can
        // return to it.
        previousView = currentView;
        currentView = screenName;
        getTracker().setCurrentScreen(activity, screenName, null);
        // The Crashlytics key makes the last screen appear in crash reports, even for dialogs
        // tracked as screens.
        CrashlyticsUtils.setString("last_viewed_screen", screenName);
    }

    // Goes to the previous view, for when returning from a dialog/popup/snackbar...
    public static void trackPreviousView(Activity activity) {
        // Cleared first so that, when there is no previous screen, no stale current screen
        // remains.
        currentView = null;
        // trackEnterView sets previousView to the null just assigned, so a second call in a row
        // does nothing.
        if (previousView != null) trackEnterView(activity, previousView);
    }

    // Call whenever some property changes.
    public static void setProperty(String propertyName, String propertyValue) {
        // Every call goes to the tracker; this method does no consent check of its own.
        getTracker().setUserProperty(propertyName, propertyValue);
    }

    // Changes all possible Analytics properties from the Shared Preferences data.
    public static void trackProperties() {
        final boolean hasAnalyticsConsent = ConsentUtils.hasAnalyticsConsent();
        // Without all three analytics consents no properties are sent, but properties set earlier
        // are not cleared.
        if (hasAnalyticsConsent) {
            setProperty(PROPERTY_CACHED_DATA_VERSION,
                    String.valueOf(SharedPreferencesUtils.getLong("cached_data_version", 0)));
            setProperty(PROPERTY_TRANSPORTATION_ZONES,
                    String.valueOf(SharedPreferencesUtils.getInt("default_zone", 1)));
            setProperty(PROPERTY_SYNC_ONLY_ON_WIFI,
                    SharedPreferencesUtils.getBoolean("sync_only_on_wifi", false)
                            ? VALUE_STATE_ENABLED : VALUE_STATE_DISABLED);
            setProperty(PROPERTY_SAVE_RECENT_STOPS,
                    SharedPreferencesUtils.getBoolean("stop_history_enabled", true)
                            ? VALUE_STATE_ENABLED : VALUE_STATE_DISABLED);
        }
    }

}
