/*
 * Shows one transit stop's header (name, number, type icon) and a list of upcoming arrivals
 * fetched from a server, reloading them automatically and on pull-to-refresh. onCreate restores or
 * loads the stop and any cached result. onStart fills the header, may record the stop as recent,
 * reveals the arrivals card, and either starts the first load or redraws the saved result; it then
 * starts a once-per-second ticker. Each load runs LoadNextArrivalsAsyncTask off the main thread
 * and passes the parsed response to updateDataFromResult, which toggles the warning, loading,
 * empty and list views and replaces nextArrivalsResult, the field the adapter reads. The options
 * menu adds or removes the stop from favorites and posts sticky events so other screens reload.
 */
package cat.ereza.properbusbcn.ui.fragments;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.transition.Transition;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import cat.ereza.properbusbcn.R;
import cat.ereza.properbusbcn.backend.ServerAccess;
import cat.ereza.properbusbcn.beans.NextArrival;
import cat.ereza.properbusbcn.beans.ParsedTimesResponse;
import cat.ereza.properbusbcn.database.DatabaseHelper;
import cat.ereza.properbusbcn.database.LocalDatabaseHelper;
import cat.ereza.properbusbcn.database.entities.FavoriteStop;
import cat.ereza.properbusbcn.database.entities.RecentStop;
import cat.ereza.properbusbcn.database.entities.Stop;
import cat.ereza.properbusbcn.events.EventStickyMustReloadFavorites;
import cat.ereza.properbusbcn.events.EventStickyMustReloadRecents;
import cat.ereza.properbusbcn.ui.activities.MainActivity;
import cat.ereza.properbusbcn.utils.AnalyticsHelper;
import cat.ereza.properbusbcn.utils.DataUtils;
import cat.ereza.properbusbcn.utils.EntityUtils;
import cat.ereza.properbusbcn.utils.SharedPreferencesUtils;
import cat.ereza.properbusbcn.utils.UIUtils;

import com.google.android.material.snackbar.Snackbar;

import java.sql.SQLException;
import java.util.Date;

import org.greenrobot.eventbus.EventBus;

/**
 * Fragment that shows the next arrivals at a stop.
 */
public class StopFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {
	/**
	 * The ticker starts an automatic reload once at least this long (60 000 ms) has passed since
	 * the last attempt, whether or not that attempt succeeded.
	 */
	public static final int REFRESH_TIME_MILLIS = 60 * 1000;
	public static final String PARAM_STOP = "stop";
	/**
	 * Same string as PARAM_STOP, but it is read from the saved-state bundle rather than the
	 * arguments bundle, so the two keys do not collide.
	 */
	public static final String STATE_STOP = "stop";
	public static final String STATE_NEXT_ARRIVALS_RESULT = "nextArrivalsResult";
	public static final String STATE_LAST_UPDATE = "lastUpdate";
	public static final String STATE_LAST_TRIED_TO_UPDATE = "lastTriedToUpdate";
	public static final String STATE_HAS_SHOWN_NEXT_ARRIVALS = "hasShownNextArrivals";
	public static final String STATE_SCROLLVIEW_POSITION = "scrollViewPosition";
	/**
	 * Time of the last successful load; null before any success and after an error result has been
	 * drawn.
	 */
	private Date lastUpdate;
	/**
	 * Set on every launchUpdate call, so the auto-refresh interval is measured from the last
	 * attempt, not the last success.
	 */
	private Date lastTriedToUpdate;
	private Stop stop;
	private TextView stopIdTextView;
	private TextView stopNameTextView;
	private ImageView stopTypeImageView;
	private ListView nextArrivalsListView;
	private View nextArrivalsCard;
	private ScrollView scrollView;
	private NextArrivalsAdapter nextArrivalsAdapter;
	/**
	 * Latest response drawn, success or error. The adapter, both click listeners and the saved
	 * state all read it; it is null only until the first response arrives.
	 */
	private ParsedTimesResponse nextArrivalsResult;
	private View warningLayout, loadingLayout, emptyLayout;
	private TextView warningTextView, lastUpdatedTextView;
	private Button warningTextButton;
	private SwipeRefreshLayout mPullToRefreshLayout;
	/**
	 * Task currently in flight, cleared when it finishes or is cancelled.
	 */
	private LoadNextArrivalsAsyncTask loadNextArrivalsAsyncTask;
	/**
	 * Once the card has been revealed, later starts show it at once instead of waiting for a
	 * transition.
	 */
	private boolean hasShownNextArrivals;
	/**
	 * Scroll offsets as {x, y}, applied in onStart; only onCreate sets this field, so offsets
	 * captured by onSaveInstanceState take effect after recreation.
	 */
	private int[] scrollViewPosition;

	private Handler lastUpdateHandler = new Handler();
	/**
	 * Runs while the fragment is started, rescheduling itself every 1000 ms; onStop removes it.
	 */
	private Runnable lastUpdateRunner = new Runnable() {

		@Override
		public void run() {
			// lastUpdate is only non-null after a success, so after a drawn error the ticker
			// blanks the label and makes no automatic retries until a manual refresh succeeds.
			if (lastUpdate != null && lastTriedToUpdate != null) {
				// We only care if at some point there has been a successful update,
				// either in this session or a previous one.
				lastUpdatedTextView.setText(UIUtils.getLastUpdateText(lastUpdate,
					getActivity()));
				// Example: last attempt at 10:00:00; the tick at 10:01:00 or later starts an
				// automatic, non-initial update, unless the spinner is already showing.
				if (new Date().getTime() >= lastTriedToUpdate.getTime() + REFRESH_TIME_MILLIS &&
					!mPullToRefreshLayout.isRefreshing()) {
					// We try an update if we haven't tried to update for
					// REFRESH_TIME_MILLIS and no refresh is running.
					launchUpdate(false, false);
				}
			} else {
				lastUpdatedTextView.setText("");
			}
			// Removing before posting keeps exactly one pending tick, even when onStart has also
			// posted the runner.
			lastUpdateHandler.removeCallbacks(lastUpdateRunner);
			lastUpdateHandler.postDelayed(lastUpdateRunner, 1000);
		}

	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Enables the favorite/unfavorite menu built in onCreateOptionsMenu.
		setHasOptionsMenu(true);

		// The adapter is built here, not in onCreateView, so it outlives view recreation; it has
		// no data of its own and reads nextArrivalsResult.
		nextArrivalsAdapter = new NextArrivalsAdapter();

		if (savedInstanceState != null) {
			// Restore fragment status
			stop = (Stop) savedInstanceState.getSerializable(STATE_STOP);
			// A restored result lets onStart redraw it without going to the network.
			nextArrivalsResult = (ParsedTimesResponse) savedInstanceState.getSerializable(STATE_NEXT_ARRIVALS_RESULT);
			lastUpdate = (Date) savedInstanceState.getSerializable(STATE_LAST_UPDATE);
			lastTriedToUpdate = (Date) savedInstanceState.getSerializable(STATE_LAST_TRIED_TO_UPDATE);
			hasShownNextArrivals = savedInstanceState.getBoolean(STATE_HAS_SHOWN_NEXT_ARRIVALS);
			scrollViewPosition = savedInstanceState.getIntArray(STATE_SCROLLVIEW_POSITION);
		} else {
			// New fragment
			stop = (Stop) getArguments().getSerializable(PARAM_STOP);

			// If the stop has no name, try to load the full stop from the database
			if (stop.getName() == null) {
				try {
					// Looks the stop up by id. A null result keeps the argument stop, and
					// updateStopData then shows the numbered fallback name. SQLException is
					// rethrown unchecked and ends the app.
					Stop stopFromDb = DatabaseHelper.getHelper().getStopDao().queryForId(stop.getId());
					if (stopFromDb != null) { stop = stopFromDb; }
				} catch (SQLException e) {
					throw new RuntimeException(e);
				}
			}

			// Initialize other data and defaults
			nextArrivalsResult = null;
			lastUpdate = null;
			lastTriedToUpdate = null;
			hasShownNextArrivals = false;
			// A new screen starts scrolled to the top-left corner.
			scrollViewPosition = new int[] { 0, 0 };
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.fragment_stop, container, false);

		scrollView = root.findViewById(R.id.scroll_view);
		nextArrivalsCard = root.findViewById(R.id.next_arrivals_card_view);
		nextArrivalsListView = root.findViewById(R.id.stop_lines_and_times);
		stopIdTextView = root.findViewById(R.id.stop_id);
		stopNameTextView = root.findViewById(R.id.stop_name);
		stopTypeImageView = root.findViewById(R.id.stop_type);
		warningLayout = root.findViewById(R.id.warning_layout);
		loadingLayout = root.findViewById(R.id.loading_layout);
		emptyLayout = root.findViewById(R.id.empty_layout);
		warningTextView = root.findViewById(R.id.stop_warning_text);
		warningTextButton = root.findViewById(R.id.stop_warning_button);
		lastUpdatedTextView = root.findViewById(R.id.stop_last_updated);

		nextArrivalsListView.setAdapter(nextArrivalsAdapter);
		// Keeps the list itself from taking focus.
		nextArrivalsListView.setFocusable(false);

		// Apply the window insets to the main view
		UIUtils.applyHorizontalWindowInsetsToViewWithLeftRightPaddingAndNonAdBottom(
				root.findViewById(R.id.main_view), 0, 0, 0);

		nextArrivalsListView.setOnItemClickListener((parent, view, position, id) -> {
			// The row position indexes the same list that the adapter draws from.
			NextArrival arrival = nextArrivalsResult.getNextArrivals().get(position);
			((MainActivity) requireActivity()).openLine(arrival.getLine(), stop);
			// Make sure the transition back happens immediately
			disableReturnTransitions();
			// Mark that recents have to be updated
			EventBus.getDefault().postSticky(new EventStickyMustReloadRecents());
		});

		// Warning button: open the external URL or show the server problem dialog
		warningTextButton.setOnClickListener(v -> {
			// The button is only visible after a result has been drawn, so nextArrivalsResult is
			// set here. For a disabled-by-company error, the error description is opened as a URL;
			// any other case, including OK results with a partial-source warning and a null error,
			// goes to the dialog.
			if (nextArrivalsResult.getError() != null &&
				nextArrivalsResult.getError().getCode().equals(ServerAccess.ERROR_CODE_FEATURE_DISABLED_BY_COMPANY)) {
				// Instead of dialog fragment, open external URL
				UIUtils.openExternalUrl(v.getContext(), nextArrivalsResult.getError().getDescription());
			} else if (getFragmentManager() != null) {
				// The dialog receives the error, which can be null for the data-source warnings,
				// together with the response's data sources.
				ServerProblemDialogFragment.newInstance(
					nextArrivalsResult.getError(), nextArrivalsResult.getDataSources()).
					show(getFragmentManager(), null);
			}
		});

		// Pull-to-refresh
		mPullToRefreshLayout = root.findViewById(R.id.ptr_layout);
		// Pull-to-refresh calls onRefresh, which starts a manual update.
		mPullToRefreshLayout.setOnRefreshListener(this);
		mPullToRefreshLayout.setColorSchemeResources(R.color.color_primary);

		return root;
	}

	@Override
	public void onStart() {
		super.onStart();

		// Logs the screen view on every start, including returns from other screens.
		AnalyticsHelper.trackEnterView(requireActivity(), AnalyticsHelper.SCREEN_STOP);

		requireActivity().setTitle(R.string.stop_title);
		// Fills the header and, when history is enabled, re-stamps the recent-stop entry on each
		// start.
		updateStopData();

		// Short-circuit order matters: the listener is only added while the card has not yet been
		// shown. If there is no return transition, the card is shown at once; otherwise it fades
		// in when the transition ends.
		if (hasShownNextArrivals || !addTransitionListener()) {
			showNextArrivals(true);
		}

		if (nextArrivalsResult == null) {
			// No results yet: launch an initial update and show the loading layout
			launchUpdate(true, true);
		} else {
			// Redraws without changing the timestamp. Because updateTimestamp is false, a saved
			// error result still takes the full error path and clears lastUpdate.
			updateDataFromResult(nextArrivalsResult, false, false);
		}

		// Starts the ticker right away; it keeps rescheduling itself until onStop.
		lastUpdateHandler.post(lastUpdateRunner);

		// Need to post() this so that scrolling happens after the layout is finished
		scrollView.post(() -> {
			// The view may be destroyed before this posted runnable runs, and onDestroyView nulls
			// the field.
			if (scrollView != null) {
				scrollView.scrollTo(scrollViewPosition[0], scrollViewPosition[1]);
			}
		});
	}

	private void disableReturnTransitions() {
		// Clearing the shared-element return transition makes going back skip that animation.
		setSharedElementReturnTransition(null);
	}

	/**
	 * updateTimestamp is true only for fresh network responses; isManual is true for user or
	 * initial requests. It is the single place that switches between the warning, loading, empty
	 * and list views.
	 */
	protected void updateDataFromResult(ParsedTimesResponse result, boolean updateTimestamp, boolean isManual) {
		// An OK status can still carry data-source warnings; any other status is handled as an
		// error in the else branch.
		if (result.getStatus().equals(ServerAccess.STATUS_OK)) {
			if (updateTimestamp) {
				lastUpdate = new Date();
			}

			// Warnings appear only when arrivals exist; an empty OK list just shows the empty
			// layout. The "all unavailable" check comes first because it also satisfies the "any
			// unavailable" test.
			if (!result.getNextArrivals().isEmpty()
				&& DataUtils.areAllDataSourcesUnavailable(result.getDataSources())) {
				// No data source is available
				warningLayout.setVisibility(View.VISIBLE);
				warningTextView.setText(R.string.stop_warning_no_datasource_available);
				warningTextButton.setVisibility(View.VISIBLE);
			} else if (!result.getNextArrivals().isEmpty()
					&& DataUtils.isAnyDataSourceUnavailable(result.getDataSources())) {
				// Only some data sources were unavailable for this query
				warningLayout.setVisibility(View.VISIBLE);
				warningTextView.setText(R.string.stop_warning_obsolete_datasource);
				warningTextButton.setVisibility(View.VISIBLE);
			} else {
				warningLayout.setVisibility(View.GONE);
			}

			lastUpdatedTextView.setVisibility(View.VISIBLE);
			lastUpdatedTextView.setText(UIUtils.getLastUpdateText(lastUpdate, getActivity()));

			loadingLayout.setVisibility(View.GONE);

			// The field is assigned before notifyDataSetChanged so the adapter redraws from the
			// new data.
			nextArrivalsResult = result;
			nextArrivalsAdapter.notifyDataSetChanged();
			if (nextArrivalsResult.getNextArrivals().isEmpty()) {
				emptyLayout.setVisibility(View.VISIBLE);
				nextArrivalsListView.setVisibility(View.GONE);
			} else {
				emptyLayout.setVisibility(View.GONE);
				nextArrivalsListView.setVisibility(View.VISIBLE);
			}
		} else {
			// A failed automatic (ticker) load returns early, leaving the old list, timestamp and
			// views untouched; onPostExecute still stops the spinner. Initial loads count as
			// manual, so their errors are shown.
			if (!isManual && updateTimestamp) {
				// If this result occurs with an automatic request, keep showing the old results
				return;
			}

			// Clearing this blanks the "last updated" label on the next tick and stops automatic
			// refreshes.
			lastUpdate = null;

			lastUpdatedTextView.setVisibility(View.GONE);

			warningLayout.setVisibility(View.VISIBLE);

			// A non-OK status is expected to carry an error. Every branch shows the button, which
			// opens either the dialog or the URL.
			switch (result.getError().getCode()) {
				case ServerAccess.ERROR_NO_CONNECTION:
					warningTextView.setText(R.string.stop_warning_no_connection);
					warningTextButton.setVisibility(View.VISIBLE);
					break;
				case ServerAccess.ERROR_CODE_NO_DATASOURCE_AVAILABLE:
					warningTextView.setText(R.string.stop_warning_no_datasource_available);
					warningTextButton.setVisibility(View.VISIBLE);
					break;
				case ServerAccess.ERROR_SERVER_ERROR:
					warningTextView.setText(R.string.stop_warning_server_error);
					warningTextButton.setVisibility(View.VISIBLE);
					break;
				case ServerAccess.ERROR_SERVER_TIMEOUT:
					warningTextView.setText(R.string.stop_warning_server_timeout);
					warningTextButton.setVisibility(View.VISIBLE);
					break;
				case ServerAccess.ERROR_CODE_FEATURE_DISABLED_BY_COMPANY:
					warningTextView.setText(R.string.stop_warning_disabled_by_company);
					warningTextButton.setVisibility(View.VISIBLE);
					break;
				// Unknown codes are shown as a generic server error.
				default:
					warningTextView.setText(R.string.stop_warning_server_error);
					warningTextButton.setVisibility(View.VISIBLE);
			}

			loadingLayout.setVisibility(View.GONE);

			// The error result is stored so the warning button can read its error; any arrivals it
			// carries are still listed.
			nextArrivalsResult = result;
			nextArrivalsAdapter.notifyDataSetChanged();
			if (nextArrivalsResult.getNextArrivals().isEmpty()) {
				emptyLayout.setVisibility(View.VISIBLE);
				nextArrivalsListView.setVisibility(View.GONE);
			} else {
				emptyLayout.setVisibility(View.GONE);
				nextArrivalsListView.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * isUserRequest becomes the task's isManual flag. isInitialLoad picks between showing the
	 * spinner and disabling pull-to-refresh.
	 */
	private void launchUpdate(boolean isUserRequest, boolean isInitialLoad) {
		// Stamped before the task starts, so the ticker waits a full interval from this attempt.
		lastTriedToUpdate = new Date();
		// Only pull-to-refresh is logged; the first load and ticker reloads are not.
		if (isUserRequest && !isInitialLoad) {
			AnalyticsHelper.trackEvent(AnalyticsHelper.ACTION_REFRESH_STOP, AnalyticsHelper.PARAM_SOURCE, AnalyticsHelper.VALUE_SOURCE_REFRESH_STOP_STOP_DETAIL, AnalyticsHelper.PARAM_ID, stop.getId());
		}
		loadNextArrivalsAsyncTask = new LoadNextArrivalsAsyncTask(isUserRequest);

		// Start actual asynchronous update
		loadNextArrivalsAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		// During the initial load the spinner stays hidden and pulling is disabled; onPostExecute
		// or onStop re-enables it.
		if (!isInitialLoad) {
			// Show the refresh spinner
			mPullToRefreshLayout.setRefreshing(true);
		} else {
			// Pull-to-refresh is disabled during the initial load
			mPullToRefreshLayout.setEnabled(false);
		}

	}

	private void updateStopData() {
		// Stops without a name are shown by number, using the same format as the id line.
		if (stop.getName() != null) {
			stopNameTextView.setText(stop.getName());
		} else {
			stopNameTextView.setText(requireActivity().getString(R.string.bus_stop_no, stop.getId()));
		}
		stopIdTextView.setText(getString(R.string.bus_stop_no, stop.getId()));
		// Only TRAM gets the tram icon; every other listed type gets the bus icon. A type not
		// listed leaves the image unchanged.
		switch (stop.getType()) {
			case BUS_STICK:
			case BUS_SHELTER:
			case BUS_SOLAR:
			case METRO_TMB:
			case METRO_FGC:
			case TRAIN_FGC:
			case TRAIN_RODALIES:
				stopTypeImageView.setImageResource(R.drawable.ic_vector_type_bus);
				stopTypeImageView.setContentDescription(stopTypeImageView.getContext().getString(R.string.stop_type_bus));
				break;
			case TRAM:
				stopTypeImageView.setImageResource(R.drawable.ic_vector_type_tram);
				stopTypeImageView.setContentDescription(stopTypeImageView.getContext().getString(R.string.stop_type_tram));
				break;
		}

		// History is on unless the preference has been set to false.
		if (SharedPreferencesUtils.getBoolean("stop_history_enabled", true)) {
			// Add to recent stops (or update timestamp if already added)
			RecentStop recentStop = new RecentStop(stop.getId(), new Date());
			try {
				LocalDatabaseHelper.getHelper().getRecentStopDao().createOrUpdate(recentStop);
			} catch (SQLException e) {
				throw new RuntimeException(e);
			}
		}
	}

	@Override
	public void onStop() {
		// Cancel async task
		if (loadNextArrivalsAsyncTask != null) {
			// With cancel(true), AsyncTask calls onCancelled instead of onPostExecute, so a
			// cancelled load never touches the views.
			loadNextArrivalsAsyncTask.cancel(true);
		}
		// Stops the ticker; onStart posts it again.
		lastUpdateHandler.removeCallbacks(lastUpdateRunner);

		// Stop the refresh spinner if it was showing
		mPullToRefreshLayout.setRefreshing(false);
		// And re-enable refresh
		mPullToRefreshLayout.setEnabled(true);

		super.onStop();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Clean up the refresh layout
		mPullToRefreshLayout.destroyDrawingCache();
		mPullToRefreshLayout.clearAnimation();

		// Views are nulled so they are not held after the view is gone; the scroll runnable and
		// the transition listener check for null because of this.
		loadingLayout = null;
		emptyLayout = null;
		nextArrivalsListView = null;
		mPullToRefreshLayout = null;
		warningLayout = null;
		warningTextView = null;
		warningTextButton = null;
		lastUpdatedTextView = null;
		stopIdTextView = null;
		stopNameTextView = null;
		nextArrivalsCard = null;
		scrollView = null;
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		savedInstanceState.putSerializable(STATE_LAST_UPDATE, lastUpdate);
		savedInstanceState.putSerializable(STATE_LAST_TRIED_TO_UPDATE, lastTriedToUpdate);
		savedInstanceState.putSerializable(STATE_STOP, stop);
		savedInstanceState.putSerializable(STATE_NEXT_ARRIVALS_RESULT, nextArrivalsResult);
		savedInstanceState.putBoolean(STATE_HAS_SHOWN_NEXT_ARRIVALS, hasShownNextArrivals);
		// Scroll offsets are read live from the view, and are 0 if it has already been destroyed.
		savedInstanceState.putIntArray(STATE_SCROLLVIEW_POSITION, new int[] {
			scrollView != null ? scrollView.getScrollX() : 0,
			scrollView != null ? scrollView.getScrollY() : 0 });
	}

	/**
	 * Returns true when a shared-element return transition exists, which means the card reveal is
	 * deferred until it ends or is cancelled.
	 */
	private boolean addTransitionListener() {
		Transition sharedElementTransition = (Transition) getSharedElementReturnTransition();
		if (sharedElementTransition != null) {
			sharedElementTransition.addListener(new Transition.TransitionListener() {
				@Override
				public void onTransitionStart(Transition transition) {

				}

				@Override
				public void onTransitionEnd(Transition transition) {
					// The transition may end after the view has been destroyed.
					if (nextArrivalsCard != null) {
						showNextArrivals(false);
					}
					// Removed after the first end so the reveal runs only once.
					transition.removeListener(this);
				}

				@Override
				public void onTransitionCancel(Transition transition) {
					// A cancelled transition shows the card as an ended one does
					onTransitionEnd(transition);
				}

				@Override
				public void onTransitionPause(Transition transition) {

				}

				@Override
				public void onTransitionResume(Transition transition) {

				}
			});
			return true;
		}
		return false;
	}

	private void showNextArrivals(boolean immediate) {
		// Set first so that later starts show the card at once; immediate sets full opacity,
		// otherwise it animates to 1.
		hasShownNextArrivals = true;
		if (immediate) {
			nextArrivalsCard.setAlpha(1);
		} else {
			nextArrivalsCard.animate().alpha(1);
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// The menu file holds both items; the one that does not apply is removed below.
		inflater.inflate(R.menu.menu_stop, menu);
		boolean isFavorite;
		try {
			// Membership is decided by whether a favorite row exists for this stop id.
			isFavorite = LocalDatabaseHelper.getHelper().getFavoriteStopDao().idExists(stop.getId());
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
		if (isFavorite) {
			menu.removeItem(R.id.menu_favorite);
		} else {
			menu.removeItem(R.id.menu_unfavorite);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		if (id == R.id.menu_favorite) {
			AnalyticsHelper.trackEvent(AnalyticsHelper.ACTION_ADD_TO_FAVORITES, AnalyticsHelper.PARAM_SOURCE, AnalyticsHelper.VALUE_SOURCE_FAVORITE_STOP_DETAIL, AnalyticsHelper.PARAM_ID, stop.getId());
			// The new favorite is placed after all others: for example, if the highest ordering is
			// 4 it gets 5.
			FavoriteStop favoriteStop = new FavoriteStop(stop.getId(), stop.getName(),
					null, EntityUtils.getMaxOrderingInFavoriteStops() + 1);
			try {
				// Adding a stop that is already a favorite leaves the existing row unchanged.
				LocalDatabaseHelper.getHelper().getFavoriteStopDao().createIfNotExists(favoriteStop);
			} catch (SQLException e) {
				throw new RuntimeException(e);
			}
			String name = this.stop.getName() != null ? this.stop.getName() :
					getString(R.string.bus_stop_no, favoriteStop.getId());
			// Sticky, so the favorites screen sees it even if it subscribes later.
			EventBus.getDefault().postSticky(new EventStickyMustReloadFavorites());
			Snackbar snackbar = Snackbar.make(requireView().findViewById(R.id.snackbar_container),
					getString(R.string.added_to_favorites, name), Snackbar.LENGTH_LONG);
			UIUtils.applyWindowInsetsForSnackbar(snackbar);
			snackbar.show();
			// Rebuilds the menu through onCreateOptionsMenu, which swaps favorite and unfavorite.
			requireActivity().invalidateOptionsMenu();
			disableReturnTransitions();
			return true;
		} else if (id == R.id.menu_unfavorite) {
			AnalyticsHelper.trackEvent(AnalyticsHelper.ACTION_REMOVE_FROM_FAVORITES, AnalyticsHelper.PARAM_SOURCE, AnalyticsHelper.VALUE_SOURCE_FAVORITE_STOP_DETAIL, AnalyticsHelper.PARAM_ID, stop.getId());
			try {
				LocalDatabaseHelper.getHelper().getFavoriteStopDao().deleteById(stop.getId());
			} catch (SQLException e) {
				throw new RuntimeException(e);
			}
			String name = this.stop.getName() != null ? this.stop.getName() :
					getString(R.string.bus_stop_no, stop.getId());
			EventBus.getDefault().postSticky(new EventStickyMustReloadFavorites());
			Snackbar snackbar = Snackbar.make(requireView().findViewById(R.id.snackbar_container),
					getString(R.string.removed_from_favorites, name), Snackbar.LENGTH_LONG);
			UIUtils.applyWindowInsetsForSnackbar(snackbar);
			snackbar.show();
			requireActivity().invalidateOptionsMenu();
			disableReturnTransitions();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onRefresh() {
		// A user request that is not the initial load, so it shows the spinner and is logged.
		launchUpdate(true, false);
	}

	/**
	 * Adapter for the next arrivals ListView.
	 */
	class NextArrivalsAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// The count is 0 with no result or a null list, so getView is only called when a list
			// exists.
			return nextArrivalsResult == null || nextArrivalsResult.getNextArrivals() == null ?
					0 : nextArrivalsResult.getNextArrivals().size();
		}

		@Override
		public Object getItem(int position) {
			return nextArrivalsResult == null || nextArrivalsResult.getNextArrivals() == null ?
					null : nextArrivalsResult.getNextArrivals().get(position);
		}

		@Override
		public long getItemId(int position) {
			// Rows have no stable id, so the position is used.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Recycled rows are reused; only new ones are inflated.
			if (convertView == null) {
				convertView = LayoutInflater.from(requireActivity()).inflate(
						R.layout.item_arrival, parent, false);
			}
			TextView lineIdTextView = convertView.findViewById(R.id.arrivals_list_id);
			TextView lineDestinationTextView = convertView.findViewById(R.id.arrivals_list_direction);
			TextView timeLeftTextView = convertView.findViewById(R.id.arrivals_list_time);

			UIUtils.formatViewAccordingToLine(lineIdTextView, nextArrivalsResult.getNextArrivals()
					.get(position).getLine());
			timeLeftTextView.setText(UIUtils.formatTime(
					nextArrivalsResult.getNextArrivals().get(position).getTimeLeft(),
					requireActivity()));
			// Only 0 or 1 uses the imminent color; for example 1 is imminent, 2 is normal, and
			// negative values are normal.
			if (nextArrivalsResult.getNextArrivals().get(position).getTimeLeft() >= 0 &&
					nextArrivalsResult.getNextArrivals().get(position).getTimeLeft() <= 1) {
				timeLeftTextView.setTextColor(ContextCompat.getColor(requireActivity(), R.color.imminent_time));
			} else {
				timeLeftTextView.setTextColor(ContextCompat.getColor(requireActivity(), R.color.normal_time));
			}
			lineDestinationTextView.setText(nextArrivalsResult.getNextArrivals()
					.get(position).getLineDestination());

			return convertView;
		}
	}

	/**
	 * Class for loading the next arrivals asynchronously.
	 */
	private class LoadNextArrivalsAsyncTask extends AsyncTask<Void, Void, ParsedTimesResponse> {
		/**
		 * Passed on to updateDataFromResult, which decides whether a failed load replaces the
		 * visible results.
		 */
		private final boolean isManual;

		public LoadNextArrivalsAsyncTask(boolean isManual) {
			this.isManual = isManual;
		}

		@Override
		protected ParsedTimesResponse doInBackground(Void... params) {
			// Runs off the main thread and reads the stop field for the request and for parsing.
			return DataUtils.parseServerTimesResponse(
					ServerAccess.getTimesForStopId(stop.getId()), stop.getId());
		}

		@Override
		protected void onCancelled() {
			// A newer task may have taken its place after a quick stop and start
			if (loadNextArrivalsAsyncTask == this) {
				loadNextArrivalsAsyncTask = null;
			}
		}

		@Override
		protected void onPostExecute(ParsedTimesResponse response) {
			loadNextArrivalsAsyncTask = null;
			// If the view is gone, the result is discarded and the fields stay as they were.
			if (getView() == null) {
				return;
			}
			// A fresh response, so the timestamp is updated on success.
			updateDataFromResult(response, true, isManual);
			mPullToRefreshLayout.setRefreshing(false);
			// Re-enables pulling, which was disabled during the initial load.
			mPullToRefreshLayout.setEnabled(true);
		}
	}

}
