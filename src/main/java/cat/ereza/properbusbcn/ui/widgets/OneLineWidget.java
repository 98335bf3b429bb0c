/*
 * Drives a home-screen widget that shows the next two arrivals of one line at one stop. Per-widget
 * settings (stop id and line id) and the last fetch (its timestamp and Gson-serialised result)
 * live in one SharedPreferences file, under keys built from the widget id. updateAppWidget first
 * draws an "updating" placeholder. It then reuses a stored result younger than 30 minutes, shows a
 * data-too-old message, or starts LoadNextArrivalsAsyncTask, whose onPostExecute stores the result
 * and time and calls updateFromLastResult to draw the final state. Taps come back as broadcasts to
 * this provider, and onReceive turns them into a forced refresh or the opening of MainActivity.
 */
package cat.ereza.properbusbcn.ui.widgets;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.PowerManager;
import android.view.View;
import android.widget.RemoteViews;

import androidx.core.content.ContextCompat;

import cat.ereza.properbusbcn.R;
import cat.ereza.properbusbcn.backend.ServerAccess;
import cat.ereza.properbusbcn.backend.model.times.ServerTimesResponse;
import cat.ereza.properbusbcn.beans.NextArrival;
import cat.ereza.properbusbcn.beans.ParsedTimesResponse;
import cat.ereza.properbusbcn.database.DatabaseHelper;
import cat.ereza.properbusbcn.database.entities.Line;
import cat.ereza.properbusbcn.database.entities.Stop;
import cat.ereza.properbusbcn.ui.activities.MainActivity;
import cat.ereza.properbusbcn.utils.AnalyticsHelper;
import cat.ereza.properbusbcn.utils.DataUtils;
import cat.ereza.properbusbcn.utils.UIUtils;

import com.google.gson.Gson;

import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Implementation of App Widget functionality.
 */
public class OneLineWidget extends AppWidgetProvider {

    /**
     * All widgets share this file; each key is PREF_PREFIX_KEY plus the widget id plus an
     * attribute suffix. For example, widget 42 stores its stop id under "appwidget_42_stop_id".
     */
    private static final String PREFS_NAME = "widgets_one_line";
    private static final String PREF_PREFIX_KEY = "appwidget_";
    private static final String PREF_ATTR_STOP_ID = "_stop_id";
    private static final String PREF_ATTR_LINE_ID = "_line_id";
    private static final String PREF_ATTR_LAST_UPDATED = "_last_updated";
    private static final String PREF_ATTR_LAST_RESULT = "_last_result";

    /**
     * Extras and actions of the click broadcasts built by getPendingSelfIntent and dispatched in
     * onReceive.
     */
    private static final String EXTRA_STOP = "stop";
    private static final String EXTRA_APPWIDGETID = "appWidgetId";
    private static final String ACTION_OPEN_APP = "click_open_app";
    private static final String ACTION_OPEN_STOP = "click_open_stop";
    private static final String ACTION_REFRESH = "click_refresh";

    /**
     * Redraws one widget from its stored settings. When forceRefresh is true, any cached result is
     * ignored and a fetch always starts. A stop id of -1 means no stop has been saved for this
     * widget.
     */
    static void updateAppWidget(Context context, AppWidgetManager appWidgetManager,
                                int appWidgetId, boolean forceRefresh) {

        // Load preferences about this specific widget
        int stopId = loadStopIdPreference(context, appWidgetId);
        String lineId = loadLineIdPreference(context, appWidgetId);
        long lastUpdated = loadLastUpdatedPreference(context, appWidgetId);

        // Resolve stop
        Stop stop = null;
        try {
            // A failed query is treated like a missing row: the fallback Stop holds only the id,
            // so its name is null and the numbered-stop label is used below.
            stop = DatabaseHelper.getHelper().getStopDao().queryForId(stopId);
        } catch(SQLException ex) {
            // Do nothing
        }
        if(stop == null) {
            stop = new Stop(stopId);
        }

        // Resolve line
        Line line = null;
        try {
            line = DatabaseHelper.getHelper().getLineDao().queryForId(lineId);
        } catch(SQLException ex) {
            // Do nothing
        }
        if(line == null) {
            // A line the database cannot resolve is still drawn, built from its id plus fixed
            // colour values, so the line formatting below never receives null.
            line = new Line(lineId, lineId, "#FFFFFF", "#000000", null);
        }

        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_one_line);

        Resources res = context.getResources();
        // Each new RemoteViews passed to updateAppWidget replaces the whole previous one, so every
        // label, description and click handler is set again on each build.
        views.setTextViewText(R.id.widget_loading_text, res.getString(R.string.widget_loading));
        views.setTextViewText(R.id.widget_line_next_text, res.getString(R.string.widget_next));
        views.setContentDescription(R.id.widget_app_icon, res.getString(R.string.widget_open_app));
        views.setContentDescription(R.id.widget_refresh_button, res.getString(R.string.widget_refresh));

        // A configured widget first shows the main layout in an "updating" state, with the spinner
        // in place of the refresh button. The branches below either keep that state while a fetch
        // runs or replace it.
        if(stopId != -1) {
            views.setViewVisibility(R.id.widget_root_loading_layout, View.GONE);
            views.setViewVisibility(R.id.widget_root_main_layout, View.VISIBLE);

            // Set basic texts
            if(stop.getName() != null) {
                views.setTextViewText(R.id.widget_stop_name, stop.getName());
            } else {
                views.setTextViewText(R.id.widget_stop_name,
                        res.getString(R.string.bus_stop_no, stop.getId()));
            }

            UIUtils.formatRemoteViewAccordingToLine(views, R.id.widget_line_id, R.id.widget_line_id_bg,
                    line);

            views.setViewVisibility(R.id.widget_line_next_layout, View.GONE);
            views.setTextColor(R.id.widget_line_first_arrival,
                    ContextCompat.getColor(context, R.color.normal_time));
            views.setTextViewText(R.id.widget_line_first_arrival,
                    res.getString(R.string.widget_updating_data));

            views.setViewVisibility(R.id.widget_loading, View.VISIBLE);
            views.setViewVisibility(R.id.widget_refresh_button, View.GONE);

            // Attach clicks for whole layout, button and footer
            views.setOnClickPendingIntent(R.id.widget_app_icon, getPendingSelfIntent(context,
                    ACTION_OPEN_APP, appWidgetId, null));
            // The Stop object rides in this intent, and onReceive reads it back with
            // getSerializableExtra to open that stop.
            views.setOnClickPendingIntent(R.id.widget_stop_layout, getPendingSelfIntent(context,
                    ACTION_OPEN_STOP, appWidgetId, stop));
            views.setOnClickPendingIntent(R.id.widget_refresh_button, getPendingSelfIntent(context,
                    ACTION_REFRESH, appWidgetId, null));
        } else {
            // Without a stop id, only the loading layout is shown and nothing is fetched.
            views.setViewVisibility(R.id.widget_root_loading_layout, View.VISIBLE);
            views.setViewVisibility(R.id.widget_root_main_layout, View.GONE);
        }

        if(stopId != -1) {
            // The cache is consulted only if a fetch has finished before and no refresh was
            // demanded. The age limit is 30 * 60 * 1000 = 1,800,000 ms. For example, a fetch
            // stored at 10:00 is reused until just before 10:30; from 10:30 on, the widget shows
            // the too-old message.
            if(lastUpdated != -1 && !forceRefresh) {
                // We already have some data about this stop
                if(lastUpdated <= new Date().getTime() - (30 * 60 * 1000)) {
                    // More than half an hour passed - Do not show data anymore
                    views.setViewVisibility(R.id.widget_line_next_layout, View.GONE);
                    views.setTextColor(R.id.widget_line_first_arrival,
                            ContextCompat.getColor(context, R.color.normal_time));
                    views.setTextViewText(R.id.widget_line_first_arrival,
                            res.getString(R.string.widget_stop_data_too_old));

                    // The spinner is hidden and the refresh button shown so the user can fetch
                    // again, because this branch starts no fetch of its own.
                    views.setViewVisibility(R.id.widget_loading, View.GONE);
                    views.setViewVisibility(R.id.widget_refresh_button, View.VISIBLE);

                    // Write when was the last update
                    views.setTextViewText(R.id.widget_last_updated,
                            res.getString(R.string.widget_last_updated,
                                    new SimpleDateFormat("HH:mm", Locale.US).format(
                                            new Date(lastUpdated))));

                    appWidgetManager.updateAppWidget(appWidgetId, views);
                } else {
                    // The data is under 30 minutes old, so the widget is redrawn from the stored
                    // JSON instead of calling the server. The result loads as null when nothing
                    // was stored, or when the last fetch produced null, because Gson writes null
                    // as the JSON literal "null". In either case the fetch is retried.
                    ParsedTimesResponse lastResult = loadLastResultPreference(context, appWidgetId);
                    if(lastResult != null) {
                        updateFromLastResult(context, appWidgetManager, appWidgetId, stop, line,
                                lastResult, new Date(lastUpdated));
                    } else {
                        // We have no result of the last query. Retrying it
                        appWidgetManager.updateAppWidget(appWidgetId, views);
                        // The fetch runs on the shared thread pool, and the placeholder pushed
                        // just above stays visible until onPostExecute draws the result.
                        new LoadNextArrivalsAsyncTask(context, appWidgetManager, appWidgetId,
                                stop, line).executeOnExecutor(
                                AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                }

            } else {
                // No data about this stop yet, or we demand a refresh
                appWidgetManager.updateAppWidget(appWidgetId, views);
                // The refresh is logged with the stop id before the fetch starts.
                AnalyticsHelper.trackEvent(AnalyticsHelper.ACTION_REFRESH_STOP, AnalyticsHelper.PARAM_SOURCE, AnalyticsHelper.VALUE_SOURCE_REFRESH_STOP_ONE_LINE_WIDGET,
                        AnalyticsHelper.PARAM_ID, stopId);
                new LoadNextArrivalsAsyncTask(context, appWidgetManager, appWidgetId, stop, line)
                        .executeOnExecutor(
                        AsyncTask.THREAD_POOL_EXECUTOR);
            }
        } else {
            // No data at all. Just show progressbar
            appWidgetManager.updateAppWidget(appWidgetId, views);
        }

    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {

        for (int appWidgetId : appWidgetIds) {
            // Scheduled updates never force a refresh, so data under 30 minutes old is reused.
            updateAppWidget(context, appWidgetManager, appWidgetId, false);
        }
    }

    @Override
    public void onEnabled(Context context) {
    }

    @Override
    public void onDisabled(Context context) {
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        for(int appWidgetId : appWidgetIds) {
            // All four keys of the widget are removed, and one analytics event is logged per
            // deleted widget.
            deletePreferences(context, appWidgetId);
            AnalyticsHelper.trackEvent(AnalyticsHelper.ACTION_DELETE_ONE_LINE_WIDGET);
        }
    }

    /**
     * NEW_TASK lets a receiver context start an activity. Combined with CLEAR_TASK, MainActivity
     * starts in a fresh task and any activities already in that task are finished.
     */
    private void openApp(Context context, Stop stop) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_CLEAR_TASK);
        if(stop != null) {
            intent.putExtra(MainActivity.EXTRA_OPEN_STOP, stop);
        }
        context.startActivity(intent);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The superclass dispatches the standard widget broadcasts to onUpdate, onDeleted and the
        // others; the switch below matches only this class's own click actions.
        super.onReceive(context, intent);

        assert(intent.getAction() != null);
        switch(intent.getAction()) {
            case ACTION_REFRESH:
                AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
                // Falling back to INVALID_APPWIDGET_ID only matters if the extra is missing;
                // getPendingSelfIntent always sets it.
                int appWidgetId = intent.getIntExtra(EXTRA_APPWIDGETID, AppWidgetManager.INVALID_APPWIDGET_ID);

                // Passing true makes a tap on refresh bypass the 30-minute cache.
                updateAppWidget(context, appWidgetManager, appWidgetId, true);
                break;
            case ACTION_OPEN_APP:
                openApp(context, null);
                break;
            case ACTION_OPEN_STOP:
                Stop stop = (Stop) intent.getSerializableExtra(EXTRA_STOP);
                openApp(context, stop);
                break;
        }
    }

    /**
     * The widget id is the request code, so each widget gets its own PendingIntents, and within
     * one widget the three actions stay distinct through their action strings. FLAG_UPDATE_CURRENT
     * replaces the extras of an existing matching PendingIntent, such as a newly resolved Stop.
     * FLAG_IMMUTABLE keeps the holder from filling in the intent.
     */
    protected static PendingIntent getPendingSelfIntent(Context context, String action,
                                                        int appWidgetId, Stop stop) {
        Intent intent = new Intent(context, OneLineWidget.class);
        intent.setAction(action);
        intent.putExtra(EXTRA_APPWIDGETID, appWidgetId);
        // For the open-app and refresh actions, the stop passed in is null.
        intent.putExtra(EXTRA_STOP, stop);
        return PendingIntent.getBroadcast(context, appWidgetId, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    // Preferences management functions for all widgets

    static void saveStopIdPreference(Context context, int appWidgetId, int stopId) {
        SharedPreferences.Editor prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
        prefs.putInt(PREF_PREFIX_KEY + appWidgetId + PREF_ATTR_STOP_ID, stopId);
        // apply commits in the background, but later reads through SharedPreferences in this
        // process already see the new value.
        prefs.apply();
    }

    static void saveLineIdPreference(Context context, int appWidgetId, String lineId) {
        SharedPreferences.Editor prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
        prefs.putString(PREF_PREFIX_KEY + appWidgetId + PREF_ATTR_LINE_ID, lineId);
        prefs.apply();
    }

    static void saveLastUpdatedPreference(Context context, int appWidgetId, long lastUpdated) {
        SharedPreferences.Editor prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
        prefs.putLong(PREF_PREFIX_KEY + appWidgetId + PREF_ATTR_LAST_UPDATED, lastUpdated);
        prefs.apply();
    }

    static void saveLastResultPreference(Context context, int appWidgetId,
                                         ParsedTimesResponse parsedResponse) {
        SharedPreferences.Editor prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
        // A null result is stored as the string "null", which loadLastResultPreference turns back
        // into null.
        prefs.putString(PREF_PREFIX_KEY + appWidgetId + PREF_ATTR_LAST_RESULT,
                new Gson().toJson(parsedResponse));
        prefs.apply();
    }

    static int loadStopIdPreference(Context context, int appWidgetId) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // -1 marks a widget with no saved stop; updateAppWidget then shows only the loading
        // layout.
        return prefs.getInt(PREF_PREFIX_KEY + appWidgetId + PREF_ATTR_STOP_ID, -1);
    }

    static String loadLineIdPreference(Context context, int appWidgetId) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return prefs.getString(PREF_PREFIX_KEY + appWidgetId + PREF_ATTR_LINE_ID, "");
    }

    static long loadLastUpdatedPreference(Context context, int appWidgetId) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // -1 means no fetch has finished yet for this widget.
        return prefs.getLong(PREF_PREFIX_KEY + appWidgetId + PREF_ATTR_LAST_UPDATED, -1);
    }

    static ParsedTimesResponse loadLastResultPreference(Context context, int appWidgetId) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // With no stored value, Gson receives an empty string and returns null, which
        // updateAppWidget treats as a cue to fetch again.
        return new Gson().fromJson(
                prefs.getString(PREF_PREFIX_KEY + appWidgetId + PREF_ATTR_LAST_RESULT, ""),
                ParsedTimesResponse.class);
    }

    static void deletePreferences(Context context, int appWidgetId) {
        SharedPreferences.Editor prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
        prefs.remove(PREF_PREFIX_KEY + appWidgetId + PREF_ATTR_STOP_ID);
        prefs.remove(PREF_PREFIX_KEY + appWidgetId + PREF_ATTR_LINE_ID);
        prefs.remove(PREF_PREFIX_KEY + appWidgetId + PREF_ATTR_LAST_UPDATED);
        prefs.remove(PREF_PREFIX_KEY + appWidgetId + PREF_ATTR_LAST_RESULT);
        prefs.apply();
    }

    /**
     * Builds the full widget from one fetch result and replaces the widget's views. An OK status
     * shows up to two arrivals of the widget's line. Any other status shows the no-data text in
     * both slots. A null result, which comes from power-save mode, hides the second slot and shows
     * a short battery-saving message. Click handlers are attached again because the whole
     * RemoteViews is replaced.
     */
    private static void updateFromLastResult(Context context, AppWidgetManager appWidgetManager,
                                             int appWidgetId, Stop stop, Line line,
                                             ParsedTimesResponse result, Date lastUpdated) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_one_line);

        Resources res = context.getResources();
        views.setTextViewText(R.id.widget_loading_text, res.getString(R.string.widget_loading));
        views.setTextViewText(R.id.widget_line_next_text, res.getString(R.string.widget_next));
        views.setContentDescription(R.id.widget_app_icon, res.getString(R.string.widget_open_app));
        views.setContentDescription(R.id.widget_refresh_button, res.getString(R.string.widget_refresh));

        views.setViewVisibility(R.id.widget_root_loading_layout, View.GONE);
        views.setViewVisibility(R.id.widget_root_main_layout, View.VISIBLE);

        if(stop.getName() != null) {
            views.setTextViewText(R.id.widget_stop_name, stop.getName());
        } else {
            views.setTextViewText(R.id.widget_stop_name,
                    res.getString(R.string.bus_stop_no, stop.getId()));
        }
        UIUtils.formatRemoteViewAccordingToLine(views, R.id.widget_line_id, R.id.widget_line_id_bg, line);

        views.setViewVisibility(R.id.widget_line_next_layout, View.VISIBLE);

        views.setViewVisibility(R.id.widget_loading, View.GONE);
        views.setViewVisibility(R.id.widget_refresh_button, View.VISIBLE);

        // Write when was the last update
        views.setTextViewText(R.id.widget_last_updated,
                res.getString(R.string.widget_last_updated,
                        new SimpleDateFormat("HH:mm", Locale.US).format(lastUpdated)));

        if (result != null && result.getStatus().equals(ServerAccess.STATUS_OK)) {
            views.setViewVisibility(R.id.widget_line_next_layout, View.VISIBLE);

            // Only parse response if server responded fine
            int arrivalsShown = 0;
            // Arrivals are taken in the order the response lists them, and only the first two
            // whose line id equals the widget's line id are used. For example, entries for lines
            // A, B, A, A on a line-A widget fill the slots from the first and third entries, and
            // the loop stops at the third.
            for (NextArrival nextArrival : result.getNextArrivals()) {
                // Only arrivals of the chosen line are shown
                if (nextArrival.getLine().getId().equals(line.getId())) {
                    if (arrivalsShown == 0) {
                        views.setTextViewText(R.id.widget_line_first_arrival,
                                UIUtils.formatTime(nextArrival.getTimeLeft(), context));
                        // The same rule as the list rows applies: a time left of 0 or 1 is
                        // coloured imminent, and anything else is normal.
                        if (nextArrival.getTimeLeft() >= 0 && nextArrival.getTimeLeft() <= 1) {
                            views.setTextColor(R.id.widget_line_first_arrival,
                                    ContextCompat.getColor(
                                            context, R.color.imminent_time));
                        } else {
                            views.setTextColor(R.id.widget_line_first_arrival,
                                    ContextCompat.getColor(
                                            context, R.color.normal_time));
                        }
                        arrivalsShown++;
                    } else if (arrivalsShown == 1) {
                        // Show a second one
                        views.setTextViewText(R.id.widget_line_next_arrival,
                                UIUtils.formatTime(nextArrival.getTimeLeft(), context));
                        // The second slot uses the same 0-to-1 imminent rule as the first.
                        if (nextArrival.getTimeLeft() >= 0 && nextArrival.getTimeLeft() <= 1) {
                            views.setTextColor(R.id.widget_line_next_arrival,
                                    ContextCompat.getColor(
                                            context, R.color.imminent_time));
                        } else {
                            views.setTextColor(R.id.widget_line_next_arrival,
                                    ContextCompat.getColor(
                                            context, R.color.normal_time));
                        }
                        arrivalsShown++;
                        break;
                    }
                }
            }

            // Empty slots are filled afterwards. With one match, only the second slot shows no
            // data; with zero matches, both slots do.
            if (arrivalsShown < 2) {
                // If there's no more data to show in this line, show nothing
                views.setTextViewText(R.id.widget_line_next_arrival,
                        res.getString(R.string.time_no_data));
                views.setTextColor(R.id.widget_line_next_arrival,
                        ContextCompat.getColor(context, R.color.normal_time));
            }
            if (arrivalsShown < 1) {
                // If there's no more data to show in this line, show nothing
                views.setTextViewText(R.id.widget_line_first_arrival,
                        res.getString(R.string.time_no_data));
                views.setTextColor(R.id.widget_line_first_arrival,
                        ContextCompat.getColor(
                                context, R.color.normal_time));
            }
        } else if (result != null) {
            // Server did not respond fine, so there is no data to show
            views.setViewVisibility(R.id.widget_line_next_layout, View.VISIBLE);

            views.setTextColor(R.id.widget_line_first_arrival,
                    ContextCompat.getColor(context, R.color.normal_time));
            views.setTextViewText(R.id.widget_line_first_arrival,
                    res.getString(R.string.time_no_data));
            views.setTextColor(R.id.widget_line_next_arrival,
                    ContextCompat.getColor(context, R.color.normal_time));
            views.setTextViewText(R.id.widget_line_next_arrival,
                    res.getString(R.string.time_no_data));
        } else {
            // There is no response, meaning that probably battery saving is enabled
            views.setViewVisibility(R.id.widget_line_next_layout, View.GONE);
            views.setTextColor(R.id.widget_line_first_arrival,
                    ContextCompat.getColor(context, R.color.normal_time));
            views.setTextViewText(R.id.widget_line_first_arrival,
                    res.getString(R.string.widget_battery_saving_enabled_short));
        }

        // Attach clicks for whole layout, button and footer
        views.setOnClickPendingIntent(R.id.widget_app_icon, getPendingSelfIntent(context,
                ACTION_OPEN_APP, appWidgetId, null));
        views.setOnClickPendingIntent(R.id.widget_stop_layout, getPendingSelfIntent(context,
                ACTION_OPEN_STOP, appWidgetId, stop));
        views.setOnClickPendingIntent(R.id.widget_refresh_button, getPendingSelfIntent(context,
                ACTION_REFRESH, appWidgetId, null));

        appWidgetManager.updateAppWidget(appWidgetId, views);

    }

    /**
     * Fetches the stop's times in doInBackground off the main thread, then stores and draws the
     * result in onPostExecute on the main thread.
     */
    private static class LoadNextArrivalsAsyncTask
                            extends AsyncTask<Void, Void, ParsedTimesResponse> {
        private Context context;
        private AppWidgetManager appWidgetManager;
        private int appWidgetId;
        private Stop stop;
        private Line line;

        public LoadNextArrivalsAsyncTask(Context context, AppWidgetManager appWidgetManager,
                                         int appWidgetId, Stop stop, Line line) {

            this.context = context;
            this.appWidgetManager = appWidgetManager;
            this.appWidgetId = appWidgetId;
            this.stop = stop;
            this.line = line;
        }

        @Override
        protected ParsedTimesResponse doInBackground(Void... voids) {
            // The server is always queried first; the power-save check below only decides whether
            // the response is parsed or replaced by null.
            ServerTimesResponse timesResponse = ServerAccess.getTimesForStopId(stop.getId());

            PowerManager powerManager = (PowerManager) context.getSystemService(
                    Context.POWER_SERVICE);

            if(powerManager.isPowerSaveMode()) {
                // A null result tells updateFromLastResult to show the battery-saving message.
                return null;
            }

            return DataUtils.parseServerTimesResponse(timesResponse, stop.getId());
        }

        @Override
        protected void onPostExecute(ParsedTimesResponse result) {
            Date lastUpdated = new Date();
            // The time and the result are both saved even when the result is null, so an update
            // within 30 minutes finds a null result and fetches again.
            saveLastUpdatedPreference(context, appWidgetId, lastUpdated.getTime());
            saveLastResultPreference(context, appWidgetId, result);

            updateFromLastResult(context, appWidgetManager, appWidgetId, stop, line,
                    result, lastUpdated);
        }
    }

}
