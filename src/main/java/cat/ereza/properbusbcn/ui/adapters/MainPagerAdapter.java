/*
 * Supplies the pages of the main screen's tabs: position 0 is the map, 1 the favorites and 2 the
 * history. The history setting is read once in the constructor, so getCount returns the same 3 or
 * 2 for the adapter's whole life, and a changed setting shows only once a new adapter is built.
 * getItem and getPageTitle map any position from 2 upward to history.
 */
package cat.ereza.properbusbcn.ui.adapters;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import cat.ereza.properbusbcn.R;
import cat.ereza.properbusbcn.ui.fragments.FavoritesFragment;
import cat.ereza.properbusbcn.ui.fragments.MapFragment;
import cat.ereza.properbusbcn.ui.fragments.RecentStopsFragment;
import cat.ereza.properbusbcn.utils.SharedPreferencesUtils;

/**
 * Tabs of the main screen: map, favorites and, while stop history is enabled, history. The tab set
 * is fixed when the adapter is built; MainFragment builds a new one when it must change.
 */
public class MainPagerAdapter extends FragmentPagerAdapter {

    private final Context context;
    private final boolean historyEnabled;

    public MainPagerAdapter(Context context, FragmentManager fm, int behavior) {
        super(fm, behavior);
        this.context = context;
        // Defaults to true, so with no stored setting the history tab is shown.
        this.historyEnabled = SharedPreferencesUtils.getBoolean("stop_history_enabled", true);
    }

    @NonNull
    @Override
    public Fragment getItem(int position) {
        switch (position) {
            case 0:
                return new MapFragment();
            case 1:
                return new FavoritesFragment();
            default:
                // Reached only at position 2, as getCount offers no further pages.
                return new RecentStopsFragment();
        }
    }

    @Override
    public int getCount() {
        // With history on, 3 pages (0 map, 1 favorites, 2 history); with it off, 2 pages, so
        // position 2 is never asked for.
        return historyEnabled ? 3 : 2;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        switch (position) {
            case 0:
                return context.getString(R.string.main_tab_map);
            case 1:
                return context.getString(R.string.main_tab_favorites);
            default:
                return context.getString(R.string.main_tab_history);
        }
    }
}
