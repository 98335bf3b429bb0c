/*
 * A two-step setup screen for a one-line widget: the user first picks a stop, either from the
 * favourites list or by typing a stop code, and then picks one of the lines that serve that stop.
 * stopId carries the step: -1 means the stop is still being chosen, and any other value means
 * lines are being chosen. It is kept in the saved instance state, so a configuration change
 * returns to the same step. Favourites and lines load on background AsyncTasks, which onPause
 * cancels and onResume starts again. The result stays RESULT_CANCELED until submitData stores the
 * choice for the widget ID and returns RESULT_OK.
 */
package cat.ereza.properbusbcn.ui.widgets;

import android.annotation.SuppressLint;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import cat.ereza.properbusbcn.R;
import cat.ereza.properbusbcn.database.DatabaseHelper;
import cat.ereza.properbusbcn.database.LocalDatabaseHelper;
import cat.ereza.properbusbcn.database.entities.FavoriteStop;
import cat.ereza.properbusbcn.database.entities.Line;
import cat.ereza.properbusbcn.database.entities.Stop;
import cat.ereza.properbusbcn.ui.adapters.WidgetFavoriteStopsAdapter;
import cat.ereza.properbusbcn.ui.adapters.WidgetLinesAdapter;
import cat.ereza.properbusbcn.utils.AnalyticsHelper;
import cat.ereza.properbusbcn.utils.EntityUtils;
import cat.ereza.properbusbcn.utils.UIUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Gets the two adapter click callbacks: a stop click moves on to line selection, and a line click
 * finishes the setup.
 */
public class OneLineWidgetConfigureActivity extends AppCompatActivity implements
        WidgetFavoriteStopsAdapter.FavoriteStopsItemClickListener,
        WidgetLinesAdapter.LinesItemClickListener {

    /**
     * Stays INVALID_APPWIDGET_ID unless the launching intent carries an ID, and every saved
     * preference is keyed by this value.
     */
    private int mAppWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set the result to CANCELED.  This will cause the widget host to cancel
        // out of the widget placement if they press the back button.
        setResult(RESULT_CANCELED);

        setContentView(R.layout.widget_one_line_configure);

        // Set toolbar:
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        UIUtils.applyWindowInsetsForEdgeToEdgeWithActionBar(this);
        UIUtils.applyHorizontalAndBottomWindowInsetsToViewWithLeftRightBottomPadding(
                findViewById(R.id.main_view), 0, 0, 0);

        // Load passed widget ID:
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            mAppWidgetId = extras.getInt(
                    AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        }

        // finish() only asks the system to close the activity, so the rest of onCreate still runs
        // and sets up the views.
        if (mAppWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish();
        }

        // Initial preparations
        firstStepLayout = findViewById(R.id.first_step_layout);
        secondStepLayout = findViewById(R.id.second_step_layout);

        // When restoring, this puts back the step the user was on; the value was written in
        // onSaveInstanceState.
        if (savedInstanceState != null) {
            stopId = savedInstanceState.getInt(STATE_STOP_ID);
        }

        firstNormalLayout = findViewById(R.id.first_normal_layout);
        firstLoadingLayout = findViewById(R.id.first_loading_layout);
        favoriteStopsListView = findViewById(R.id.favorites_list);
        emptyFavoriteStopListLayout = findViewById(R.id.favorites_empty);
        // onPostExecute refills this same list object in place, rather than replacing it, and then
        // notifies the adapter.
        favoriteStops = new ArrayList<>();
        favoriteStopsAdapter = new WidgetFavoriteStopsAdapter(favoriteStops, this);
        favoriteStopsListView.setAdapter(favoriteStopsAdapter);
        View manualStopCodeSubmitButton = findViewById(R.id.manual_stop_code_submit);
        manualStopCodeSubmitButton.setOnClickListener(view -> {
            try {
                // Empty text, non-digits or a number outside int range throw
                // NumberFormatException, which shows the toast instead; "123" becomes stopId 123.
                stopId = Integer.valueOf(((EditText) findViewById(R.id.manual_stop_code)).getText().toString());
                this.goToSecondStep();
            } catch (NumberFormatException e) {
                Toast.makeText(OneLineWidgetConfigureActivity.this,
                        R.string.search_please_enter, Toast.LENGTH_SHORT).show();
            }
        });

        secondLoadingLayout = findViewById(R.id.second_loading_layout);
        secondNormalLayout = findViewById(R.id.second_normal_layout);
        linesGridView = findViewById(R.id.lines_list);
        emptyLinesListLayout = findViewById(R.id.lines_empty);
        lines = new ArrayList<>();
        linesAdapter = new WidgetLinesAdapter(lines, this);
        linesGridView.setAdapter(linesAdapter);

        // A restored non -1 stopId means the user was picking lines, so the lines for that stop
        // are loaded again.
        if (stopId != -1) {
            firstStepLayout.setVisibility(View.GONE);
            secondStepLayout.setVisibility(View.VISIBLE);
            setTitle(R.string.widget_configure_title_2);
            this.goToSecondStep();
        } else {
            firstStepLayout.setVisibility(View.VISIBLE);
            secondStepLayout.setVisibility(View.GONE);
            setTitle(R.string.widget_configure_title_1);
        }
    }

    /**
     * The task is a non-static inner class, so it keeps a reference to the activity; the lint
     * warning about that is suppressed.
     */
    @SuppressLint("StaticFieldLeak")
    private class LoadFavoriteStopsAsyncTask extends AsyncTask<Void, Void, List<FavoriteStop>> {
        @Override
        protected List<FavoriteStop> doInBackground(Void... params) {
            final List<FavoriteStop> favoriteStops;
            try {
                // Favourites come from the local database in ascending ordering-field order. Each
                // one is then matched to the stop from the other database whose ID equals the
                // favourite's own ID.
                favoriteStops = LocalDatabaseHelper.getHelper().getFavoriteStopDao()
                        .queryBuilder().orderBy(FavoriteStop.FIELD_ORDERING, true).query();

                for (FavoriteStop favoriteStop : favoriteStops) {
                    // Fetch and set original stop:
                    favoriteStop.setTransientOriginalStop(
                            DatabaseHelper.getHelper().getStopDao().queryForId(favoriteStop.getId()));
                }
            } catch (SQLException sqle) {
                // A database error is rethrown unchecked on the background thread, so no partial
                // list is ever delivered to onPostExecute.
                throw new RuntimeException(sqle);
            }
            return favoriteStops;
        }

        @Override
        protected void onCancelled() {
            // Clearing the reference after cancel or completion keeps onPause from cancelling a
            // task that already finished; a newer task started on resume keeps its own.
            if (loadFavoriteStopsAsyncTask == this) {
                loadFavoriteStopsAsyncTask = null;
            }
        }

        @Override
        protected void onPostExecute(List<FavoriteStop> result) {
            // This only runs for a task that was not cancelled, so clearing the field here marks
            // that no load is running.
            loadFavoriteStopsAsyncTask = null;
            // Update data
            favoriteStops.clear();
            favoriteStops.addAll(result);
            favoriteStopsAdapter.notifyDataSetChanged();
            // And layout
            firstNormalLayout.setVisibility(View.VISIBLE);
            firstLoadingLayout.setVisibility(View.GONE);
            // An empty result shows the empty-favourites view in place of the list, while the
            // manual code entry stays usable.
            if (result.isEmpty()) {
                favoriteStopsListView.setVisibility(View.GONE);
                emptyFavoriteStopListLayout.setVisibility(View.VISIBLE);
            } else {
                favoriteStopsListView.setVisibility(View.VISIBLE);
                emptyFavoriteStopListLayout.setVisibility(View.GONE);
            }
        }
    }

    private class LoadLinesAsyncTask extends AsyncTask<Void, Void, List<Line>> {
        @Override
        protected List<Line> doInBackground(Void... params) {
            // stopId is read when the background work runs, so it uses the stop chosen when
            // goToSecondStep started this task.
            return EntityUtils.getLinesFromStop(new Stop(stopId));
        }

        @Override
        protected void onCancelled() {
            if (loadLinesAsyncTask == this) {
                loadLinesAsyncTask = null;
            }
        }

        @Override
        protected void onPostExecute(List<Line> result) {
            // Clearing the field lets onResume tell a finished load apart from one that onPause
            // cut short.
            loadLinesAsyncTask = null;
            // Update data
            lines.clear();
            lines.addAll(result);
            linesAdapter.notifyDataSetChanged();
            // And layout
            secondNormalLayout.setVisibility(View.VISIBLE);
            secondLoadingLayout.setVisibility(View.GONE);
            if (result.isEmpty()) {
                linesGridView.setVisibility(View.GONE);
                emptyLinesListLayout.setVisibility(View.VISIBLE);
            } else {
                linesGridView.setVisibility(View.VISIBLE);
                emptyLinesListLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * A new task replaces the field each time; onResume calls this on every resume.
     */
    private void loadFavoriteStops() {
        loadFavoriteStopsAsyncTask = new LoadFavoriteStopsAsyncTask();
        loadFavoriteStopsAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // Save our stopId (for configuration changes)
        savedInstanceState.putInt(STATE_STOP_ID, stopId);
    }

    @Override
    public void onResume() {
        super.onResume();
        AnalyticsHelper.trackEnterView(this, AnalyticsHelper.SCREEN_ONE_LINE_WIDGET_CONFIGURE);

        // Favourites reload on every resume, because onPause cancels any task still running. So do
        // the lines of the second step when their load was cancelled before it ended.
        loadFavoriteStops();
        // The lines are reloaded only in the second step while the loading view is still up and no
        // task is running. For example, a pause during the load cancels the task and onCancelled
        // nulls the field, so on resume the lines load again.
        if (stopId != -1 && secondLoadingLayout.getVisibility() == View.VISIBLE
                && (loadLinesAsyncTask == null || loadLinesAsyncTask.isCancelled())) {
            goToSecondStep();
        }
    }

    // Housekeeping: cancel AsyncTasks if they're running
    @Override
    public void onPause() {
        // cancel(true) also interrupts the worker thread, and then onCancelled runs instead of
        // onPostExecute, so the views are not touched.
        if (loadFavoriteStopsAsyncTask != null) {
            loadFavoriteStopsAsyncTask.cancel(true);
        }
        if (loadLinesAsyncTask != null) {
            loadLinesAsyncTask.cancel(true);
        }
        super.onPause();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar up arrow follows the same path as back, so from the second step it returns
        // to stop selection.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // If we're in the second step (line selection), go to the first step (stop selection) instead.
        if (stopId != -1) {
            // goToFirstStep sets stopId back to -1, so a second back press leaves the screen with
            // the RESULT_CANCELED set in onCreate.
            this.goToFirstStep();
        } else {
            super.onBackPressed();
        }
    }

    private void goToFirstStep() {
        firstStepLayout.setVisibility(View.VISIBLE);
        secondStepLayout.setVisibility(View.GONE);
        setTitle(R.string.widget_configure_title_1);
        // Resetting this is what makes onBackPressed, onResume and onSaveInstanceState treat the
        // screen as being on the first step.
        stopId = -1;
    }

    @Override
    public void onStopMainViewClicked(Stop stop, View view) {
        // The chosen stop's ID becomes stopId, and the lines task reads it when it runs.
        stopId = stop.getId();
        goToSecondStep();
    }

    @Override
    public void onLineMainViewClicked(Line line) {
        // The line ID is a String, while the stop ID is an int; both are stored for this widget in
        // submitData.
        submitData(line.getId());
    }

    private void goToSecondStep() {
        firstStepLayout.setVisibility(View.GONE);
        secondStepLayout.setVisibility(View.VISIBLE);
        setTitle(R.string.widget_configure_title_2);
        // Every entry to this step starts a fresh load, showing the loading view until it ends, and
        // cancels the previous one, so no lines of another stop are shown.
        if (loadLinesAsyncTask != null) {
            loadLinesAsyncTask.cancel(true);
        }
        secondNormalLayout.setVisibility(View.GONE);
        // The loading view stays until onPostExecute of the new task swaps it for the normal view.
        secondLoadingLayout.setVisibility(View.VISIBLE);
        loadLinesAsyncTask = new LoadLinesAsyncTask();
        loadLinesAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void submitData(String lineId) {
        // Save data for our widget (stop ID and line ID)
        OneLineWidget.saveStopIdPreference(OneLineWidgetConfigureActivity.this, mAppWidgetId, stopId);
        OneLineWidget.saveLineIdPreference(OneLineWidgetConfigureActivity.this, mAppWidgetId, lineId);

        // Now that we have data, run updateAppWidget to generate the widget UI stuff
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(OneLineWidgetConfigureActivity.this);
        OneLineWidget.updateAppWidget(OneLineWidgetConfigureActivity.this,
                appWidgetManager, mAppWidgetId, false);

        // Analytics hit
        AnalyticsHelper.trackEvent(AnalyticsHelper.ACTION_ADD_ONE_LINE_WIDGET, AnalyticsHelper.PARAM_ID, stopId);

        // Back to the widget (confirm creation)
        Intent resultValue = new Intent();
        // Returning RESULT_OK with the widget ID tells the host to keep the widget, replacing the
        // RESULT_CANCELED set in onCreate.
        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
        setResult(RESULT_OK, resultValue);
        finish();
    }

    /**
     * The key used in the instance-state bundle for stopId.
     */
    private static final String STATE_STOP_ID = "stopId";

    /**
     * -1 means no stop has been chosen; any other value is the chosen stop's ID and means the
     * screen is on line selection.
     */
    private int stopId = -1;

    private List<FavoriteStop> favoriteStops;
    private WidgetFavoriteStopsAdapter favoriteStopsAdapter;
    private LoadFavoriteStopsAsyncTask loadFavoriteStopsAsyncTask;
    private ListView favoriteStopsListView;
    private List<Line> lines;
    private WidgetLinesAdapter linesAdapter;
    private LoadLinesAsyncTask loadLinesAsyncTask;
    private GridView linesGridView;
    private View firstStepLayout;
    private View firstNormalLayout;
    private View firstLoadingLayout;
    private View emptyFavoriteStopListLayout;
    private View secondStepLayout;
    private View secondNormalLayout;
    private View secondLoadingLayout;
    private View emptyLinesListLayout;
}
