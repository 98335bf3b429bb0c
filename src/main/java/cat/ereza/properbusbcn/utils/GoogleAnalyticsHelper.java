/*
 * Wraps Google Analytics so screens and events are sent through one lazily built Tracker and
 * mirrored as keys in Crashlytics. The string constants are the screen names, actions and labels
 * that callers pass in. trackEvent fills in a missing action from the category and leaves out a
 * missing label. trackEnterView keeps a current and a previous screen in static fields, so only a
 * change of screen is reported. trackExitView and trackPreviousView use that state to clear the
 * screen and later return to the one before it.
 */
package cat.ereza.properbusbcn.utils;

import cat.ereza.properbusbcn.NextBusApplication;
import cat.ereza.properbusbcn.R;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class GoogleAnalyticsHelper {

    // Screen names:
    public static final String SCREEN_MAP = "Map screen";
    /**
     * Passed to trackEnterView, which sets each one as the tracker's screen name.
     */
    public static final String SCREEN_STOP = "Stop screen";
    public static final String SCREEN_RENAME_FAVORITE = "Rename favorite screen";
    public static final String SCREEN_SETTINGS = "Settings screen";
    public static final String SCREEN_HISTORY = "History screen";
    public static final String SCREEN_FAVORITES = "Favorites screen";
    public static final String SCREEN_STOP_WIDGET_CONFIGURE = "Stop widget configuration screen";
    public static final String SCREEN_ONE_LINE_WIDGET_CONFIGURE = "One line widget configuration screen";
    public static final String SCREEN_DONATE = "Donate screen";
    public static final String SCREEN_HELP = "Help screen";
    public static final String SCREEN_ABOUT = "About screen";
    public static final String SCREEN_LICENSES = "Third-party licenses screen";
    public static final String SCREEN_INCIDENTS = "Incidents screen";
    public static final String SCREEN_LINE_DETAIL = "Line detail screen";
    public static final String SCREEN_LINES = "Lines screen";
    public static final String SCREEN_DIRECTIONS = "Directions screen";
    public static final String SCREEN_ERROR = "Error screen";
    public static final String SCREEN_RATE_APP = "Rate app screen";
    public static final String SCREEN_BAD_RATING = "Bad rating screen";
    public static final String SCREEN_CHANGE_FAVORITE_COLOR = "Change favorite color screen";
    public static final String SCREEN_FARES = "Fares screen";
    public static final String SCREEN_FARE_DETAIL = "Fare detail screen";
    public static final String SCREEN_SETTINGS_CHOOSE_ZONES = "Choose zones screen";
    public static final String SCREEN_SELECT_TOO_NEAR_STOP = "Select too near stops screen";
    public static final String SCREEN_SERVER_PROBLEM_EXPLANATION = "Server problem explanation screen";

    // Event actions:
    public static final String ACTION_OPEN_STOP = "Open stop";
    /**
     * Each one is meant as the action argument of trackEvent.
     */
    public static final String ACTION_ADD_TO_FAVORITES = "Add stop to favorites";
    public static final String ACTION_REMOVE_FROM_FAVORITES = "Remove stop from favorites";
    public static final String ACTION_REMOVE_FROM_HISTORY = "Remove stop from history";
    public static final String ACTION_TOGGLE_SYNC_ONLY_ON_WIFI = "Toggle sync only on Wi-Fi";
    public static final String ACTION_TOGGLE_SHOW_HISTORY = "Toggle show history";
    public static final String ACTION_TOGGLE_PROXIMITY_NOTIFICATIONS = "Toggle proximity notifications";
    public static final String ACTION_SEND_SUGGESTION = "Send suggestion";
    public static final String ACTION_RATE_APP = "Rate app";
    public static final String ACTION_DISABLE_RATE_APP = "Disable rate app";
    public static final String ACTION_POSTPONE_RATE_APP = "Postpone rate app";
    public static final String ACTION_SHARE_APP = "Share app";
    public static final String ACTION_VISIT_DEVELOPER_WEBPAGE = "Visit developer web page";
    public static final String ACTION_VISIT_PRIVACY_POLICY = "View privacy policy";
    public static final String ACTION_VISIT_THIRD_PARTY_LIBRARY_WEBSITE = "Visit third-party library website";
    public static final String ACTION_FORCE_DATA_SYNC = "Force data sync";
    public static final String ACTION_EASTER_EGG = "Easter egg!";
    public static final String ACTION_ADD_ONE_LINE_WIDGET = "Add one line widget";
    public static final String ACTION_DELETE_ONE_LINE_WIDGET = "Delete one line widget";
    public static final String ACTION_ADD_STOP_WIDGET = "Add stop widget";
    public static final String ACTION_DELETE_STOP_WIDGET = "Delete stop widget";
    public static final String ACTION_REFRESH_STOP = "Refresh stop";
    public static final String ACTION_RENAME_FAVORITE = "Rename favorite stop";
    public static final String ACTION_RESTORE_RENAMED_FAVORITE = "Restore renamed favorite";
    public static final String ACTION_CHANGE_FAVORITE_COLOR = "Change favorite color";
    public static final String ACTION_TOGGLE_ROUTE_VIEW = "Toggle route view";
    public static final String ACTION_OPEN_LINE = "Open line";
    public static final String ACTION_OPEN_FARE = "Open fare";
    public static final String ACTION_CHOOSE_NUMBER_OF_ZONES = "Choose number of zones";
    public static final String ACTION_LAUNCH_PURCHASE = "Launch remove ads purchase";
    public static final String ACTION_PURCHASE_COMPLETED = "Complete remove ads purchase";
    public static final String ACTION_LAUNCH_ERROR_SCREEN = "Launch error screen";
    public static final String ACTION_RESTART_FROM_ERROR = "Restart from error screen";
    public static final String ACTION_UPDATE_GOOGLE_PLAY_SERVICES = "Update Google Play Services";

    // Event labels:
    public static final String LABEL_OPEN_STOP_ORIGIN_MAP = "From map";
    /**
     * These tell openStop callers apart, such as the NFC and QR origins chosen by the contactless
     * loading dialog.
     */
    public static final String LABEL_OPEN_STOP_ORIGIN_HISTORY = "From history";
    public static final String LABEL_OPEN_STOP_ORIGIN_FAVORITES = "From favorites";
    public static final String LABEL_OPEN_STOP_ORIGIN_CODE = "From stop code";
    public static final String LABEL_OPEN_STOP_ORIGIN_NFC_URL = "From NFC code";
    public static final String LABEL_OPEN_STOP_ORIGIN_QR_URL = "From QR code";
    public static final String LABEL_OPEN_STOP_ORIGIN_ROUTE_MAP = "From route map";
    public static final String LABEL_OPEN_STOP_ORIGIN_ROUTE_LIST = "From route list";
    public static final String LABEL_OPEN_STOP_ORIGIN_WIDGET = "From widget";
    public static final String LABEL_OPEN_STOP_ORIGIN_MAP_TOO_NEAR = "From map (too near)";

    /**
     * These share text with some open-stop origin labels, so only the action sent with them tells
     * the hits apart.
     */
    public static final String LABEL_FAVORITE_SOURCE_HISTORY_LIST = "From history";
    public static final String LABEL_FAVORITE_SOURCE_FAVORITES_LIST = "From favorites";
    public static final String LABEL_FAVORITE_SOURCE_ICON = "From stop detail";

    /**
     * Labels for toggle actions, giving the new state of the setting.
     */
    public static final String LABEL_ENABLED = "Enabled";
    public static final String LABEL_DISABLED = "Disabled";

    public static final String LABEL_RATE_APP_NO_RATING = "No rating";

    public static final String LABEL_TOGGLE_ROUTE_VIEW_MAP = "Map";
    public static final String LABEL_TOGGLE_ROUTE_VIEW_LIST = "List";

    public static final String LABEL_OPEN_LINE_ORIGIN_STOP_DETAIL = "From stop detail";
    public static final String LABEL_OPEN_LINE_ORIGIN_LINES = "From lines";

    public static final String LABEL_OPEN_FARE_ORIGIN_FARES = "From fares";

    private static final String TAG = "GoogleAnalyticsHelper";
    /**
     * The one and only {@link Tracker} for the app.
     */
    private static Tracker tracker = null;

    /**
     * Access the one and only {@link Tracker} object for the app.
     */
    private static Tracker getTracker() {
        // Built on first use from the application instance and the settings in the global_tracker
        // XML resource.
        if (tracker == null) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(NextBusApplication.getInstance());
            tracker = analytics.newTracker(R.xml.global_tracker);
            tracker.enableAdvertisingIdCollection(true);
            // Automatic activity tracking is off, so screen hits only come from trackEnterView.
            tracker.enableAutoActivityTracking(false);
            // Exception reporting is off in the tracker; crash data goes to Crashlytics instead.
            tracker.enableExceptionReporting(false);
        }
        return tracker;
    }

    /**
     * Tracks an action in the app.
     *
     * @param category Category of the action to track.
     * @param action   Specific action to track.
     * @param label    Optional label to provide more information on the tracked action. Can be null.
     */
    public static void trackEvent(String category, String action, String label) {
        // Build and send an Event.
        HitBuilders.EventBuilder eventBuilder = new HitBuilders.EventBuilder().setCategory(category);
        // A null action falls back to the category, so every event hit carries an action.
        if (action != null) {
            eventBuilder.setAction(action);
        } else {
            eventBuilder.setAction(category);
        }
        // With a null label the hit is simply sent without one.
        if (label != null) {
            eventBuilder.setLabel(label);
        }
        // Make an alias in Crashlytics to look at stats within the Crashlytics console.
        Crashlytics.setString("last_event_category", category);
        // Crashlytics gets the raw arguments, so a null action or label is passed as null here
        // even though the hit used the category for the action.
        Crashlytics.setString("last_event_action", action);
        Crashlytics.setString("last_event_label", label);
        getTracker().send(eventBuilder.build());
    }

    /**
     * Tracks a simple event in the app. Sets the action to the category and the label to null.
     *
     * @param category Category of the action to track.
     */
    public static void trackEvent(String category) {
        // The category doubles as the action and no label is sent.
        trackEvent(category, category, null);
    }

    /**
     * Tracks an action in the app. Sets the label to null.
     *
     * @param category Category of the action to track.
     * @param action   Specific action to track.
     */
    public static void trackEvent(String category, String action) {
        // Same as the three-argument form with a null label.
        trackEvent(category, action, null);
    }

    /**
     * Shared by trackEnterView, trackExitView and trackPreviousView; currentView is the screen
     * last set on the tracker and previousView is the last different non-null screen.
     */
    private static String currentView = null;
    private static String previousView = null;

    /**
     * Tracks a screen view.
     *
     * @param screenName The name of the screen.
     */
    public static void trackEnterView(String screenName) {
        // previousView moves only when a real screen replaces a different one, so leaving a screen
        // with null does not lose it; for example, going from "Map screen" to "Stop screen" sets
        // previousView to "Map screen".
        if ((screenName != null) && !screenName.equals(currentView)) {
            previousView = currentView;
        }
        // Entering the screen already shown does nothing, so repeated calls send no duplicate
        // hits; a null name always goes through and clears the current screen.
        if ((screenName == null) || !screenName.equals(currentView)) {
            currentView = screenName;
            // The screen name is set on the tracker before the hit so the ScreenViewBuilder hit is
            // credited to it.
            getTracker().setScreenName(screenName);
            // Clearing with null updates the tracker but sends no hit and leaves the Crashlytics
            // key as it was.
            if (screenName != null) {
                // Make an alias in Crashlytics to look at stats within the Crashlytics console.
                Crashlytics.setString("last_viewed_screen", screenName);
                getTracker().send(new HitBuilders.ScreenViewBuilder().build());
            }
        }
    }

    public static void trackExitView() {
        // Clears the current screen without touching previousView, so trackPreviousView can return
        // to the screen that was left.
        trackEnterView(null);
    }

    public static void trackPreviousView() {
        // For example, after "Map screen", then "Stop screen", then trackExitView, this re-enters
        // "Stop screen" and sends a hit; when previousView is null it acts like trackExitView.
        trackEnterView(previousView);
        // Reset after use, so a second call in a row clears the current screen instead of
        // returning twice.
        previousView = null;
    }
}
