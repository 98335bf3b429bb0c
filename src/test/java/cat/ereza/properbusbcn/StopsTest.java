/*
 * Drives the stop screen, favourites and history end to end through MainActivity. Every start
 * first launches AppTest's server with a data file, so arrivals and warnings come from that file.
 * Searching a code in the toolbar opens StopFragment; back returns to the main screen, whose tabs
 * hold the favourites and history lists. Lists load in the background, so row checks go through
 * assertRows, and popup menus and dialogs are reached through Robolectric's latest-popup and
 * latest-dialog shadows. The controller from the last start is kept so a test can pause and resume
 * the same activity.
 */
package cat.ereza.properbusbcn;

import android.app.Dialog;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import cat.ereza.properbusbcn.database.LocalDatabaseHelper;
import cat.ereza.properbusbcn.database.entities.FavoriteStop;
import cat.ereza.properbusbcn.database.entities.Stop;
import cat.ereza.properbusbcn.ui.activities.MainActivity;
import cat.ereza.properbusbcn.ui.fragments.LineFragment;
import cat.ereza.properbusbcn.ui.fragments.MainFragment;
import cat.ereza.properbusbcn.ui.fragments.ServerProblemDialogFragment;
import cat.ereza.properbusbcn.ui.fragments.StopFragment;
import cat.ereza.properbusbcn.utils.SharedPreferencesUtils;

import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A stop found by its code with its next arrivals, the favourites and the history, through the
 * main screen's search box and tabs as MainActivity joins them.
 */
public class StopsTest extends AppTest {

    /**
     * Starts with the default data file.
     */
    private MainActivity start() throws Exception {
        return start("stubs/server/data.json");
    }

    /**
     * Set by each start(dataFile), so lifecycle steps drive the latest activity.
     */
    private ActivityController<MainActivity> controller;

    /**
     * The server starts before the activity so the first requests find it; returns once the
     * favourites list is in the view hierarchy.
     */
    private MainActivity start(String dataFile) throws Exception {
        startServer(dataFile);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        waitFor(() -> activity.findViewById(R.id.favorites_list) != null);
        return activity;
    }

    private static Fragment front(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.main_container);
    }

    /**
     * The cast assumes a TextView under this id; a missing view throws a NullPointerException.
     */
    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Types the text in the toolbar's search box and confirms it.
     */
    private static void search(MainActivity activity, String text) throws Exception {
        // The collapsed toolbar item opens the search box; the confirm button then runs the search
        // on the typed text.
        shadowOf(activity).clickMenuItem(R.id.menu_search_collapsed);
        waitFor(() -> activity.findViewById(R.id.action_search_text) != null);
        ((EditText) activity.findViewById(R.id.action_search_text)).setText(text);
        activity.findViewById(R.id.action_search_confirm).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Searches the stop code and waits for the stop's arrivals.
     */
    private static void openStop(MainActivity activity, String code) throws Exception {
        search(activity, code);
        // Arrivals count as shown when StopFragment is on top and its loading layout has gone; the
        // lookup is unchecked, so it assumes a loading_layout is present.
        waitFor(() -> front(activity) instanceof StopFragment
                && activity.findViewById(R.id.loading_layout).getVisibility() == View.GONE);
    }

    private static void back(MainActivity activity) throws Exception {
        activity.onBackPressed();
        // Back counts as done once favorites_list is in the hierarchy again.
        waitFor(() -> activity.findViewById(R.id.favorites_list) != null);
    }

    /**
     * Opens the stop, marks it through the toolbar item and returns, so favourites are added in
     * call order.
     */
    private static void addToFavorites(MainActivity activity, String code) throws Exception {
        openStop(activity, code);
        shadowOf(activity).clickMenuItem(R.id.menu_favorite);
        back(activity);
    }

    /**
     * Selects the tab and idles so its fragment inflates before the list is looked up; here
     * position 1 holds favourites and 2 holds history.
     */
    private static RecyclerView tab(MainActivity activity, int position, int listId) {
        ((TabLayout) activity.findViewById(R.id.sliding_tabs)).getTabAt(position).select();
        shadowOf(Looper.getMainLooper()).idle();
        return activity.findViewById(listId);
    }

    /**
     * Names from the attached rows in child order; rows the list has not laid out are left out.
     */
    private static List<String> rows(RecyclerView list, int nameId) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(nameId)).getText().toString());
        }
        return names;
    }

    /**
     * Waits for the list to show these names, as its loads run in the background.
     */
    private static void assertRows(RecyclerView list, int nameId, String... names) throws Exception {
        // List equality compares element by element, so both the names and their order must match.
        waitFor(() -> rows(list, nameId).equals(List.of(names)));
        assertEquals(List.of(names), rows(list, nameId));
    }

    /**
     * Opens a row's popup menu and returns the list it shows.
     */
    private static ListView popup(View menuButton) {
        menuButton.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The popup's content view is the ListView of its menu items.
        return (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
    }

    /**
     * Each adapter item is a MenuItem, so ids come out in menu order.
     */
    private static List<Integer> itemIds(ListView items) {
        List<Integer> ids = new ArrayList<>();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            ids.add(((MenuItem) items.getAdapter().getItem(i)).getItemId());
        }
        return ids;
    }

    private static void choose(View menuButton, int itemId) {
        ListView items = popup(menuButton);
        // Clicks the item at the position its id has in the popup.
        items.performItemClick(null, itemIds(items).indexOf(itemId), 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void stopCodeInTheSearchBoxOpensTheStopWithItsArrivals() throws Exception {
        MainActivity activity = start();

        openStop(activity, "1001");

        assertEquals("Pl. Catalunya", text(activity, R.id.stop_name));
        // The stand-in sends two arrivals of 24 and two of V17, and every one shows
        ListView arrivals = activity.findViewById(R.id.stop_lines_and_times);
        List<String> lines = new ArrayList<>();
        for (int i = 0; i < arrivals.getChildCount(); i++) {
            lines.add(((TextView) arrivals.getChildAt(i).findViewById(R.id.arrivals_list_id)).getText().toString());
        }
        // Sorted so the check covers which arrivals show, whatever their order.
        lines.sort(null);
        assertEquals(List.of("24", "24", "V17", "V17"), lines);
        assertTrue(text(activity, R.id.stop_last_updated).startsWith("Updated"));

        // The same stop again (as from the widget) leaves the screen as it is
        activity.openStop(new Stop(1001), "widget");
        shadowOf(Looper.getMainLooper()).idle();
        // The back stack still has one entry, so opening the same stop again added no screen.
        assertEquals(1, activity.getSupportFragmentManager().getBackStackEntryCount());

        // Tapping an arrival opens that line's LineFragment.
        arrivals.performItemClick(arrivals.getChildAt(0), 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(front(activity) instanceof LineFragment);
    }

    @Test
    public void letterInTheSearchBoxAsksForANumber() throws Exception {
        MainActivity activity = start();

        search(activity, "a");

        // A letter gives a toast asking for a number and leaves the main screen on top.
        assertEquals(activity.getString(R.string.search_please_enter), ShadowToast.getTextOfLatestToast());
        assertTrue(front(activity) instanceof MainFragment);
    }

    @Test
    public void failedRefreshShowsTheLocalLinesAndTheWarningThatExplainsIt() throws Exception {
        MainActivity activity = start();
        openStop(activity, "1001");
        // The server stops after the first load, so the refresh below cannot reach it.
        stopServer();

        ((StopFragment) front(activity)).onRefresh();
        waitFor(() -> activity.findViewById(R.id.warning_layout).getVisibility() == View.VISIBLE);

        assertEquals(activity.getString(R.string.stop_warning_no_connection), text(activity, R.id.stop_warning_text));
        ListView arrivals = activity.findViewById(R.id.stop_lines_and_times);
        // With no arrivals fetched, the list shows the stop's lines from the local data, here only
        // 24.
        assertEquals(1, arrivals.getChildCount());
        assertEquals("24", ((TextView) arrivals.getChildAt(0).findViewById(R.id.arrivals_list_id)).getText().toString());

        // The warning's button opens ServerProblemDialogFragment.
        activity.findViewById(R.id.stop_warning_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getSupportFragmentManager().getFragments().stream()
                .anyMatch(fragment -> fragment instanceof ServerProblemDialogFragment));
    }

    /**
     * Checks the stop's warning, then the explanation in the dialog that its button opens.
     */
    private static void assertWarning(MainActivity activity, int warning, int explanation) {
        assertEquals(activity.getString(warning), text(activity, R.id.stop_warning_text));
        activity.findViewById(R.id.stop_warning_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The latest dialog is the one the button just opened.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(explanation),
                ((TextView) dialog.findViewById(R.id.server_problem_current_status_explanation)).getText().toString());
        // Dismissed and idled so that a later call reads a new dialog, not this one.
        dialog.dismiss();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void eachStopWarnsOfTheDataSourcesOfItsCompanies() throws Exception {
        // 24's company is obsolete, T5's unavailable and H12's has turned its arrival times off
        MainActivity activity = start("src/test/resources/data_sources.json");

        openStop(activity, "1002");
        // Stop 1002's warning text and dialog explanation both come from its companies' data
        // sources.
        assertWarning(activity, R.string.stop_warning_obsolete_datasource, R.string.server_problem_some_datasource_unavailable);
        back(activity);

        openStop(activity, "2001");
        // When the company has turned times off, the button starts an intent whose data is the
        // company's page instead of opening a dialog.
        assertEquals(activity.getString(R.string.stop_warning_disabled_by_company), text(activity, R.id.stop_warning_text));
        activity.findViewById(R.id.stop_warning_button).performClick();
        assertEquals("https://busnord.example/arrival-times", shadowOf(activity).getNextStartedActivity().getDataString());
        back(activity);

        // The only company is obsolete
        stopServer();
        // The same activity runs on against the new file, so the next open reads the new
        // data-source state.
        startServer("src/test/resources/data_sources_all_obsolete.json");
        openStop(activity, "1001");
        assertWarning(activity, R.string.stop_warning_no_datasource_available,
                R.string.server_problem_no_datasource_available_but_there_is_data);
    }

    @Test
    public void favoriteAddedFromTheStopIsListedRenamedAndRecoloured() throws Exception {
        MainActivity activity = start();
        openStop(activity, "1001");

        shadowOf(activity).clickMenuItem(R.id.menu_favorite);
        shadowOf(Looper.getMainLooper()).idle();
        // Adding shows a snackbar with the stop's name and swaps the toolbar item for
        // menu_unfavorite.
        assertEquals("Pl. Catalunya added to favourites", text(activity, com.google.android.material.R.id.snackbar_text));
        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        assertNull(menu.findItem(R.id.menu_favorite));
        assertNotNull(menu.findItem(R.id.menu_unfavorite));
        back(activity);

        RecyclerView favorites = tab(activity, 1, R.id.favorites_list);
        assertRows(favorites, R.id.favorite_stations_list_name, "Pl. Catalunya");

        choose(favorites.getChildAt(0).findViewById(R.id.favorite_stations_menu), R.id.menu_favorite_rename);
        // The rename action's dialog is the latest one shown.
        AlertDialog rename = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) rename.findViewById(R.id.rename_favorite_stop)).setText("Home");
        rename.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertRows(favorites, R.id.favorite_stations_list_name, "Home");
        // Stored under its own column, where a query by name finds it
        assertEquals(1, LocalDatabaseHelper.getHelper().getFavoriteStopDao().queryBuilder()
                .where().eq(FavoriteStop.FIELD_CUSTOM_NAME, "Home").countOf());

        choose(favorites.getChildAt(0).findViewById(R.id.favorite_stations_menu), R.id.menu_favorite_set_color);
        ViewGroup palette = ShadowDialog.getLatestDialog().findViewById(R.id.change_favorite_stop_color_picker);
        // Palette child 3 is expected to give favorite_color_4.
        palette.getChildAt(3).performClick();
        int color = ContextCompat.getColor(activity, R.color.favorite_color_4);
        // The card's background changes later, so the wait checks its colour before the assertion.
        waitFor(() -> ((CardView) favorites.getChildAt(0)).getCardBackgroundColor().getDefaultColor() == color);
        assertEquals(color, ((CardView) favorites.getChildAt(0)).getCardBackgroundColor().getDefaultColor());

        favorites.getChildAt(0).performClick();
        waitFor(() -> front(activity) instanceof StopFragment);
        assertEquals("Pl. Catalunya", text(activity, R.id.stop_name));
        // Unfavouriting from the stop screen removes row 1001.
        shadowOf(activity).clickMenuItem(R.id.menu_unfavorite);
        assertFalse(LocalDatabaseHelper.getHelper().getFavoriteStopDao().idExists(1001));
    }

    @Test
    public void favoriteMovedByDraggingKeepsItsPlaceWhenTheListReloads() throws Exception {
        MainActivity activity = start();
        // The three stops are added in this order, and the list below shows them in the same
        // order.
        addToFavorites(activity, "1003");
        addToFavorites(activity, "2001");
        addToFavorites(activity, "1001");
        RecyclerView favorites = tab(activity, 1, R.id.favorites_list);
        assertRows(favorites, R.id.favorite_stations_list_name, "Pg. de Gràcia - Aragó", "Pl. Espanya", "Pl. Catalunya");

        // Long press on the last card and drag it up over the one before
        View card = favorites.getChildAt(2);
        float x = card.getLeft() + card.getWidth() / 2f;
        float y = card.getTop() + card.getHeight() / 2f;
        long time = SystemClock.uptimeMillis();
        // A DOWN event then a long click start the drag; ten moves of 0.15 card heights raise it
        // 1.5 heights, past the middle of the card above, so the two swap.
        favorites.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
        card.performLongClick();
        for (int step = 1; step <= 10; step++) {
            favorites.dispatchTouchEvent(MotionEvent.obtain(time, time + step * 10, MotionEvent.ACTION_MOVE,
                    x, y - step * card.getHeight() * 0.15f, 0));
        }
        favorites.dispatchTouchEvent(MotionEvent.obtain(time, time + 200, MotionEvent.ACTION_UP,
                x, y - card.getHeight() * 1.5f, 0));
        assertRows(favorites, R.id.favorite_stations_list_name, "Pg. de Gràcia - Aragó", "Pl. Catalunya", "Pl. Espanya");

        // Deleting the first row leaves the other two, with the snackbar's undo action still open.
        choose(favorites.getChildAt(0).findViewById(R.id.favorite_stations_menu), R.id.menu_favorite_delete);
        assertRows(favorites, R.id.favorite_stations_list_name, "Pl. Catalunya", "Pl. Espanya");

        // Undo puts it back and reloads the list from the database
        activity.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        // Waits for the third row to return before checking order.
        waitFor(() -> favorites.getChildCount() == 3);
        assertRows(favorites, R.id.favorite_stations_list_name, "Pg. de Gràcia - Aragó", "Pl. Catalunya", "Pl. Espanya");

        // A reload that leaving the app cuts short runs again on coming back
        choose(favorites.getChildAt(0).findViewById(R.id.favorite_stations_menu), R.id.menu_favorite_delete);
        // With tasks held, the reload the undo starts cannot finish before the activity is paused
        // and stopped; after it resumes, the held tasks run and the list must still show all three
        // in order.
        holdTasks();
        activity.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        controller.pause().stop();
        controller.start().resume();
        runHeldTasks();
        assertRows(favorites, R.id.favorite_stations_list_name, "Pg. de Gràcia - Aragó", "Pl. Catalunya", "Pl. Espanya");
    }

    @Test
    public void historyListsTheOpenedStopsAndOffersToAddOnlyNewFavorites() throws Exception {
        MainActivity activity = start();
        addToFavorites(activity, "1001");
        // 3002 is opened but not made a favourite, unlike 1001.
        openStop(activity, "3002");
        back(activity);

        RecyclerView history = tab(activity, 2, R.id.recent_stops_list);
        // The most recently opened stop is listed first.
        assertRows(history, R.id.latest_stations_list_name, "La Farinera", "Pl. Catalunya");
        // Pl. Catalunya is already a favourite, so its popup lacks the add item.
        assertFalse(itemIds(popup(history.getChildAt(1).findViewById(R.id.latest_stations_menu)))
                .contains(R.id.menu_latest_add_to_favorites));

        choose(history.getChildAt(0).findViewById(R.id.latest_stations_menu), R.id.menu_latest_add_to_favorites);
        // Adding from history stores stop 3002 as a favourite.
        assertTrue(LocalDatabaseHelper.getHelper().getFavoriteStopDao().idExists(3002));

        choose(history.getChildAt(0).findViewById(R.id.latest_stations_menu), R.id.menu_latest_delete);
        // Deleting the history row leaves only Pl. Catalunya.
        assertRows(history, R.id.latest_stations_list_name, "Pl. Catalunya");

        history.getChildAt(0).performClick();
        waitFor(() -> front(activity) instanceof StopFragment);
        assertEquals("Pl. Catalunya", text(activity, R.id.stop_name));
    }

    @Test
    public void historyOffRecordsNothingAndHasNoTab() throws Exception {
        // Set before start() so the setting is in place when the activity builds its tabs.
        SharedPreferencesUtils.setBoolean("stop_history_enabled", false);
        MainActivity activity = start();

        openStop(activity, "1001");
        back(activity);

        // Two tabs, against three with history on in MainActivityTest.
        assertEquals(2, ((TabLayout) activity.findViewById(R.id.sliding_tabs)).getTabCount());
        // Opening a stop with history off stores no row.
        assertEquals(0, LocalDatabaseHelper.getHelper().getRecentStopDao().countOf());
    }
}
