/*
 * Checks the main screen's map tab through the marker views drawn inside the map fragment, with
 * native graphics so marker bitmaps have real pixels to sample. launch() builds the activity,
 * finds the SupportMapFragment nested in the MapFragment tab of the main container, then waits for
 * the extended map and its first markers. markerViews() reads the first child of the map view as
 * the marker layer, and markerView() picks one by its content description. Tests that need a
 * certain view store a camera position before launch(), and the first test checks that the map
 * saves where it was left.
 */
package cat.ereza.properbusbcn;

import android.Manifest;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import cat.ereza.properbusbcn.database.entities.Line;
import cat.ereza.properbusbcn.database.entities.Stop;
import cat.ereza.properbusbcn.ui.activities.MainActivity;
import cat.ereza.properbusbcn.ui.fragments.MapFragment;
import cat.ereza.properbusbcn.utils.Constants;
import cat.ereza.properbusbcn.utils.SharedPreferencesUtils;
import cat.ereza.properbusbcn.utils.SyncUtils;

import com.androidmapsextensions.GoogleMap;
import com.androidmapsextensions.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import host.SystemSync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The main screen's map tab: the stops on the map stand-in, tapped through the views it shows.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapTest extends AppTest {

    /**
     * The application context, used for preferences, colours and strings.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private MainActivity activity;
    /**
     * Filled by the async map callback in launch(); null until then.
     */
    private GoogleMap map;

    /**
     * Walks main fragment, then MapFragment tab, then the child tagged map_fragment; returns null
     * while the tab is not attached, which launch() waits out.
     */
    private SupportMapFragment mapFragment() {
        Fragment main = activity.getSupportFragmentManager().findFragmentById(R.id.main_container);
        for (Fragment tab : main.getChildFragmentManager().getFragments()) {
            if (tab instanceof MapFragment) {
                return (SupportMapFragment) tab.getChildFragmentManager().findFragmentByTag("map_fragment");
            }
        }
        return null;
    }

    /**
     * Launches the app and waits for the map tab to show the stops.
     */
    private void launch() throws Exception {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> mapFragment() != null && mapFragment().getView() != null);
        mapFragment().getExtendedMapAsync(readyMap -> map = readyMap);
        waitFor(() -> map != null && !map.getMarkers().isEmpty());
    }

    /**
     * The marker views the map shows: single stops carry their name as description.
     */
    private List<View> markerViews() {
        // The map view's first child is taken as the marker layer; only ImageView children are
        // kept, so other views placed there are skipped.
        ViewGroup markerLayer = (ViewGroup) ((ViewGroup) mapFragment().getView()).getChildAt(0);
        List<View> views = new ArrayList<>();
        for (int i = 0; i < markerLayer.getChildCount(); i++) {
            if (markerLayer.getChildAt(i) instanceof ImageView) {
                views.add(markerLayer.getChildAt(i));
            }
        }
        return views;
    }

    /**
     * Matches by content description, which single stops carry as their name; throws an
     * AssertionError when no view has it.
     */
    private View markerView(String title) {
        for (View view : markerViews()) {
            if (title.equals(view.getContentDescription())) {
                return view;
            }
        }
        throw new AssertionError("no marker " + title);
    }

    /**
     * Samples the pixel at the bitmap's centre, for example (24, 24) in a 48 by 48 icon, so icons
     * are told apart by colour; the casts assume an ImageView showing a BitmapDrawable.
     */
    private static int centrePixel(View markerView) {
        Bitmap bitmap = ((BitmapDrawable) ((ImageView) markerView).getDrawable()).getBitmap();
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
    }

    @Test
    public void allStopsStartInOneClusterThatATapZoomsInto() throws Exception {
        launch();

        CameraPosition start = map.getCameraPosition();
        // With no saved position the camera starts on the default latitude and the no-location
        // zoom.
        assertEquals(Constants.BARCELONA_LATITUDE, start.target.latitude, 1e-6);
        assertEquals(Constants.DEFAULT_ZOOM_NO_LOCATION, start.zoom, 0);
        // All 15 stops form one cluster at this zoom: one view, whose displayed marker holds the
        // 15 markers.
        assertEquals(15, map.getMarkers().size());
        assertEquals(1, markerViews().size());
        assertEquals(15, map.getDisplayedMarkers().get(0).getMarkers().size());

        // Tapping the cluster zooms in until it splits, so the wait ends when more than one view
        // shows.
        markerViews().get(0).performClick();
        waitFor(() -> markerViews().size() > 1);

        CameraPosition zoomed = map.getCameraPosition();
        assertTrue(zoomed.zoom > start.zoom);
        // The next map opens where this one was left
        CameraPosition saved = SharedPreferencesUtils.getLastMapPosition(context);
        // Each value of the saved position matches the zoomed camera to within 1e-5.
        assertEquals(zoomed.target.latitude, saved.target.latitude, 1e-5);
        assertEquals(zoomed.target.longitude, saved.target.longitude, 1e-5);
        assertEquals(zoomed.zoom, saved.zoom, 1e-5);

        // Moved by hand, the map no longer follows the user, in the button's usual colour
        mapFragment().getView().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        FloatingActionButton locateMe = activity.findViewById(R.id.locate_me_fab);
        assertEquals(context.getColor(R.color.primary_fab_color), locateMe.getSupportImageTintList().getDefaultColor());
    }

    @Test
    public void aStopOpensFromItsInfoWindow() throws Exception {
        // Between the bus stop Gran Via - Glòries and the tram stop Glòries, 130 m apart
        SharedPreferencesUtils.setLastMapPosition(context,
                new CameraPosition(new LatLng(41.40262, 2.18685), 17, 0, 0));
        launch();

        // Each stop shows the icon of its type: red for buses, green for trams
        assertEquals(0xffd32f2f, centrePixel(markerView("Gran Via - Glòries")));
        // Found by its name, as the tram stop's single-marker view.
        View tramMarker = markerView("Glòries");
        assertEquals(0xff2e7d32, centrePixel(tramMarker));

        // Tapping a single marker shows its info window inside the map view, with the stop's name
        // and a grid of its lines.
        tramMarker.performClick();
        waitFor(() -> mapFragment().getView().findViewById(R.id.map_info_window_title) != null);
        TextView title = mapFragment().getView().findViewById(R.id.map_info_window_title);
        assertEquals("Glòries", title.getText().toString());
        GridView lines = mapFragment().getView().findViewById(R.id.map_info_window_lines);
        assertEquals("T5", ((Line) lines.getAdapter().getItem(0)).getId());

        ((View) title.getParent().getParent()).performClick();
        // The title's grandparent is clicked as the window's clickable root; this opens stop 3001.
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("stop_fragment") != null);
        Fragment stopFragment = activity.getSupportFragmentManager().findFragmentByTag("stop_fragment");
        assertEquals(3001, ((Stop) stopFragment.getArguments().getSerializable("stop")).getId());
    }

    @Test
    public void locateMeWithoutALocationSaysSo() throws Exception {
        // Permission is granted, but no location fix is available, so the button can only report
        // that.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        launch();

        activity.findViewById(R.id.locate_me_fab).performClick();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);

        assertEquals(context.getString(R.string.map_location_not_available), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void stopsTooNearToSplitAreChosenFromADialog() throws Exception {
        // The server and sync run before launch(), so the stops checked below are those the sync
        // brings in.
        startServer();
        SyncUtils.startSyncro(false);
        SystemSync.run(context, SyncUtils.getAccount(BuildConfig.SYNC_ACCOUNT_TYPE, BuildConfig.SYNC_ACCOUNT_NAME),
                BuildConfig.SYNC_AUTHORITY);
        // At El Carmel's terminus, where the arrivals and departures stops stand 4 m apart
        SharedPreferencesUtils.setLastMapPosition(context,
                new CameraPosition(new LatLng(41.4215, 2.1552), 21, 0, 0));
        launch();

        // Even at zoom 21 only one view shows, so tapping it cannot split the pair by zooming and
        // opens a choice dialog.
        assertEquals(1, markerViews().size());
        markerViews().get(0).performClick();
        // The dialog lives in the manager that holds MapFragment's parent, not in the activity's
        // own manager.
        FragmentManager fragmentManager = mapFragment().getParentFragment().getParentFragmentManager();
        waitFor(() -> fragmentManager.findFragmentByTag("MapSelectStopDialogFragment") != null);
        DialogFragment dialog = (DialogFragment) fragmentManager.findFragmentByTag("MapSelectStopDialogFragment");
        ViewGroup stops = dialog.getDialog().findViewById(R.id.map_select_stop_list);
        // Row index 2 of the dialog's list is read as the second stop's name.
        TextView secondName = stops.getChildAt(2).findViewById(R.id.map_select_stop_name);
        assertEquals("Santuari del Carmel (sortides)", secondName.getText().toString());

        // Choosing that row opens stop 1008.
        stops.getChildAt(2).performClick();
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("stop_fragment") != null);
        Fragment stopFragment = activity.getSupportFragmentManager().findFragmentByTag("stop_fragment");
        assertEquals(1008, ((Stop) stopFragment.getArguments().getSerializable("stop")).getId());
    }
}
