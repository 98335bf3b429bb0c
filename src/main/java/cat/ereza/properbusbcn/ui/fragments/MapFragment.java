/*
 * Shows every stored stop as a marker on a clustered Google map, or a fallback panel with a fix-it
 * button when Play Services is unusable. onCreateView creates or reuses a child map fragment
 * tagged "map_fragment", and setupInitialMap wires its listeners, moves the camera to the last
 * saved position and starts LoadStopsAsyncTask, whose onPostExecute adds the markers. The
 * listeners share hasMovedMap, hasOpenedNearestMarker, firstTimeMap and displayedStop. They decide
 * whether the camera follows the user's location, whether the nearest stop opens on its own, and
 * which info window reopens after markers reload; onSaveInstanceState keeps all four across
 * recreation.
 */
package cat.ereza.properbusbcn.ui.fragments;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.Fragment;

import cat.ereza.properbusbcn.R;
import cat.ereza.properbusbcn.database.DatabaseHelper;
import cat.ereza.properbusbcn.database.entities.Line;
import cat.ereza.properbusbcn.database.entities.Stop;
import cat.ereza.properbusbcn.ui.activities.MainActivity;
import cat.ereza.properbusbcn.ui.adapters.MapLinesAdapter;
import cat.ereza.properbusbcn.utils.AnalyticsHelper;
import cat.ereza.properbusbcn.utils.Constants;
import cat.ereza.properbusbcn.utils.EntityUtils;
import cat.ereza.properbusbcn.utils.MapClusterOptionsProvider;
import cat.ereza.properbusbcn.utils.SharedPreferencesUtils;
import cat.ereza.properbusbcn.utils.UIUtils;

import com.androidmapsextensions.ClusteringSettings;
import com.androidmapsextensions.GoogleMap;
import com.androidmapsextensions.Marker;
import com.androidmapsextensions.MarkerOptions;
import com.androidmapsextensions.OnMapReadyCallback;
import com.androidmapsextensions.SupportMapFragment;
import com.androidmapsextensions.utils.LatLngUtils;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class MapFragment extends Fragment {
    /**
     * Bundle keys, written in onSaveInstanceState and read back in onCreateView when the child map
     * already exists.
     */
    private static final String STATE_HAS_MOVED_MAP = "hasMovedMap";
    private static final String STATE_HAS_OPENED_NEAREST_MARKER = "hasOpenedNearestMarker";
    private static final String STATE_FIRST_TIME_MAP = "firstTimeMap";
    private static final String STATE_DISPLAYED_STOP = "displayedStop";
    /**
     * Both request codes get the same handling in onRequestPermissionsResult; only their source
     * differs, the first launch or the locate-me button.
     */
    private static final int REQUEST_PERMISSIONS_INITIAL = 1;
    private static final int REQUEST_PERMISSIONS_MANUAL = 2;

    private boolean hasMovedMap; // Set when the user touches the map.
    /**
     * Becomes true once openNearestMarker finds any non-flat marker, even one outside the visible
     * region, so the automatic opening happens at most once.
     */
    private boolean hasOpenedNearestMarker;
    /**
     * True only for a freshly created map; the first camera-change callback just clears it, so
     * openNearestMarker can run only from the second camera change on.
     */
    private boolean firstTimeMap;
    /**
     * Stop whose info window the user last opened, either by tapping a marker or through
     * openNearestMarker; a tap on empty map clears it, and onPostExecute uses it to reopen the
     * window after markers reload.
     */
    private Stop displayedStop;
    /**
     * Nulled by the task itself when it finishes or is cancelled; onDestroyView cancels it if it
     * is still set.
     */
    private LoadStopsAsyncTask loadStopsAsyncTask;
    private FloatingActionButton locateMeFab;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_map, container, false);

        locateMeFab = view.findViewById(R.id.locate_me_fab);
        UIUtils.applyRightWindowInsetsToFabAndNonAdBottom(
                locateMeFab, 16);

        // Pressing the button turns following back on by clearing hasMovedMap, then switches the
        // button to its locked look before checking the permission.
        locateMeFab.setOnClickListener(clickedView -> {
            hasMovedMap = false;
            locateMeFab.setImageResource(R.drawable.ic_vector_location_locked);
            locateMeFab.setSupportImageTintList(ColorStateList.valueOf(
                    ContextCompat.getColor(requireActivity(), R.color.primary_fab_color_active)));
            int locationPermission = ContextCompat.checkSelfPermission(requireActivity(),
                    Manifest.permission.ACCESS_FINE_LOCATION);
            // With the permission held, the location layer is enabled and the camera zooms to the
            // current fix; getMyLocation can still be null before a fix arrives, hence the toast.
            // Without it, a request is made and onRequestPermissionsResult takes over.
            if (locationPermission == PackageManager.PERMISSION_GRANTED) {
                SupportMapFragment mapFragment = (SupportMapFragment) getChildFragmentManager()
                        .findFragmentByTag("map_fragment");
                mapFragment.getExtendedMapAsync(googleMap -> {
                    //noinspection MissingPermission
                    googleMap.setMyLocationEnabled(true);
                    Location location = googleMap.getMyLocation();
                    if (location != null) {
                        googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(
                                new LatLng(location.getLatitude(), location.getLongitude()), Constants.DEFAULT_ZOOM_LOCATION));
                    } else {
                        Toast.makeText(requireActivity(), R.string.map_location_not_available,
                                Toast.LENGTH_SHORT).show();
                    }
                });
            } else {
                requestPermissions(new String[]
                                {Manifest.permission.ACCESS_FINE_LOCATION},
                        REQUEST_PERMISSIONS_MANUAL);
            }
        });

        // Any result other than SUCCESS shows the fallback panel instead of a map.
        int servicesAvailableResult = GoogleApiAvailability.getInstance()
                .isGooglePlayServicesAvailable(requireActivity());
        if (servicesAvailableResult == ConnectionResult.SUCCESS) {
            // Elements to be populated in the map
            SupportMapFragment mapFragment = (SupportMapFragment) getChildFragmentManager()
                    .findFragmentByTag("map_fragment");
            // No child map yet means a first creation, so every tracking flag starts fresh and the
            // button starts locked, since following is on.
            if (mapFragment == null) {
                // New map: reset the state
                hasMovedMap = false;
                hasOpenedNearestMarker = false;
                firstTimeMap = true;
                displayedStop = null;
                locateMeFab.setImageResource(R.drawable.ic_vector_location_locked);
                locateMeFab.setSupportImageTintList(ColorStateList.valueOf(
                        ContextCompat.getColor(requireActivity(),
                                R.color.primary_fab_color_active)));

                GoogleMapOptions options = new GoogleMapOptions()
                        .compassEnabled(true)
                        .mapType(GoogleMap.MAP_TYPE_NORMAL)
                        .mapToolbarEnabled(false)
                        .zoomControlsEnabled(false);
                mapFragment = SupportMapFragment.newInstance(options);
                setupInitialMap(mapFragment);
                getChildFragmentManager().beginTransaction().replace(R.id.map_fragment_container,
                        mapFragment, "map_fragment").commit();
            } else {
                // The restored flags set the button look again: unlocked if the user had panned,
                // locked otherwise.
                if (savedInstanceState != null) {
                    // The map fragment already exists and there is saved state. Restore it.
                    hasMovedMap = savedInstanceState.getBoolean(STATE_HAS_MOVED_MAP);
                    hasOpenedNearestMarker = savedInstanceState.getBoolean(
                            STATE_HAS_OPENED_NEAREST_MARKER);
                    displayedStop = (Stop) savedInstanceState.getSerializable(
                            STATE_DISPLAYED_STOP);
                    firstTimeMap = savedInstanceState.getBoolean(STATE_FIRST_TIME_MAP);
                    if (hasMovedMap) {
                        locateMeFab.setImageResource(R.drawable.ic_vector_location_not_locked);
                        locateMeFab.setSupportImageTintList(
                                ColorStateList.valueOf(ContextCompat.getColor(
                                        requireActivity(), R.color.primary_fab_color)));
                    } else {
                        locateMeFab.setImageResource(R.drawable.ic_vector_location_locked);
                        locateMeFab.setSupportImageTintList(
                                ColorStateList.valueOf(ContextCompat.getColor(
                                        requireActivity(), R.color.primary_fab_color_active)));
                    }
                    // The retained child map still needs listeners bound to this fragment instance
                    // and a new stop load, so setup runs again on it.
                    setupInitialMap(mapFragment);
                } else if (mapFragment.getView() == null) {
                    // The map fragment exists but has no view and there is no saved state.
                    // Create it again.
                    GoogleMapOptions options = new GoogleMapOptions()
                            .compassEnabled(true)
                            .mapType(GoogleMap.MAP_TYPE_NORMAL)
                            .mapToolbarEnabled(false)
                            .zoomControlsEnabled(false);
                    mapFragment = SupportMapFragment.newInstance(options);
                    setupInitialMap(mapFragment);
                    getChildFragmentManager().beginTransaction().replace(
                            R.id.map_fragment_container, mapFragment, "map_fragment").commit();
                }
            }
            // We need the map view to be attached in order to add views on top.
            // Final variable for use in the lambda:
            SupportMapFragment finalMapFragment = mapFragment;
            // Posting defers the overlay until the map fragment's view exists; isAdded guards
            // against the fragment leaving before the runnable runs.
            view.post(() -> {
                if (isAdded()) {
                    View overlayView = new FrameLayout(requireActivity());
                    overlayView.setBackgroundColor(ContextCompat.getColor(requireActivity(),
                            android.R.color.transparent));
                    // The transparent overlay sees every touch first and returns false so the map
                    // still gets it. Any touch stops following and blocks the automatic
                    // nearest-stop opening.
                    overlayView.setOnTouchListener((touchView, event) -> {
                        hasMovedMap = true;
                        locateMeFab.setImageResource(R.drawable.ic_vector_location_not_locked);
                        locateMeFab.setSupportImageTintList(ColorStateList.valueOf(
                                ContextCompat.getColor(requireActivity(), R.color.primary_fab_color)));
                        return false;
                    });
                    if (finalMapFragment.getView() != null) {
                        ((ViewGroup) finalMapFragment.getView()).addView(overlayView,
                                new ViewGroup.LayoutParams(
                                        ViewGroup.LayoutParams.MATCH_PARENT,
                                        ViewGroup.LayoutParams.MATCH_PARENT));
                    }

                }
            });
        } else {
            // Hide the location FAB and show the no-services layout
            locateMeFab.setVisibility(View.INVISIBLE);
            // Fallback path: the button's action depends on whether Play Services is only disabled
            // or missing or outdated.
            view.findViewById(R.id.map_no_play_services_layout).setVisibility(View.VISIBLE);
            // A map created on an earlier pass, while services still worked, would otherwise stay
            // under the panel.
            Fragment mapFragment = getChildFragmentManager().findFragmentById(
                    R.id.map_fragment_container);
            if (mapFragment != null) {
                // Map may have been created previously
                getChildFragmentManager().beginTransaction().remove(mapFragment).commit();
            }

            TextView unavailableText = view.findViewById(R.id.map_no_play_services_text);
            Button unavailableButton = view.findViewById(R.id.map_no_play_services_button);
            // A disabled service is sent to its app-details settings screen; a device with no
            // handler for that screen gets a toast instead.
            if (servicesAvailableResult == ConnectionResult.SERVICE_DISABLED) {
                unavailableText.setText(R.string.map_play_services_disabled_text);
                unavailableButton.setText(R.string.map_play_services_disabled_action);
                unavailableButton.setOnClickListener(clickedView -> {
                    try {
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        intent.setData(Uri.parse("package:" + Constants.GOOGLE_PLAY_SERVICES_PACKAGE));
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(requireActivity(), R.string.settings_unavailable,
                                Toast.LENGTH_SHORT).show();
                    }
                });
            } else {
                unavailableText.setText(R.string.map_play_services_not_available_text);
                unavailableButton.setText(R.string.map_play_services_not_available_action);
                // The market intent is pinned to the Play Store package and started only if
                // resolveActivity finds a handler, so a missing store yields a toast rather than
                // an exception.
                unavailableButton.setOnClickListener(clickedView -> {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(Constants.GOOGLE_PLAY_SERVICES_MARKET_LINK));
                    intent.setPackage("com.android.vending");
                    AnalyticsHelper.trackEvent(AnalyticsHelper.ACTION_UPDATE_GOOGLE_PLAY_SERVICES);
                    if (requireActivity().getPackageManager().resolveActivity(intent, 0) != null) {
                        startActivity(intent);
                    } else {
                        Toast.makeText(requireActivity(), R.string.play_store_unavailable,
                                Toast.LENGTH_SHORT).show();
                    }
                });
            }
        }

        return view;
    }

    /**
     * Runs once the map is ready. It sets padding, style, clustering and every listener, then
     * moves the camera to the saved position, starts the stop load and handles the first
     * permission request. The listeners read and write the shared tracking fields.
     */
    private void setupInitialMap(SupportMapFragment mapFragment) {
        // setupInitialMap() is called either if the map fragment is new, or if it is being
        // restored.
        mapFragment.getExtendedMapAsync(googleMap -> {
            // Side insets from system bars and the display cutout pad the map on the left and
            // right; the top padding stays 0. The bottom is padded only for premium users, because
            // others have an ad there. The insets are returned unconsumed.
            ViewCompat.setOnApplyWindowInsetsListener(mapFragment.getView(),
                    (fragmentView, insets) -> {
                        Insets systemInsets = insets.getInsets(
                                WindowInsetsCompat.Type.systemBars()
                                | WindowInsetsCompat.Type.displayCutout());
                        mapFragment.getExtendedMapAsync(new OnMapReadyCallback() {
                            @Override
                            public void onMapReady(GoogleMap googleMap) {
                                googleMap.setPadding(
                                        systemInsets.left,
                                        0,
                                        systemInsets.right,
                                        // Premium users have no bottom ad, so pad for the
                                        // system bars.
                                        UIUtils.isPremium() ? systemInsets.bottom : 0);
                            }
                        });
                        return insets;
                    });
            // Request insets so that the listener gets invoked
            ViewCompat.requestApplyInsets(mapFragment.getView());
            // The raw style resource follows the current night mode.
            googleMap.setMapStyle(MapStyleOptions.loadRawResourceStyle(
                    requireActivity(), UIUtils.isNightMode(requireActivity())?
                            R.raw.map_style_dark : R.raw.map_style));
            // Nearby markers merge into clusters drawn by MapClusterOptionsProvider; clusterSize
            // is 96, and addMarkersDynamically lets the library add markers as they come into
            // view.
            googleMap.setClustering(
                    new ClusteringSettings()
                            .clusterOptionsProvider(new MapClusterOptionsProvider(getResources()))
                            .clusterSize(96)
                            .addMarkersDynamically(true));
            // The built-in location button is off because locateMeFab does that job.
            googleMap.getUiSettings().setMyLocationButtonEnabled(false);

            // Keep the user centered until manually moving the map
            googleMap.setOnMyLocationChangeListener(location -> {
                if (!hasMovedMap) {
                    // moveCamera also fires the camera-change listener, so each location update
                    // while following can lead to openNearestMarker.
                    googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(
                            new LatLng(location.getLatitude(), location.getLongitude()), Constants.DEFAULT_ZOOM_LOCATION));
                }
            });

            // Every camera change, whether from the user or from code, stores the position, so the
            // next setup starts where the map was left.
            googleMap.setOnCameraChangeListener(cameraPosition -> {
                if (firstTimeMap) {
                    firstTimeMap = false;
                } else {
                    // Open nearest marker only after first camera movement.
                    if (!hasMovedMap && !hasOpenedNearestMarker) {
                        openNearestMarker(googleMap);
                    }
                }
                SharedPreferencesUtils.setLastMapPosition(requireActivity(), cameraPosition);
            });
            // getInfoWindow returns the same view as getInfoContents, so the custom layout
            // replaces the whole default window frame.
            googleMap.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
                @Override
                public View getInfoWindow(Marker marker) {
                    return getInfoContents(marker);
                }

                @Override
                public View getInfoContents(Marker marker) {
                    if (getActivity() == null || marker == null) {
                        return null;
                    }
                    View rootView = View.inflate(getActivity(), R.layout.map_info_window, null);
                    Stop markerStop = (Stop) marker.getData();

                    // Stop name
                    TextView title = rootView.findViewById(R.id.map_info_window_title);
                    title.setText(marker.getTitle());

                    // Stop number
                    TextView stopNoTextView = rootView.findViewById(
                            R.id.map_info_window_bus_stop_no);
                    // The stop number comes from the Stop held as the marker's data, not from the
                    // title.
                    stopNoTextView.setText(getString(R.string.bus_stop_no, markerStop.getId()));

                    // Stop lines
                    List<Line> lines = EntityUtils.getLinesFromStop(markerStop);
                    MapLinesAdapter linesAdapter = new MapLinesAdapter(lines);
                    GridView linesGrid = rootView.findViewById(R.id.map_info_window_lines);
                    linesGrid.setAdapter(linesAdapter);

                    return rootView;
                }
            });
            // Tapping empty map forgets the open stop, so a later marker reload does not reopen
            // it.
            googleMap.setOnMapClickListener(latLng -> displayedStop = null);
            googleMap.setOnInfoWindowClickListener(marker -> {
                Stop markerStop = (Stop) marker.getData();
                ((MainActivity) requireActivity()).openStop(markerStop, AnalyticsHelper.VALUE_SOURCE_STOP_MAP);
            });
            // Returning true consumes the tap, so the library neither centers the map nor shows an
            // info window. Only plain markers return false and get the default window.
            googleMap.setOnMarkerClickListener(marker -> {
                if (isAdded() && marker != null) {
                    if (marker.isCluster()) {
                        List<Marker> containedMarkers = marker.getMarkers();
                        LatLngBounds.Builder latLngBoundsBuilder = LatLngBounds.builder();
                        for (Marker containedMarker : containedMarkers) {
                            latLngBoundsBuilder.include(containedMarker.getPosition());
                        }
                        // The bounds enclose every stop in the cluster. Its size, from
                        // UIUtils.getDistanceOfLatLngBounds, picks zooming when above 8 and a pick
                        // list otherwise. For example, two stops on opposite sides of one street
                        // give a small value and open the selection dialog.
                        LatLngBounds latLngBounds = latLngBoundsBuilder.build();
                        // Zoom into a spread out cluster, otherwise let the user pick a stop
                        if (UIUtils.getDistanceOfLatLngBounds(latLngBounds) > 8) {
                            googleMap.animateCamera(CameraUpdateFactory.newLatLngBounds(
                                    latLngBounds, getResources().getDimensionPixelSize(
                                            R.dimen.map_cluster_padding)));
                        } else {
                            // getFragmentManager() can be null once the fragment is detached; the
                            // dialog is then skipped but the tap is still consumed.
                            if (getFragmentManager() != null) {
                                // Too near stops, let the user select one
                                List<Stop> containedStops = new ArrayList<>();
                                for (Marker containedMarker : containedMarkers) {
                                    containedStops.add((Stop) containedMarker.getData());
                                }
                                MapSelectStopDialogFragment.newInstance(containedStops)
                                        .show(getFragmentManager(),
                                                "MapSelectStopDialogFragment");
                            }
                        }
                        return true;
                    } else {
                        // We will want to recover this stop after loading the markers again.
                        displayedStop = (Stop) marker.getData();
                    }
                }
                return false;
            });
            // Move map before adding stops
            googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(
                    SharedPreferencesUtils.getLastMapPosition(requireActivity())));
            // Load stops
            loadStopsAsyncTask = new LoadStopsAsyncTask(googleMap);
            // The thread-pool executor runs the database query in parallel instead of queueing it
            // behind other AsyncTasks on the default serial executor.
            loadStopsAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            // The stored flag makes the automatic first-run request happen only once while the
            // permission is missing. Clearing it once the permission is held means a later
            // revocation triggers one new request.
            if (ContextCompat.checkSelfPermission(requireActivity(),
                    Manifest.permission.ACCESS_FINE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED) {
                SharedPreferencesUtils.setBoolean(
                        "initial_permission_requested", false);
                //noinspection MissingPermission
                googleMap.setMyLocationEnabled(true);
            } else if (!SharedPreferencesUtils.getBoolean(
                    "initial_permission_requested", false)) {
                SharedPreferencesUtils.setBoolean(
                        "initial_permission_requested", true);
                requestPermissions(
                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                        REQUEST_PERMISSIONS_INITIAL);
            }
        });
    }

    @Override
    public void onDestroyView() {
        // Cancelling with interruption stops the task from adding markers to a map whose view is
        // gone; the task's onCancelled then nulls the field.
        if (loadStopsAsyncTask != null) {
            loadStopsAsyncTask.cancel(true);
        }
        super.onDestroyView();
    }

    @SuppressLint("StaticFieldLeak")
    private class LoadStopsAsyncTask extends AsyncTask<Void, Void, List<Stop>> {
        private final GoogleMap googleMap;

        public LoadStopsAsyncTask(GoogleMap googleMap) {
            this.googleMap = googleMap;
        }

        protected List<Stop> doInBackground(Void... params) {
            try {
                // A database failure is rethrown unchecked, so it is not caught anywhere in this
                // class.
                return DatabaseHelper.getHelper().getStopDao().queryForAll();
            } catch (SQLException e) {
                throw new RuntimeException(e);
            }
        }

        protected void onCancelled() {
            loadStopsAsyncTask = null;
        }

        protected void onPostExecute(List<Stop> loadedStops) {
            loadStopsAsyncTask = null;

            // A detached fragment drops the loaded stops, since requireActivity in addItemsToMap
            // would throw.
            if (isAdded()) {

                addItemsToMap(googleMap, loadedStops);

                // Reopen the info window of the previously displayed stop
                if (displayedStop != null) {
                    // Only markers currently shown on their own are searched, with stops matched
                    // by id. If the remembered stop sits inside a cluster, no window opens.
                    for (Marker marker : googleMap.getDisplayedMarkers()) {
                        if (!marker.isCluster() && (displayedStop.getId() == (
                                (Stop) marker.getData()).getId())) {
                            marker.showInfoWindow();
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Scans every marker and keeps the non-flat one closest to the camera target. For example,
     * markers 120 and 40 units away leave the 40 one. Its window opens only if it lies in the
     * visible region, but hasOpenedNearestMarker is set whenever a candidate exists, so an
     * off-screen nearest stop is never retried.
     */
    protected void openNearestMarker(GoogleMap googleMap) {
        Marker nearestMarker = null;
        float minDist = Float.MAX_VALUE;
        float dist;
        List<Marker> markers = googleMap.getMarkers();
        LatLng cameraPosition = googleMap.getCameraPosition().target;
        for (Marker marker : markers) {
            dist = LatLngUtils.distanceBetween(marker.getPosition(), cameraPosition);
            if (dist < minDist) {
                if (!marker.isFlat()) {
                    minDist = dist;
                    nearestMarker = marker;
                }
            }
        }
        // Only if a marker was found
        if (nearestMarker != null) {
            hasOpenedNearestMarker = true;
            // First make sure that the map is showing that marker, which might not be the case!
            LatLngBounds bounds = googleMap.getProjection().getVisibleRegion().latLngBounds;
            if (bounds.contains(nearestMarker.getPosition())) {
                displayedStop = (Stop) nearestMarker.getData();
                nearestMarker.showInfoWindow();
            }
        }
    }

    /**
     * The two icons are built once and shared by all markers. Stops missing either coordinate get
     * no marker, tram stops get the tram icon and all other types the bus icon, and anchor 0.5,0.5
     * centers each icon on its point.
     */
    private void addItemsToMap(GoogleMap googleMap, List<Stop> stops) {
        BitmapDescriptor busMarker = UIUtils.getBitmapDescriptorFromVector(requireActivity(),
                R.drawable.ic_vector_poi_bus, getResources().getDimensionPixelSize(
                        R.dimen.map_poi_size), null);
        BitmapDescriptor tramMarker = UIUtils.getBitmapDescriptorFromVector(requireActivity(),
                R.drawable.ic_vector_poi_tram, getResources().getDimensionPixelSize(
                        R.dimen.map_poi_size), null);
        for (Stop stop : stops) {
            if (stop.getLatitude() != null && stop.getLongitude() != null) {
                googleMap.addMarker(new MarkerOptions()
                        .position(new LatLng(stop.getLatitude(), stop.getLongitude()))
                        .title(stop.getName())
                        .data(stop)
                        .icon(stop.getType() == Stop.StopType.TRAM ? tramMarker : busMarker)
                        .anchor(0.5f, 0.5f));
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(STATE_HAS_MOVED_MAP, hasMovedMap);
        outState.putBoolean(STATE_HAS_OPENED_NEAREST_MARKER, hasOpenedNearestMarker);
        outState.putBoolean(STATE_FIRST_TIME_MAP, firstTimeMap);
        // displayedStop may be null, which is stored and read back as null.
        outState.putSerializable(STATE_DISPLAYED_STOP, displayedStop);
    }

    /**
     * Both request codes are handled alike; an empty grantResults, as when the request is
     * interrupted, is ignored. A grant enables the location layer and recenters without changing
     * zoom. A denial with no rationale to show means the user chose never to be asked, so the long
     * message shows.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        if (((requestCode == REQUEST_PERMISSIONS_MANUAL) ||
                (requestCode == REQUEST_PERMISSIONS_INITIAL)) &&
                (grantResults.length != 0)) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                SupportMapFragment mapFragment = (SupportMapFragment) getChildFragmentManager()
                        .findFragmentByTag("map_fragment");
                mapFragment.getExtendedMapAsync(googleMap -> {
                    //noinspection MissingPermission
                    googleMap.setMyLocationEnabled(true);
                    Location location = googleMap.getMyLocation();
                    if (location != null) {
                        googleMap.animateCamera(CameraUpdateFactory.newLatLng(
                                new LatLng(location.getLatitude(), location.getLongitude())));
                    }
                });
            } else if (!shouldShowRequestPermissionRationale(
                    Manifest.permission.ACCESS_FINE_LOCATION)) {
                Toast.makeText(requireActivity(),
                        R.string.error_permission_location_denied_forever,
                        Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(requireActivity(),
                        R.string.error_permission_location_denied,
                        Toast.LENGTH_SHORT).show();
            }
        }
    }
}
