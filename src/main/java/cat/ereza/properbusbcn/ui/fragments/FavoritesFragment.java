/*
 * Shows the user's favorite stops in their saved order, with drag-to-reorder, delete with undo,
 * rename and colour actions, and opens a stop on click. A LoadFavoriteStopsAsyncTask reads the
 * favorites from the local database and joins each with its stop from the main database. Its
 * onPostExecute refills the shared list and sets layoutState to NORMAL or EMPTY, which
 * applyLayoutState maps onto the loading, empty and list views. The fragment expects to be hosted
 * inside another fragment, whose postponed enter transition it starts. onStart loads while LOADING
 * or after a sticky reload event, onStop cancels a pending load, and EventFavoritesChanged or an
 * undo reloads the list.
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
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cat.ereza.properbusbcn.R;
import cat.ereza.properbusbcn.database.DatabaseHelper;
import cat.ereza.properbusbcn.database.LocalDatabaseHelper;
import cat.ereza.properbusbcn.database.entities.FavoriteStop;
import cat.ereza.properbusbcn.database.entities.Stop;
import cat.ereza.properbusbcn.events.EventFavoritesChanged;
import cat.ereza.properbusbcn.events.EventStickyMustReloadFavorites;
import cat.ereza.properbusbcn.ui.activities.MainActivity;
import cat.ereza.properbusbcn.ui.adapters.FavoriteStopsAdapter;
import cat.ereza.properbusbcn.ui.components.draggablerecyclerview.OnStartDragListener;
import cat.ereza.properbusbcn.ui.components.draggablerecyclerview.SimpleItemTouchHelperCallback;
import cat.ereza.properbusbcn.utils.AnalyticsHelper;
import cat.ereza.properbusbcn.utils.LayoutState;
import cat.ereza.properbusbcn.utils.UIUtils;

import com.google.android.material.snackbar.Snackbar;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class FavoritesFragment extends Fragment implements
        FavoriteStopsAdapter.FavoriteStopsItemClickListener, OnStartDragListener {
    private LoadFavoriteStopsAsyncTask loadFavoriteStopsAsyncTask;

    private ItemTouchHelper itemTouchHelper;

    private View loadingView;
    private View emptyView;
    private RecyclerView listView;

    private LayoutState layoutState;

    private List<FavoriteStop> favoriteStops;
    private FavoriteStopsAdapter favoriteStopsAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        layoutState = LayoutState.LOADING;

        favoriteStops = new ArrayList<>();
        // The fragment serves both as the click listener and as the drag starter for the adapter.
        favoriteStopsAdapter = new FavoriteStopsAdapter(favoriteStops, this, this);
        ItemTouchHelper.Callback callback = new SimpleItemTouchHelperCallback(favoriteStopsAdapter);
        // The touch helper is built around the adapter once here and attached to each new
        // RecyclerView in onCreateView.
        itemTouchHelper = new ItemTouchHelper(callback);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View fragmentView = inflater.inflate(R.layout.fragment_favorites, container, false);

        loadingView = fragmentView.findViewById(R.id.loading_layout);
        emptyView = fragmentView.findViewById(R.id.empty_layout);

        listView = fragmentView.findViewById(R.id.favorites_list);

        // Setup listView
        listView.setHasFixedSize(true);  // Improve performance
        LinearLayoutManager layoutManager = new LinearLayoutManager(this.getContext());
        listView.setLayoutManager(layoutManager);

        listView.setAdapter(favoriteStopsAdapter);

        // Without this attachment, the startDrag call in onStartDrag would have no list to drag
        // in.
        itemTouchHelper.attachToRecyclerView(listView);

        UIUtils.applyHorizontalWindowInsetsToViewWithLeftRightPaddingAndNonAdBottom(listView,
                0, 0, 12);
        UIUtils.applyHorizontalWindowInsetsToViewWithLeftRightPaddingAndNonAdBottom(emptyView,
                0, 0, 0);
        UIUtils.applyHorizontalWindowInsetsToViewWithLeftRightPaddingAndNonAdBottom(loadingView,
                0, 0, 0);

        applyLayoutState();

        return fragmentView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Start the parent fragment's postponed enter transition once the parent view is about
        // to be drawn (whether populated or not)
        super.onViewCreated(view, savedInstanceState);
        final ViewGroup parentView = (ViewGroup) view.getParent();
        parentView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                parentView.getViewTreeObserver().removeOnPreDrawListener(this);
                // Relies on a parent fragment that postponed its enter transition. The listener
                // removes itself, so this runs only for the first draw.
                getParentFragment().startPostponedEnterTransition();
                return true;
            }
        });
    }

    /**
     * Exactly one of the three views is visible for each handled state.
     */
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

        // Guards against a second registration while EventBus already holds this subscriber.
        if (!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this);

        EventStickyMustReloadFavorites eventStickyMustReloadFavorites = EventBus.getDefault()
                .removeStickyEvent(EventStickyMustReloadFavorites.class);

        // The sticky event is removed whether or not it was present, so a reload request is
        // honoured once. Either that request or an unfinished earlier load puts the screen back to
        // LOADING and starts a new task.
        if ((layoutState == LayoutState.LOADING) || (eventStickyMustReloadFavorites != null)) {
            layoutState = LayoutState.LOADING;
            applyLayoutState();
            loadFavoriteStops();
        }
    }

    @Override
    public void onStop() {
        // Cancelling on stop keeps a stale result from arriving while the fragment is stopped. A
        // cancelled load leaves the state LOADING, so the next onStart loads again.
        if (loadFavoriteStopsAsyncTask != null) {
            loadFavoriteStopsAsyncTask.cancel(true);
            layoutState = LayoutState.LOADING;
        }

        // EventFavoritesChanged is not delivered between this point and the next onStart.
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        loadingView = null;
        emptyView = null;
        // The views are nulled so the old hierarchy can be released; onPostExecute checks
        // getView() first.
        listView = null;
    }

    private void loadFavoriteStops() {
        LoadFavoriteStopsAsyncTask task = new LoadFavoriteStopsAsyncTask();
        // The field always points at the latest task started, which is the one onStop cancels.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        loadFavoriteStopsAsyncTask = task;
    }

    public MainActivity getMainActivity() {
        // The cast requires the host activity to be MainActivity.
        return (MainActivity) requireActivity();
    }

    // Implementation of the OnStartDragListener
    @Override
    public void onStartDrag(RecyclerView.ViewHolder viewHolder) {
        // Hands the row to the ItemTouchHelper attached in onCreateView, which then drives the
        // drag.
        itemTouchHelper.startDrag(viewHolder);
    }

    // Implementations of the FavoriteStopsAdapter.FavoriteStopsItemClickListener
    @Override
    public void onStopMainViewClicked(Stop stop, View stopImage) {
        getMainActivity().openStop(stop, AnalyticsHelper.VALUE_SOURCE_STOP_FAVORITES, stopImage);
    }

    @Override
    public void onStopDeleteClicked(Stop stop, FavoriteStop favoriteStop) {
        // Logged before the deletion, so the event is recorded even if the database call then
        // throws.
        AnalyticsHelper.trackEvent(
                AnalyticsHelper.ACTION_REMOVE_FROM_FAVORITES,
                AnalyticsHelper.PARAM_SOURCE, "favorites",
                AnalyticsHelper.PARAM_ID, favoriteStop.getId());

        try {
            // The row is deleted at once; the snackbar's undo re-creates it rather than delaying
            // the delete.
            LocalDatabaseHelper.getHelper().getFavoriteStopDao().delete(favoriteStop);
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }

        favoriteStops.remove(favoriteStop);
        // The whole list is redrawn, not just the removed row.
        favoriteStopsAdapter.notifyDataSetChanged();

        // Removing the last favorite switches straight to the empty view without a reload.
        if (favoriteStops.isEmpty()) {
            layoutState = LayoutState.EMPTY;
            applyLayoutState();
        }

        String favoriteStopName;
        // The display name prefers the custom name, then the stop's own name, then a numbered
        // fallback built from the favorite's id. For example, a favorite with id 123 and no names
        // gets bus_stop_no formatted with 123.
        if (favoriteStop.getCustomName() != null) {
            favoriteStopName = favoriteStop.getCustomName();
        } else if (stop.getName() != null) {
            favoriteStopName = stop.getName();
        } else {
            favoriteStopName = getString(R.string.bus_stop_no, favoriteStop.getId());
        }

        Snackbar snackbar = Snackbar.make(getView().findViewById(R.id.snackbar_container),
                getString(R.string.removed_from_favorites, favoriteStopName),
                Snackbar.LENGTH_LONG);
        snackbar.setAction(R.string.snackbar_undo, v -> {
            try {
                // createIfNotExists inserts the favorite again unless a row with its id already
                // exists. The full reload that follows restores its place from the saved ordering
                // column.
                LocalDatabaseHelper.getHelper().getFavoriteStopDao().createIfNotExists(favoriteStop);
            } catch (SQLException e) {
                throw new RuntimeException(e);
            }
            loadFavoriteStops();
        });
        snackbar.setActionTextColor(
                ContextCompat.getColor(getActivity(), R.color.color_primary_light));
        UIUtils.applyWindowInsetsForSnackbar(snackbar);
        snackbar.show();
    }

    @Override
    public void onStopRenameClicked(Stop stop, FavoriteStop favoriteStop) {
        // The dialog is shown only while a fragment manager is available.
        if (getFragmentManager() != null) {
            DialogFragment dialogFragment = RenameFavoriteStopDialogFragment.newInstance(stop, favoriteStop);
            dialogFragment.show(getFragmentManager(), null);
        }
    }

    @Override
    public void onStopSetColorClicked(FavoriteStop favoriteStop) {
        if (getFragmentManager() != null) {
            DialogFragment dialogFragment = ChangeFavoriteStopColorDialogFragment.newInstance(favoriteStop);
            dialogFragment.show(getFragmentManager(), null);
        }
    }

    /**
     * Delivered on the main thread, so the load task is started there.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(EventFavoritesChanged event) {
        loadFavoriteStops();
    }

    @SuppressLint("StaticFieldLeak")
    private class LoadFavoriteStopsAsyncTask extends AsyncTask<Void, Void, List<FavoriteStop>> {
        @Override
        protected List<FavoriteStop> doInBackground(Void... params) {
            List<FavoriteStop> result = null;
            try {
                // Load the favorite stops sorted by ordering column
                result = LocalDatabaseHelper.getHelper().getFavoriteStopDao().queryBuilder()
                        .orderBy(FavoriteStop.FIELD_ORDERING, true).query();

                // Load the original stops to know their name and location
                for (FavoriteStop favoriteStop : result) {
                    // The favorite's id doubles as the stop id in the main database, so each
                    // favorite gets its stop with one lookup, one query per favorite.
                    Stop transientOriginalStop = DatabaseHelper.getHelper().getStopDao()
                            .queryForId(favoriteStop.getId());
                    favoriteStop.setTransientOriginalStop(transientOriginalStop);
                }
            } catch (SQLException e) {
                // Database errors are rethrown unchecked rather than shown as an empty list.
                throw new RuntimeException(e);
            }

            return result;
        }

        @Override
        protected void onCancelled() {
            // A newer task may have taken its place after a quick stop and start
            if (loadFavoriteStopsAsyncTask == this)
                loadFavoriteStopsAsyncTask = null;
        }

        @Override
        protected void onPostExecute(List<FavoriteStop> result) {
            // Cleared before the view check, so a finished task is never cancelled later in
            // onStop.
            loadFavoriteStopsAsyncTask = null;

            // With no view the state stays as it was, LOADING on a first load, so the next onStart
            // tries again.
            if (getView() == null) return;  // Return if the view has been destroyed

            FavoritesFragment.this.favoriteStops.clear();
            FavoritesFragment.this.favoriteStops.addAll(result);
            favoriteStopsAdapter.notifyDataSetChanged();

            // An empty result shows the empty view; any favorites at all show the list.
            if (result.isEmpty()) {
                layoutState = LayoutState.EMPTY;
                applyLayoutState();
            } else {
                layoutState = LayoutState.NORMAL;
                applyLayoutState();
            }
        }
    }
}
