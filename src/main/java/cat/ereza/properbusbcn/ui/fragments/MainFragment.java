/*
 * Hosts the main screen, a tabbed ViewPager plus a toolbar search that opens a stop by its numeric
 * code. The selected tab is saved in shared preferences under "last_main_tab" as a tag name.
 * Helper methods convert that tag to and from a pager position, and the tab is restored when the
 * view is created and when a sticky reload event rebuilds the adapter. Search state lives in two
 * fields that survive recreation through the saved bundle and decide what onCreateOptionsMenu
 * builds. openSearch and closeSearch change that state and invalidate the menu so it is rebuilt,
 * while EventBus delivery runs from onResume to onPause.
 */
package cat.ereza.properbusbcn.ui.fragments;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import cat.ereza.properbusbcn.R;
import cat.ereza.properbusbcn.database.entities.Stop;
import cat.ereza.properbusbcn.events.EventCloseActionView;
import cat.ereza.properbusbcn.events.EventSearchViewExpanded;
import cat.ereza.properbusbcn.events.EventStickyMustReloadTabs;
import cat.ereza.properbusbcn.ui.activities.MainActivity;
import cat.ereza.properbusbcn.ui.adapters.MainPagerAdapter;
import cat.ereza.properbusbcn.utils.AnalyticsHelper;
import cat.ereza.properbusbcn.utils.SharedPreferencesUtils;
import cat.ereza.properbusbcn.utils.UIUtils;

import com.google.android.material.tabs.TabLayout;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MainFragment extends Fragment {

    // Tag names for the tabs, stored as the last selected main tab.
    private static final String TAB_MAP = "map";
    private static final String TAB_FAVORITES = "favorites";
    private static final String TAB_HISTORY = "history";

    /**
     * Bundle keys for the search state, written in onSaveInstanceState and read back in onCreate.
     */
    private static final String STATE_IS_SEARCH_OPEN = "isSearchOpen";
    private static final String STATE_CURRENT_SEARCH_TEXT = "currentSearchText";

    private MainPagerAdapter sectionsPagerAdapter;
    private ViewPager viewPager;
    private TabLayout slidingTabLayout;

    /**
     * True while the expanded search box should show; onCreateOptionsMenu reads it each time
     * invalidateOptionsMenu rebuilds the menu.
     */
    private boolean isSearchOpen;
    /**
     * Text typed in the search box, kept current by a TextWatcher so a menu rebuild or recreation
     * can restore it; emptied when the search closes.
     */
    private String currentSearchText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this the fragment gets no onCreateOptionsMenu or onOptionsItemSelected calls.
        setHasOptionsMenu(true);

        // Uses the child fragment manager so this fragment owns the page fragments; the behavior
        // flag lets only the visible page reach the resumed state.
        sectionsPagerAdapter = new MainPagerAdapter(getContext(), getChildFragmentManager(), FragmentPagerAdapter
                .BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);

        // First creation starts with search closed and empty text; after recreation both values
        // come from the bundle.
        if (savedInstanceState != null) {
            isSearchOpen = savedInstanceState.getBoolean(STATE_IS_SEARCH_OPEN);
            currentSearchText = savedInstanceState.getString(STATE_CURRENT_SEARCH_TEXT);
        } else {
            isSearchOpen = false;
            currentSearchText = "";
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_main, container, false);

        viewPager = view.findViewById(R.id.pager);
        viewPager.setAdapter(sectionsPagerAdapter);
        // A limit of Integer.MAX_VALUE keeps every page's fragment alive instead of destroying
        // pages far from the current one.
        viewPager.setOffscreenPageLimit(Integer.MAX_VALUE);
        slidingTabLayout = view.findViewById(R.id.sliding_tabs);
        slidingTabLayout.setupWithViewPager(viewPager);

        // Defaults to the map tag, so a first launch opens position 0.
        String lastMainTab = SharedPreferencesUtils.getString("last_main_tab", TAB_MAP);
        int tabPosition = getTabPositionFromTagName(lastMainTab);
        // Runs before the listener is attached, so restoring the tab neither rewrites the
        // preference nor logs an analytics view.
        viewPager.setCurrentItem(tabPosition);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Each tab change stores its tag, so onResume and the next launch reopen this tab.
                String tagName = getTagNameFromTabPosition(position);
                SharedPreferencesUtils.setString("last_main_tab", tagName);
                AnalyticsHelper.trackEnterView(requireActivity(), getAnalyticsEventFromTagName(tagName));
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        postponeEnterTransition();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(STATE_IS_SEARCH_OPEN, isSearchOpen);
        outState.putString(STATE_CURRENT_SEARCH_TEXT, currentSearchText);
    }

    /**
     * Any tag other than map or favorites, including "history" and unknown values, goes to
     * position 2 when stop history is enabled (default true), else to 1. Example: "history" with
     * history off gives 1, the favorites tab.
     */
    private int getTabPositionFromTagName(String tagName) {
        if (TAB_MAP.equals(tagName)) {
            return 0;
        } else if (TAB_FAVORITES.equals(tagName)) {
            return 1;
        } else {
            boolean historyEnabled = SharedPreferencesUtils.getBoolean("stop_history_enabled", true);
            if (historyEnabled) {
                return 2;
            } else {
                // If history is disabled, no tab, so return favorites
                return 1;
            }
        }
    }

    /**
     * Applies the same branches as getTabPositionFromTagName so the screen reported matches the
     * tab that opens.
     */
    private String getAnalyticsEventFromTagName(String tagName) {
        if (TAB_MAP.equals(tagName)) {
            return AnalyticsHelper.SCREEN_MAP;
        } else if (TAB_FAVORITES.equals(tagName)) {
            return AnalyticsHelper.SCREEN_FAVORITES;
        } else {
            // With history off, an unknown or "history" tag is reported as Favorites, the tab that
            // getTabPositionFromTagName opens for the same tag.
            boolean historyEnabled = SharedPreferencesUtils.getBoolean("stop_history_enabled", true);
            if (historyEnabled) {
                return AnalyticsHelper.SCREEN_HISTORY;
            } else {
                // If history is disabled, no tab, so report favorites
                return AnalyticsHelper.SCREEN_FAVORITES;
            }
        }
    }

    /**
     * Inverse of getTabPositionFromTagName; every position above 1 maps to the history tag, so
     * position 2 gives "history".
     */
    private String getTagNameFromTabPosition(int position) {
        switch (position) {
            case 0:
                return TAB_MAP;
            case 1:
                return TAB_FAVORITES;
            default:
                return TAB_HISTORY;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the collapsed item opens search; the expanded item's action view has its own
        // listeners set in onCreateOptionsMenu.
        if (item.getItemId() == R.id.menu_search_collapsed) {
            openSearch();
        }
        return super.onOptionsItemSelected(item);
    }

    private void openSearch() {
        isSearchOpen = true;
        // Makes onCreateOptionsMenu run again, which now sees isSearchOpen true and shows the
        // expanded box.
        requireActivity().invalidateOptionsMenu();

        ((MainActivity) requireActivity()).setDrawerShowHelpLayout(true);
        // The second flag is false because opening search never opens a stop.
        EventBus.getDefault().post(new EventSearchViewExpanded(true, false));
    }

    /**
     * openedStop is true when a stop code was submitted from the box and false when the search is
     * dismissed through EventCloseActionView; it is passed on to subscribers.
     */
    private void closeSearch(boolean openedStop) {
        isSearchOpen = false;
        // Cleared so the next openSearch starts with an empty box.
        currentSearchText = "";
        requireActivity().invalidateOptionsMenu();

        ((MainActivity) requireActivity()).setDrawerShowHelpLayout(true);
        EventBus.getDefault().post(new EventSearchViewExpanded(false, openedStop));
    }

    @Override
    public void onStart() {
        super.onStart();
        requireActivity().setTitle(R.string.menu_main);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Logs the current tab on every resume, since onPageSelected fires only when the page
        // changes.
        String lastMainTab = SharedPreferencesUtils.getString("last_main_tab", TAB_MAP);
        AnalyticsHelper.trackEnterView(requireActivity(), getAnalyticsEventFromTagName(lastMainTab));

        // Guarded because EventBus throws when an already registered subscriber registers again.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        // Removing the sticky event consumes it, so the tabs are rebuilt once per posted event
        // rather than on every resume.
        EventStickyMustReloadTabs eventStickyMustReloadTabs = EventBus.getDefault().removeStickyEvent(EventStickyMustReloadTabs.class);
        if (eventStickyMustReloadTabs != null) {
            // A fresh adapter replaces the old one, and the tabs are linked again to show the new
            // pages.
            sectionsPagerAdapter = new MainPagerAdapter(getContext(), getChildFragmentManager(), FragmentPagerAdapter
                    .BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
            viewPager.setAdapter(sectionsPagerAdapter);
            slidingTabLayout.setupWithViewPager(viewPager);

            String currentLastTab = SharedPreferencesUtils.getString("last_main_tab", TAB_MAP);
            // The new adapter starts at position 0, so the stored tab is selected again.
            int tabPosition = getTabPositionFromTagName(currentLastTab);
            viewPager.setCurrentItem(tabPosition);
        }
    }

    @Override
    public void onPause() {
        // Pairs with the register call in onResume, so no events reach this fragment while it is
        // paused.
        EventBus.getDefault().unregister(this);
        super.onPause();
    }

    /**
     * Delivered on the main thread because closeSearch touches the menu and the activity.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(EventCloseActionView eventCloseActionView) {
        closeSearch(false);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Inflate the menu; this adds items to the action bar if it is present.
        inflater.inflate(R.menu.menu_search, menu);

        if (isSearchOpen) {
            // Hide the collapsed search item
            menu.findItem(R.id.menu_search_collapsed).setVisible(false);

            // Expanded gets made visible...
            MenuItem menuItemExpanded = menu.findItem(R.id.menu_search_expanded);
            menuItemExpanded.setVisible(true);

            // ...and its search box is set up
            EditText searchEditText = menuItemExpanded.getActionView().findViewById(R.id.action_search_text);
            // Restores text typed before the menu was rebuilt or the fragment recreated.
            searchEditText.setText(currentSearchText);

            final ImageView searchConfirm = menuItemExpanded.getActionView().findViewById(R.id.action_search_confirm);

            searchEditText.setImeActionLabel(getString(R.string.search_go_button), EditorInfo.IME_ACTION_SEARCH);

            // Added each time the expanded menu is built, keeping currentSearchText equal to the
            // box contents.
            searchEditText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    currentSearchText = s.toString();
                }
            });

            searchEditText.setOnEditorActionListener((v, actionId, event) -> {
                // User hit the software keyboard action button
                try {
                    // The whole text must parse as an int; empty text, letters or values outside
                    // the int range throw and show the toast instead. Example: "1234" opens stop
                    // 1234.
                    int stopCode = Integer.parseInt(v.getText().toString());
                    UIUtils.hideKeyboard(v);
                    // Search state is reset and subscribers notified before the stop is opened.
                    closeSearch(true);
                    ((MainActivity) requireActivity()).openStop(new Stop(stopCode), AnalyticsHelper.VALUE_SOURCE_STOP_CODE);
                } catch (NumberFormatException e) {
                    // No number in the search box, ask for one
                    Toast.makeText(requireActivity(), R.string.search_please_enter, Toast.LENGTH_SHORT).show();
                }

                // Returns true for every action id, so the action counts as handled even when
                // parsing fails.
                return true;
            });
            // Runs the same parse, close and open steps as the keyboard action, reading the text
            // from the box directly.
            searchConfirm.setOnClickListener(v -> {
                // User hit the confirm button
                try {
                    int stopCode = Integer.parseInt(searchEditText.getText().toString());
                    UIUtils.hideKeyboard(v);
                    closeSearch(true);
                    ((MainActivity) requireActivity()).openStop(new Stop(stopCode), AnalyticsHelper.VALUE_SOURCE_STOP_CODE);
                } catch (NumberFormatException e) {
                    // No number in the search box, ask for one
                    Toast.makeText(requireActivity(), R.string.search_please_enter, Toast.LENGTH_SHORT).show();
                }
            });

            // Focus and the keyboard are requested each time the expanded search is built,
            // including after recreation with search open.
            UIUtils.requestFocusAndShowKeyboard(searchEditText);
        } else {
            // Show the collapsed search item...
            menu.findItem(R.id.menu_search_collapsed).setVisible(true);

            // ...and hide the expanded one
            menu.findItem(R.id.menu_search_expanded).setVisible(false);
        }
    }

}
