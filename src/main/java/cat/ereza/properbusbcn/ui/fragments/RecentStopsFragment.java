/*
 * Keeps the history list in step with the local database. onStart decides whether to reload; a
 * background task then queries the rows newest first and attaches each row's stop from the stops
 * database. onPostExecute copies the rows into the one list the adapter was built on, then
 * switches the visible state. The fields layoutState, recentStops and loadRecentStopsAsyncTask are
 * shared by the lifecycle methods, the task and the click callbacks. Deleting a row edits the
 * database and the list in place, while undo and favorites go through the database plus a reload
 * or events. Views exist only between onCreateView and onDestroyView, so the task checks getView
 * before touching them.
 */
package cat.ereza.properbusbcn.ui.fragments;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cat.ereza.properbusbcn.R;
import cat.ereza.properbusbcn.database.DatabaseHelper;
import cat.ereza.properbusbcn.database.LocalDatabaseHelper;
import cat.ereza.properbusbcn.database.entities.FavoriteStop;
import cat.ereza.properbusbcn.database.entities.RecentStop;
import cat.ereza.properbusbcn.database.entities.Stop;
import cat.ereza.properbusbcn.events.EventFavoritesChanged;
import cat.ereza.properbusbcn.events.EventStickyMustReloadFavorites;
import cat.ereza.properbusbcn.events.EventStickyMustReloadRecents;
import cat.ereza.properbusbcn.ui.activities.MainActivity;
import cat.ereza.properbusbcn.ui.adapters.RecentStopsAdapter;
import cat.ereza.properbusbcn.utils.AnalyticsHelper;
import cat.ereza.properbusbcn.utils.EntityUtils;
import cat.ereza.properbusbcn.utils.LayoutState;
import cat.ereza.properbusbcn.utils.UIUtils;

import com.google.android.material.snackbar.Snackbar;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

/**
 * History tab: the recently checked stops, newest first. A stop can be opened, removed from the
 * history (with undo) or added to the favorites. Shows LOADING, EMPTY or NORMAL states.
 */
public class RecentStopsFragment extends Fragment implements
        RecentStopsAdapter.RecentStopsItemClickListener {
    /**
     * The load in flight, or null. onStop cancels it, and onCancelled or onPostExecute clears it,
     * so a non-null value means a result may still arrive.
     */
    private LoadRecentStopsAsyncTask loadRecentStopsAsyncTask;

    private View loadingView;
    private View emptyView;
    private RecyclerView listView;

    /**
     * Set in onCreate and kept while the view is destroyed and rebuilt, so a recreated view shows
     * the last known state instead of starting over.
     */
    private LayoutState layoutState;

    /**
     * The adapter holds this very list, so it is only cleared, refilled or edited in place, never
     * replaced, and each change is followed by notifyDataSetChanged.
     */
    private List<RecentStop> recentStops;
    private RecentStopsAdapter recentStopsAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Starting in LOADING makes the first onStart run a load.
        layoutState = LayoutState.LOADING;

        recentStops = new ArrayList<>();
        // Created once per fragment, not per view, so the same adapter and list are attached again
        // each time onCreateView runs.
        recentStopsAdapter = new RecentStopsAdapter(recentStops, this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View fragmentView = inflater.inflate(R.layout.fragment_recent_stops, container, false);

        loadingView = fragmentView.findViewById(R.id.loading_layout);
        emptyView = fragmentView.findViewById(R.id.empty_layout);

        listView = fragmentView.findViewById(R.id.recent_stops_list);

        // Setup listView
        listView.setHasFixedSize(true);  // Improve performance
        LinearLayoutManager layoutManager = new LinearLayoutManager(this.getContext());
        listView.setLayoutManager(layoutManager);

        listView.setAdapter(recentStopsAdapter);

        UIUtils.applyHorizontalWindowInsetsToViewWithLeftRightPaddingAndNonAdBottom(listView,
                0, 0, 12);
        UIUtils.applyHorizontalWindowInsetsToViewWithLeftRightPaddingAndNonAdBottom(emptyView,
                0, 0, 0);
        UIUtils.applyHorizontalWindowInsetsToViewWithLeftRightPaddingAndNonAdBottom(loadingView,
                0, 0, 0);

        // The views are new at this point, so they get the state kept from before, e.g. NORMAL
        // when coming back without a reload.
        applyLayoutState();

        return fragmentView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Start the parent fragment's postponed enter transition once the parent view is about
        // to be drawn (whether populated or not), as FavoritesFragment does
        super.onViewCreated(view, savedInstanceState);
        final ViewGroup parentView = (ViewGroup) view.getParent();
        parentView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                // Removed first so the transition starts on the first draw only; returning true
                // lets that draw go ahead.
                parentView.getViewTreeObserver().removeOnPreDrawListener(this);
                getParentFragment().startPostponedEnterTransition();
                return true;
            }
        });
    }

    private void applyLayoutState() {
        switch (layoutState) {
            case LOADING:
                loadingView.setVisibility(View.VISIBLE);
                emptyView.setVisibility(View.GONE);
                listView.setVisibility(View.GONE);
                break;
            case EMPTY:
                loadingView.setVisibility(View.GONE);
                emptyView.setVisibility(View.VISIBLE);
                listView.setVisibility(View.GONE);
                break;
            case NORMAL:
                loadingView.setVisibility(View.GONE);
                emptyView.setVisibility(View.GONE);
                listView.setVisibility(View.VISIBLE);
                break;
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Posted when a stop is opened from elsewhere; removed as it is read, so it reloads once
        EventStickyMustReloadRecents eventStickyMustReloadRecents = EventBus.getDefault()
                .removeStickyEvent(EventStickyMustReloadRecents.class);

        // Loads when no load has finished yet (first start, or one cancelled in onStop) or when
        // the sticky event was waiting. Otherwise the list shown before the stop is kept as is.
        if ((layoutState == LayoutState.LOADING) || (eventStickyMustReloadRecents != null)) {
            // Reset so the loading view replaces a stale list during the reload.
            layoutState = LayoutState.LOADING;
            applyLayoutState();
            loadRecentStops();
        }
    }

    @Override
    public void onStop() {
        // As in FavoritesFragment, a cancelled load leaves the state LOADING, so the next onStart
        // loads again.
        if (loadRecentStopsAsyncTask != null) {
            loadRecentStopsAsyncTask.cancel(true);
            // Only a task still running resets the state; after a finished load, NORMAL or EMPTY
            // is kept and the next onStart shows the old list unless asked to reload.
            layoutState = LayoutState.LOADING;
        }

        super.onStop();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Dropped so the fragment holds no views while it lives without one. applyLayoutState must
        // not run until onCreateView sets them again, which is why onPostExecute checks getView.
        loadingView = null;
        emptyView = null;
        listView = null;
    }

    private void loadRecentStops() {
        LoadRecentStopsAsyncTask task = new LoadRecentStopsAsyncTask();
        // THREAD_POOL_EXECUTOR lets this load run alongside other AsyncTasks instead of queuing on
        // the default serial executor.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        loadRecentStopsAsyncTask = task;
    }

    public MainActivity getMainActivity() {
        // requireActivity throws IllegalStateException when the fragment is not attached; the cast
        // needs the host to be MainActivity.
        return (MainActivity) requireActivity();
    }

    private String getStopName(Stop stop) {
        // A stop without a name is shown by its id, e.g. an unnamed stop 1234 gets
        // R.string.bus_stop_no formatted with 1234.
        return stop.getName() != null ? stop.getName() :
                getString(R.string.bus_stop_no, stop.getId());
    }

    // Implementations of the RecentStopsAdapter.RecentStopsItemClickListener
    @Override
    public void onStopMainViewClicked(Stop stop, View itemView) {
        // The tapped row view is handed on with the history source value.
        getMainActivity().openStop(stop, AnalyticsHelper.VALUE_SOURCE_STOP_HISTORY, itemView);
    }

    @Override
    public void onStopAddToFavoritesClicked(Stop stop) {
        AnalyticsHelper.trackEvent(AnalyticsHelper.ACTION_ADD_TO_FAVORITES, AnalyticsHelper.PARAM_SOURCE, AnalyticsHelper.VALUE_SOURCE_FAVORTES_HISTORY, AnalyticsHelper.PARAM_ID, stop.getId());
        // Added last, as from the stop screen
        FavoriteStop favoriteStop = new FavoriteStop(stop.getId(), stop.getName(),
                null, EntityUtils.getMaxOrderingInFavoriteStops() + 1);
        try {
            // The new favorite's ordering is the current maximum plus one, e.g. favorites ordered
            // 0 to 4 give 5. createIfNotExists leaves a stop already in favorites untouched, and
            // the snackbar still shows.
            LocalDatabaseHelper.getHelper().getFavoriteStopDao().createIfNotExists(favoriteStop);
        } catch (SQLException e) {
            // Database failures are rethrown unchecked, so they end the app rather than being
            // reported on screen.
            throw new RuntimeException(e);
        }
        // The favorites tab next to this one is already started, so it is told at once; the
        // sticky event covers a favorites list that is not started now.
        EventBus.getDefault().postSticky(new EventStickyMustReloadFavorites());
        EventBus.getDefault().post(new EventFavoritesChanged());

        Snackbar snackbar = Snackbar.make(getView().findViewById(R.id.snackbar_container),
                getString(R.string.added_to_favorites, getStopName(stop)), Snackbar.LENGTH_LONG);
        UIUtils.applyWindowInsetsForSnackbar(snackbar);
        snackbar.show();
    }

    @Override
    public void onStopDeleteClicked(Stop stop, RecentStop recentStop) {
        AnalyticsHelper.trackEvent(
                AnalyticsHelper.ACTION_REMOVE_FROM_HISTORY,
                AnalyticsHelper.PARAM_SOURCE, "history",
                AnalyticsHelper.PARAM_ID, recentStop.getId());

        try {
            // The row is deleted first; the same object is kept so undo can write it back.
            LocalDatabaseHelper.getHelper().getRecentStopDao().delete(recentStop);
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }

        // Removes the entry from the list the adapter shows, then redraws all rows.
        recentStops.remove(recentStop);
        recentStopsAdapter.notifyDataSetChanged();

        // Deleting the last entry switches to EMPTY; otherwise the state stays NORMAL.
        if (recentStops.isEmpty()) {
            layoutState = LayoutState.EMPTY;
            applyLayoutState();
        }

        Snackbar snackbar = Snackbar.make(getView().findViewById(R.id.snackbar_container),
                getString(R.string.removed_from_history, getStopName(stop)),
                Snackbar.LENGTH_LONG);
        // Undo writes the same row back and reloads the whole list, which also turns EMPTY back
        // into NORMAL.
        snackbar.setAction(R.string.snackbar_undo, v -> {
            try {
                // The row keeps its last checked date, so the reload puts it back in its place
                LocalDatabaseHelper.getHelper().getRecentStopDao().createIfNotExists(recentStop);
            } catch (SQLException e) {
                throw new RuntimeException(e);
            }
            loadRecentStops();
        });
        snackbar.setActionTextColor(
                ContextCompat.getColor(requireActivity(), R.color.color_primary_light));
        UIUtils.applyWindowInsetsForSnackbar(snackbar);
        snackbar.show();
    }

    /**
     * An inner, non-static task: it reads and writes the fragment's fields directly, which the
     * lint suppression allows.
     */
    @SuppressLint("StaticFieldLeak")
    private class LoadRecentStopsAsyncTask extends AsyncTask<Void, Void, List<RecentStop>> {
        @Override
        protected List<RecentStop> doInBackground(Void... params) {
            List<RecentStop> result;
            try {
                // Load the recent stops, the most recently checked first
                result = LocalDatabaseHelper.getHelper().getRecentStopDao().queryBuilder()
                        .orderBy(RecentStop.FIELD_LAST_CHECKED, false).query();

                // Load the original stops to know their name and type; null if no such stop
                for (RecentStop recentStop : result) {
                    // One lookup per row, e.g. 20 recent stops mean 20 queries, all on this
                    // background thread.
                    Stop transientOriginalStop = DatabaseHelper.getHelper().getStopDao()
                            .queryForId(recentStop.getId());
                    recentStop.setTransientOriginalStop(transientOriginalStop);
                }
            } catch (SQLException e) {
                // Rethrown on the background thread, so a failed query ends the app instead of
                // reaching onPostExecute.
                throw new RuntimeException(e);
            }

            return result;
        }

        @Override
        protected void onCancelled() {
            // A newer task may have taken its place after a quick stop and start
            if (loadRecentStopsAsyncTask == this)
                loadRecentStopsAsyncTask = null;
        }

        @Override
        protected void onPostExecute(List<RecentStop> result) {
            // Cleared before the view check, so a result that arrives after the view is gone still
            // leaves no task for onStop to cancel.
            loadRecentStopsAsyncTask = null;

            if (getView() == null) return;  // Return if the view has been destroyed

            RecentStopsFragment.this.recentStops.clear();
            RecentStopsFragment.this.recentStops.addAll(result);
            recentStopsAdapter.notifyDataSetChanged();

            // No rows gives EMPTY and any row gives NORMAL, so an empty database shows the empty
            // layout rather than an empty list.
            if (result.isEmpty()) {
                layoutState = LayoutState.EMPTY;
            } else {
                layoutState = LayoutState.NORMAL;
            }
            applyLayoutState();
        }
    }
}
