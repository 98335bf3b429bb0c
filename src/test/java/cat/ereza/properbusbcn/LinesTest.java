/*
 * Drives MainActivity under Robolectric from the drawer's routes item into the lines list, then
 * into one line's tabbed routes. It checks the rows each RecyclerView binds, the search filter,
 * the markers on the line's map and the stop that a row opens. Each test builds its own activity
 * and reads the top of R.id.main_container through front(), so every check sees whichever screen
 * the last action put there. The map field is set only by the async map callback, so it stays null
 * until the waits below see it filled.
 */
package cat.ereza.properbusbcn;

import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cat.ereza.properbusbcn.database.DatabaseHelper;
import cat.ereza.properbusbcn.database.entities.Line;
import cat.ereza.properbusbcn.database.entities.Route;
import cat.ereza.properbusbcn.database.entities.Stop;
import cat.ereza.properbusbcn.ui.activities.MainActivity;
import cat.ereza.properbusbcn.ui.fragments.LineFragment;
import cat.ereza.properbusbcn.ui.fragments.LinesFragment;
import cat.ereza.properbusbcn.ui.fragments.MainFragment;
import cat.ereza.properbusbcn.ui.fragments.RouteFragment;

import com.androidmapsextensions.GoogleMap;
import com.androidmapsextensions.Marker;
import com.androidmapsextensions.SupportMapFragment;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The lines screen and a line's routes, as a list of stops and on the map stand-in.
 */
public class LinesTest extends AppTest {

    /**
     * Set by openLines or directly by a test before front() or any helper that reaches through it
     * runs, since front() dereferences it.
     */
    private MainActivity activity;
    /**
     * Filled only by the getExtendedMapAsync callback; the wait before reading markers tests it
     * for null first.
     */
    private GoogleMap map;

    /**
     * The fragment currently in the main container, or null when there is none, which is why the
     * waits test instanceof before calling getView().
     */
    private Fragment front() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.main_container);
    }

    /**
     * Collects the text of the view with this id from each attached child, in child order, so only
     * rows the list has laid out are counted.
     */
    private static List<String> texts(RecyclerView list, int id) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            // The cast assumes every row holds a TextView under this id; a row without one ends
            // the test with a NullPointerException.
            texts.add(((TextView) list.getChildAt(i).findViewById(id)).getText().toString());
        }
        return texts;
    }

    /**
     * Reaches the lines screen through the drawer menu, as a user would, and returns its list only
     * once rows are attached, so the first texts() call sees bound items.
     */
    private RecyclerView openLines() throws Exception {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        NavigationView navigationView = activity.findViewById(R.id.navigation_view);
        navigationView.getMenu().performIdentifierAction(R.id.menu_routes, 0);
        // All three parts are needed: LinesFragment may not be on top yet, its view may not exist
        // yet, and its adapter may not have filled.
        waitFor(() -> front() instanceof LinesFragment && front().getView() != null
                && ((RecyclerView) front().getView().findViewById(R.id.all_lines_list)).getChildCount() > 0);
        return front().getView().findViewById(R.id.all_lines_list);
    }

    /**
     * Routes count as ready when the line fragment's normal_layout turns visible; getView() is
     * called unchecked once LineFragment is on top.
     */
    private void waitForRoutes() throws Exception {
        waitFor(() -> front() instanceof LineFragment
                && front().getView().findViewById(R.id.normal_layout).getVisibility() == View.VISIBLE);
    }

    /**
     * Finds the RouteFragment child whose PARAM_ROUTE argument carries this id, for example
     * "24-1", and returns its stop list; a missing route fails the test with an AssertionError.
     */
    private RecyclerView routeList(String routeId) {
        for (Fragment fragment : front().getChildFragmentManager().getFragments()) {
            if (fragment instanceof RouteFragment && routeId.equals(
                    ((Route) fragment.getArguments().getSerializable(RouteFragment.PARAM_ROUTE)).getId())) {
                return fragment.getView().findViewById(R.id.route_list);
            }
        }
        throw new AssertionError("no route " + routeId);
    }

    @Test
    public void linesAreListedAndFiltered() throws Exception {
        RecyclerView list = openLines();
        assertEquals(List.of("24", "H12", "T5"), texts(list, R.id.lines_list_id));
        assertEquals(List.of("Operated by TMB", "Operated by TMB", "Operated by TRAM"), texts(list, R.id.lines_list_company));

        // Opening search swaps the collapsed toolbar item for a text box; typing filters the list
        // without a confirm step.
        shadowOf(activity).clickMenuItem(R.id.menu_search_collapsed);
        waitFor(() -> activity.findViewById(R.id.action_search_text) != null);
        ((EditText) activity.findViewById(R.id.action_search_text)).setText("GLORIES");
        // "GLORIES" keeps two of the three lines, so the wait ends on the child count reaching 2.
        waitFor(() -> list.getChildCount() == 2);
        assertEquals(List.of("H12", "T5"), texts(list, R.id.lines_list_id));

        // Back closes the filter, then (with the menu toggle back) leaves the lines screen
        activity.onBackPressed();
        // With the box open, the first back clears the filter, bringing back all three rows and
        // removing the search view.
        waitFor(() -> list.getChildCount() == 3);
        assertNull(activity.findViewById(R.id.action_search_text));
        activity.onBackPressed();
        waitFor(() -> front() instanceof MainFragment);
        assertTrue(front() instanceof MainFragment);
    }

    @Test
    public void aLineShowsEachRouteInOrderAndOnTheMap() throws Exception {
        openLines().getChildAt(0).performClick();
        waitForRoutes();

        TabLayout tabs = front().getView().findViewById(R.id.sliding_tabs);
        // One tab per route; each tab's custom view is a TextView with the route's ends.
        assertEquals(2, tabs.getTabCount());
        assertEquals("Pl. Lesseps → Pl. Catalunya", ((TextView) tabs.getTabAt(1).getCustomView()).getText().toString());
        RecyclerView steps = routeList("24-1");
        // The list gets no real window here, so it is measured 480 px wide and laid out 10000 px
        // tall to make it attach a row for each of the six stops before texts() reads them.
        steps.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED);
        steps.layout(0, 0, 480, 10000);
        assertEquals(List.of("Pl. Catalunya", "Gran Via - Pg. de Gràcia", "Pg. de Gràcia - Aragó",
                "Diagonal - Pg. de Gràcia", "Gran de Gràcia - Fontana", "Pl. Lesseps"), texts(steps, R.id.routes_list_stop_name));
        // A stop lists the other lines to change to
        GridView transfers = steps.getChildAt(1).findViewById(R.id.routes_list_stop_lines);
        assertEquals(1, transfers.getAdapter().getCount());
        assertEquals("H12", ((Line) transfers.getAdapter().getItem(0)).getId());

        // The floating button switches the line screen from its lists to its map, which is found
        // by tag in the line fragment's child manager.
        front().getView().findViewById(R.id.switch_fab).performClick();
        SupportMapFragment mapFragment = (SupportMapFragment) front().getChildFragmentManager().findFragmentByTag("map_fragment");
        mapFragment.getExtendedMapAsync(readyMap -> map = readyMap);
        // Six markers, one per stop; the titles are compared below in marker order against the
        // list's rows in order.
        waitFor(() -> map != null && map.getMarkers().size() == 6);
        List<String> titles = new ArrayList<>();
        for (Marker marker : map.getMarkers()) {
            titles.add(marker.getTitle());
        }
        assertEquals(texts(steps, R.id.routes_list_stop_name), titles);

        // Pressing the button again brings back the lists, so the second row's card can be tapped;
        // it opens stop 1002.
        front().getView().findViewById(R.id.switch_fab).performClick();
        steps.getChildAt(1).findViewById(R.id.routes_list_card_view).performClick();
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("stop_fragment") != null);
        Fragment stopFragment = activity.getSupportFragmentManager().findFragmentByTag("stop_fragment");
        assertEquals(1002, ((Stop) stopFragment.getArguments().getSerializable("stop")).getId());
    }

    @Test
    public void aStopOnSeveralRoutesGetsTheDialogAndComesToTheTop() throws Exception {
        // The line is opened directly through the activity with a stop, not through the drawer.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Line line = DatabaseHelper.getHelper().getLineDao().queryForId("24");

        // Pl. Lesseps ends the first route and starts the second: that one is shown
        activity.openLine(line, DatabaseHelper.getHelper().getStopDao().queryForId(1006));
        waitForRoutes();
        // Stop 1006 ends route 0 and starts route 1; tab 1 is selected and no choice dialog is
        // shown.
        assertEquals(1, ((TabLayout) front().getView().findViewById(R.id.sliding_tabs)).getSelectedTabPosition());
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("StopOnMultipleRoutesDialogFragment"));

        // Gran Via - Pg. de Gràcia is on the way of both
        activity.openLine(line, DatabaseHelper.getHelper().getStopDao().queryForId(1002));
        // Stop 1002 lies along both routes, so the choice dialog appears while tab 0 stays
        // selected.
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("StopOnMultipleRoutesDialogFragment") != null);
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("StopOnMultipleRoutesDialogFragment"));
        assertEquals(0, ((TabLayout) front().getView().findViewById(R.id.sliding_tabs)).getSelectedTabPosition());
        RecyclerView steps = routeList("24-1");
        // Route 24-1 scrolls so that the row at position 1, the stop's row, is the first visible
        // one.
        waitFor(() -> ((LinearLayoutManager) steps.getLayoutManager()).findFirstVisibleItemPosition() == 1);
        assertEquals(1, ((LinearLayoutManager) steps.getLayoutManager()).findFirstVisibleItemPosition());
    }
}
