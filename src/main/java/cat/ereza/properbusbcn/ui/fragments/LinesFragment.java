/*
 * Loads every line from the database on a background AsyncTask into allLines, and shows in the
 * RecyclerView only those copied into lines, which applyFilter rebuilds from the search text.
 * layoutState decides which of the loading, empty or list views is visible; it starts as LOADING,
 * and onStart begins a load only in that state, so lines already loaded are not fetched again on a
 * restart. The search box is the activity's expanded menu action view: onCreateOptionsMenu sets it
 * up while isSearchOpen is true, and an EventCloseActionView on the EventBus closes it. The open
 * flag and the filter text survive recreation through the saved instance state.
 */
package cat.ereza.properbusbcn.ui.fragments;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cat.ereza.properbusbcn.R;
import cat.ereza.properbusbcn.database.DatabaseHelper;
import cat.ereza.properbusbcn.database.entities.Line;
import cat.ereza.properbusbcn.events.EventCloseActionView;
import cat.ereza.properbusbcn.events.EventSearchViewExpanded;
import cat.ereza.properbusbcn.ui.activities.MainActivity;
import cat.ereza.properbusbcn.ui.adapters.LinesAdapter;
import cat.ereza.properbusbcn.utils.AnalyticsHelper;
import cat.ereza.properbusbcn.utils.LayoutState;
import cat.ereza.properbusbcn.utils.UIUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * List of all lines, loaded off the main thread, with a text filter on the line number and name
 * (accents and case ignored). Tapping a line opens it.
 */
public class LinesFragment extends Fragment implements LinesAdapter.LinesItemClickListener {

    /**
     * Keys for the saved search state, read back in onCreate.
     */
    private static final String STATE_IS_SEARCH_OPEN = "isSearchOpen";
    private static final String STATE_CURRENT_SEARCH_TEXT = "currentSearchText";

    /**
     * The running load, if any; cleared when it finishes or is cancelled, and cancelled in onStop.
     */
    private LoadLinesAsyncTask loadLinesAsyncTask;

    /**
     * Null between onDestroyView and the next onCreateView, so code that can run then must check
     * getView first.
     */
    private View loadingView;
    private TextView emptyView;
    private RecyclerView listView;

    /**
     * Kept in the fragment rather than in the views, so a recreated view shows the same state
     * through applyLayoutState.
     */
    private LayoutState layoutState;

    // All the lines, and the ones that pass the filter, which the adapter shows
    private List<Line> allLines;
    private List<Line> lines;
    /**
     * Holds the same list object as lines, so applyFilter edits it in place and notifies, instead
     * of swapping lists.
     */
    private LinesAdapter linesAdapter;

    /**
     * Whether the expanded search action view is shown; the menu and the drawer toggle follow it.
     */
    private boolean isSearchOpen;
    /**
     * An empty text matches every line, since any string contains the empty string.
     */
    private String currentSearchText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed for onCreateOptionsMenu and onOptionsItemSelected to be called on this fragment.
        setHasOptionsMenu(true);

        layoutState = LayoutState.LOADING;

        allLines = new ArrayList<>();
        lines = new ArrayList<>();
        // Built once, before any view exists, so the adapter outlives view recreation together
        // with its filtered list.
        linesAdapter = new LinesAdapter(lines, this);

        // A recreated fragment reopens the search with its old text; the lines themselves are
        // loaded again, as the state starts as LOADING.
        if (savedInstanceState != null) {
            isSearchOpen = savedInstanceState.getBoolean(STATE_IS_SEARCH_OPEN);
            currentSearchText = savedInstanceState.getString(STATE_CURRENT_SEARCH_TEXT);
        } else {
            isSearchOpen = false;
            currentSearchText = "";
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View fragmentView = inflater.inflate(R.layout.fragment_lines, container, false);

        loadingView = fragmentView.findViewById(R.id.loading_layout);
        emptyView = fragmentView.findViewById(R.id.empty_layout);

        listView = fragmentView.findViewById(R.id.all_lines_list);

        LinearLayoutManager layoutManager = new LinearLayoutManager(this.getContext());
        listView.setLayoutManager(layoutManager);

        listView.setAdapter(linesAdapter);

        // Only the list gets an extra bottom amount of 10; the empty and loading views get none.
        UIUtils.applyHorizontalWindowInsetsToViewWithLeftRightPaddingAndNonAdBottom(listView,
                0, 0, 10);
        UIUtils.applyHorizontalWindowInsetsToViewWithLeftRightPaddingAndNonAdBottom(emptyView,
                0, 0, 0);
        UIUtils.applyHorizontalWindowInsetsToViewWithLeftRightPaddingAndNonAdBottom(loadingView,
                0, 0, 0);

        // Shows the stored state at once, so a view recreated after loading shows the list without
        // a new load.
        applyLayoutState();

        return fragmentView;
    }

    /**
     * Exactly one of the three views is visible for each state.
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
                // Without lines at all the filter is not to blame
                emptyView.setText(allLines.isEmpty() ? R.string.lines_empty : R.string.lines_filter_empty);
                listView.setVisibility(View.GONE);
                break;
            case NORMAL:
                loadingView.setVisibility(View.GONE);
                emptyView.setVisibility(View.GONE);
                listView.setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * Fills the shown list with the lines whose number or name contain the filter text.
     */
    private void applyFilter() {
        // The filter and each line's id and name pass through the same helper, so they are
        // compared in one form. A text of only spaces trims to empty and so shows every line.
        String filter = UIUtils.removeAccentsAndLowercase(currentSearchText.trim());
        // Cleared and refilled in place, since the adapter holds this same list.
        lines.clear();
        for (Line line : allLines) {
            // Matches a substring of either the id or the name; a line matching both is still
            // added once.
            if (UIUtils.removeAccentsAndLowercase(line.getId()).contains(filter)
                    || UIUtils.removeAccentsAndLowercase(line.getName()).contains(filter)) {
                lines.add(line);
            }
        }
        linesAdapter.notifyDataSetChanged();

        // While loading, allLines is still empty, so filtering must not switch to the empty
        // message; onPostExecute sets NORMAL first and then calls this.
        if (layoutState != LayoutState.LOADING) {
            layoutState = lines.isEmpty() ? LayoutState.EMPTY : LayoutState.NORMAL;
            // The state is kept even without a view, as applyLayoutState would fail on the null
            // views.
            if (getView() != null) {
                applyLayoutState();
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Only the first start, or one after a cancelled load, queries the database; later starts
        // keep the lines already in memory.
        if (layoutState == LayoutState.LOADING) {
            applyLayoutState();
            loadLines();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        AnalyticsHelper.trackEnterView(requireActivity(), AnalyticsHelper.SCREEN_LINES);
        requireActivity().setTitle(R.string.lines_title);

        // Guarded because EventBus throws if the same subscriber is registered twice.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        // MainActivity leaves the toggle state to this fragment when coming back from a line:
        // the action view if the filter is still open, otherwise the menu.
        if (isSearchOpen) {
            ((MainActivity) requireActivity()).setDrawerShowHelpLayout(false);
            EventBus.getDefault().post(new EventSearchViewExpanded(true, false));
        } else {
            ((MainActivity) requireActivity()).setDrawerToMenuState();
        }
    }

    @Override
    public void onPause() {
        // Unregistered in onPause, so a close event sent while another screen is in front does not
        // reach this fragment.
        EventBus.getDefault().unregister(this);
        super.onPause();
    }

    @Override
    public void onStop() {
        // A cancelled load leaves the state LOADING, so the next onStart loads again
        if (loadLinesAsyncTask != null)
            loadLinesAsyncTask.cancel(true);

        super.onStop();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Lets the views be garbage-collected while the fragment object lives on; applyLayoutState
        // must not run until onCreateView sets them again.
        loadingView = null;
        emptyView = null;
        listView = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved so that after recreation the filter reopens with the same text.
        outState.putBoolean(STATE_IS_SEARCH_OPEN, isSearchOpen);
        outState.putString(STATE_CURRENT_SEARCH_TEXT, currentSearchText);
    }

    private void loadLines() {
        // THREAD_POOL_EXECUTOR runs the load in parallel instead of waiting behind other
        // AsyncTasks on the default serial executor.
        LoadLinesAsyncTask task = new LoadLinesAsyncTask();
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        // Stored so onStop can cancel it and its callbacks can clear it.
        loadLinesAsyncTask = task;
    }

    @Override
    public void onLineClicked(Line line) {
        // Hides any keyboard the filter opened before leaving for the line.
        UIUtils.hideKeyboard(listView);
        ((MainActivity) requireActivity()).openLine(line, null);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_search_collapsed) {
            // Only the collapsed search icon is handled here; the call still falls through to
            // super.
            openSearch();
        }
        return super.onOptionsItemSelected(item);
    }

    private void openSearch() {
        isSearchOpen = true;
        // Rebuilds the menu, so onCreateOptionsMenu swaps the collapsed icon for the action view.
        requireActivity().invalidateOptionsMenu();

        // The help below the action view is about stop codes, so it is not shown for lines
        ((MainActivity) requireActivity()).setDrawerShowHelpLayout(false);
        EventBus.getDefault().post(new EventSearchViewExpanded(true, false));
    }

    private void closeSearch() {
        isSearchOpen = false;
        // Clearing the text and filtering again restores the full list before the menu collapses.
        currentSearchText = "";
        applyFilter();
        requireActivity().invalidateOptionsMenu();

        ((MainActivity) requireActivity()).setDrawerToMenuState();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(EventCloseActionView eventCloseActionView) {
        // Runs on the main thread, as it touches the list, the menu and the drawer.
        closeSearch();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_search, menu);

        // Each invalidateOptionsMenu rebuilds the menu, so the action view is set up again every
        // time, with the kept text.
        if (isSearchOpen) {
            menu.findItem(R.id.menu_search_collapsed).setVisible(false);

            MenuItem menuItemExpanded = menu.findItem(R.id.menu_search_expanded);
            menuItemExpanded.setVisible(true);

            EditText searchEditText = menuItemExpanded.getActionView().findViewById(R.id.action_search_text);
            // The action view is made for stop codes, which are numbers; lines have letters too
            searchEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
            searchEditText.setHint(R.string.lines_filter_hint);
            // Set before the listener is added, so restoring the text does not filter again; the
            // list already matches currentSearchText.
            searchEditText.setText(currentSearchText);

            final ImageView searchConfirm = menuItemExpanded.getActionView().findViewById(R.id.action_search_confirm);

            // Each change copies the text and filters at once, so the saved text always matches
            // the list shown.
            searchEditText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // The list is filtered as the user types
                    currentSearchText = s.toString();
                    applyFilter();
                }
            });

            // The list is already filtered, so the keyboard action and the confirm button only
            // hide the keyboard
            searchEditText.setOnEditorActionListener((v, actionId, event) -> {
                UIUtils.hideKeyboard(v);
                // Returning true consumes the action, so the default editor action does not also
                // run.
                return true;
            });
            searchConfirm.setOnClickListener(UIUtils::hideKeyboard);

            // Focus and the keyboard return on every menu rebuild while the search is open.
            UIUtils.requestFocusAndShowKeyboard(searchEditText);
        } else {
            // With the search closed, only the search icon shows.
            menu.findItem(R.id.menu_search_collapsed).setVisible(true);
            menu.findItem(R.id.menu_search_expanded).setVisible(false);
        }
    }

    /**
     * An inner class, not static, because it reads and writes the fragment's fields; onPostExecute
     * checks getView before it touches any view.
     */
    @SuppressLint("StaticFieldLeak")
    private class LoadLinesAsyncTask extends AsyncTask<Void, Void, List<Line>> {
        @Override
        protected List<Line> doInBackground(Void... params) {
            try {
                // Runs on the background thread; no ordering is set, so the lines come in whatever
                // order the database returns them.
                return DatabaseHelper.getHelper().getLineDao().queryForAll();
            } catch (SQLException e) {
                // A database error ends the task with an unchecked exception instead of showing
                // the empty state.
                throw new RuntimeException(e);
            }
        }

        @Override
        protected void onCancelled() {
            // A newer task may have taken its place after a quick stop and start
            if (loadLinesAsyncTask == this)
                loadLinesAsyncTask = null;
        }

        @Override
        protected void onPostExecute(List<Line> result) {
            // Cleared first, so the task is released even when the result arrives with no view.
            loadLinesAsyncTask = null;

            if (getView() == null) return;  // Return if the view has been destroyed

            // The fetched lines replace any earlier set rather than adding to it.
            allLines.clear();
            allLines.addAll(result);
            // NORMAL is set before applyFilter, which updates the state only when it is not
            // LOADING and then changes it to EMPTY if no line passes.
            layoutState = LayoutState.NORMAL;
            // Sets the shown lines and the NORMAL or EMPTY state
            applyFilter();
        }
    }
}
