/*
 * Shows the routes of one bus line, loaded from the database on a background task, either as one
 * tab per route in a view pager or drawn on a map as stop markers joined by a polyline in the
 * line's colour. onCreate reads the arguments and any saved state, onCreateView builds the views
 * and the map, and onResume starts the load while the state is still LOADING. The task fills the
 * routes list it shares with the pager adapter and then calls applyLayoutState, which picks the
 * first tab from the stop passed in. The selected tab, view mode, follow-location flag, open info
 * window and last fitted route live in fields and are saved across recreation. A touch on the map
 * leaves follow mode and the locate button enters it again.
 */
package cat.ereza.properbusbcn.ui.fragments;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.util.TypedValue;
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
import androidx.core.util.Pair;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import cat.ereza.properbusbcn.R;
import cat.ereza.properbusbcn.database.DatabaseHelper;
import cat.ereza.properbusbcn.database.entities.Line;
import cat.ereza.properbusbcn.database.entities.Route;
import cat.ereza.properbusbcn.database.entities.RouteStep;
import cat.ereza.properbusbcn.database.entities.Stop;
import cat.ereza.properbusbcn.ui.activities.MainActivity;
import cat.ereza.properbusbcn.ui.adapters.MapLinesAdapter;
import cat.ereza.properbusbcn.utils.AnalyticsHelper;
import cat.ereza.properbusbcn.utils.Constants;
import cat.ereza.properbusbcn.utils.EntityUtils;
import cat.ereza.properbusbcn.utils.LayoutState;
import cat.ereza.properbusbcn.utils.SharedPreferencesUtils;
import cat.ereza.properbusbcn.utils.UIUtils;

import com.androidmapsextensions.ClusteringSettings;
import com.androidmapsextensions.GoogleMap;
import com.androidmapsextensions.Marker;
import com.androidmapsextensions.MarkerOptions;
import com.androidmapsextensions.OnMapReadyCallback;
import com.androidmapsextensions.PolylineOptions;
import com.androidmapsextensions.SupportMapFragment;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.tabs.TabLayout;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Contains the route fragments of a specific line with a deep link to a stop.
 * The routes can be shown as a list or on a map.
 */
public class LineFragment extends Fragment {

    /**
     * Request code for the location permission asked from the locate button;
     * onRequestPermissionsResult ignores any other code.
     */
    private static final int REQUEST_PERMISSIONS_MANUAL = 2;

    /**
     * Bundle keys for onSaveInstanceState. onCreate reads the tab, layout state, routes and view
     * mode; onCreateView reads the map flags only when a map fragment already exists and there is
     * saved state.
     */
    private static final String STATE_SELECTED_TAB = "selectedTab";
    private static final String STATE_LAYOUT_STATE = "layoutState";
    private static final String STATE_ROUTES = "routes";
    private static final String STATE_IS_ON_MAP = "isOnMap";
    private static final String STATE_HAS_MOVED_MAP = "hasMovedMap";
    private static final String STATE_DISPLAYED_STOP = "displayedStop";
    private static final String STATE_DISPLAYED_ROUTE_ID = "displayedRouteId";

    /**
     * Argument keys read in onCreate. The line is used for the title, the query and the polyline
     * colour; the stop may be null, and then the first route tab is chosen.
     */
    public static final String PARAM_STOP = "stop";
    public static final String PARAM_LINE = "line";

    private Stop stop; // Stop to show info about
    private Line line;

    // Layout and form
    private ViewPager viewPager;
    private TabLayout slidingTabLayout;
    /**
     * applyLayoutState keeps exactly one of these three visible, according to layoutState.
     */
    private View loadingView, emptyView, normalView;
    /**
     * Built in onCreate around the same routes list object held by this fragment, so refilling
     * that list and calling notifyDataSetChanged is enough to update the pages.
     */
    private SectionsPagerAdapter sectionsPagerAdapter;
    private View mapContainer;
    private FloatingActionButton switchFab;
    private FloatingActionButton locateMeFab;

    /**
     * Held so onPause can cancel a running load; null when no load is pending.
     */
    private LoadRoutesAsyncTask loadRoutesAsyncTask;

    /**
     * Index of the shown route tab, or -1 while none has been chosen, in which case
     * applyLayoutState picks one from the stop.
     */
    private int selectedTab;
    private LayoutState layoutState;
    /**
     * Created once in onCreate or restored from state, then only cleared and refilled, never
     * reassigned, because the pager adapter keeps a reference to it.
     */
    private ArrayList<Route> routes;
    private boolean isOnMap;
    /**
     * True when the user has touched the map or a new map fragment was created; false after the
     * locate button. While false, location changes move the camera and route redraws do not fit
     * the camera to the route.
     */
    private boolean hasMovedMap;
    /**
     * Set from the Play Services check in onCreateView; when false, the locate button is never
     * shown.
     */
    private boolean isMapAvailable;
    /**
     * Stop whose marker was last tapped, so its info window can be opened again after the map is
     * redrawn; cleared on a map tap, a page change or a change of route.
     */
    private Stop displayedStop;
    /**
     * Id of the route the camera was last fitted to; displayRouteOnMap compares it with the route
     * being drawn to decide whether to fit again.
     */
    private String displayedRouteId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments() must be non-null here; both values come from the bundle built with the
        // PARAM_ keys.
        stop = (Stop) getArguments().getSerializable(PARAM_STOP);
        line = (Line) getArguments().getSerializable(PARAM_LINE);
        if (savedInstanceState != null) {
            layoutState = (LayoutState) savedInstanceState.getSerializable(STATE_LAYOUT_STATE);
            selectedTab = savedInstanceState.getInt(STATE_SELECTED_TAB);
            // Unchecked cast: the list was stored by onSaveInstanceState as the same ArrayList
            // type.
            routes = (ArrayList<Route>) savedInstanceState.getSerializable(STATE_ROUTES);
            isOnMap = savedInstanceState.getBoolean(STATE_IS_ON_MAP);
        } else {
            layoutState = LayoutState.LOADING;
            // -1 tells applyLayoutState that no tab has been chosen yet, so the stop decides the
            // first tab.
            selectedTab = -1;
            routes = new ArrayList<>();
            isOnMap = false;
        }
        // Child fragment manager, so the route pages are nested in this fragment and recreated
        // with it.
        sectionsPagerAdapter = new SectionsPagerAdapter(getChildFragmentManager(), routes, stop);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_line, container, false);
        loadingView = rootView.findViewById(R.id.loading_layout);
        emptyView = rootView.findViewById(R.id.empty_layout);
        normalView = rootView.findViewById(R.id.normal_layout);
        viewPager = rootView.findViewById(R.id.pager);
        viewPager.setAdapter(sectionsPagerAdapter);
        // Keep all the route pages in memory
        viewPager.setOffscreenPageLimit(Integer.MAX_VALUE);
        // Tabs are bound to the pager only in applyLayoutState, once the routes are loaded.
        slidingTabLayout = rootView.findViewById(R.id.sliding_tabs);
        mapContainer = rootView.findViewById(R.id.map_fragment_container);
        switchFab = rootView.findViewById(R.id.switch_fab);
        locateMeFab = rootView.findViewById(R.id.locate_me_fab);

        // Since the layout is drawn behind the system bars, padding is added so that
        // content is not laid out behind them
        UIUtils.applyHorizontalWindowInsetsToViewWithLeftRightPaddingAndNonAdBottom(loadingView, 0, 0, 0);
        UIUtils.applyHorizontalWindowInsetsToViewWithLeftRightPaddingAndNonAdBottom(emptyView, 0, 0, 0);
        UIUtils.applyHorizontalWindowInsetsToViewWithLeftRightPadding(slidingTabLayout, 0, 0);

        // The FABs get a margin that takes the window insets into account
        UIUtils.applyRightWindowInsetsToFab(locateMeFab, 16);
        UIUtils.applyRightWindowInsetsToFabAndNonAdBottom(switchFab, 16);

        // false means a view recreated in the NORMAL state keeps the tab in selectedTab instead of
        // choosing again from the stop.
        applyLayoutState(false);

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // nothing to do here
            }

            @Override
            public void onPageSelected(int position) {
                // Keeping selectedTab in step with the pager lets the map, saved state and later
                // redraws use the shown route.
                selectedTab = position;
                if (isOnMap) {
                    // The tapped stop belongs to the previous route, so its info window must not
                    // be reopened on the new one.
                    displayedStop = null;
                    displayRouteOnMap(routes.get(selectedTab), false, false);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // nothing to do here
            }
        });

        switchFab.setOnClickListener(view -> {
            // Only the flag changes here; applySwitchLayout swaps the visible views and, on the
            // map, redraws the route.
            isOnMap = !isOnMap;
            if (isOnMap) {
                AnalyticsHelper.trackEvent(AnalyticsHelper.ACTION_TOGGLE_ROUTE_VIEW, AnalyticsHelper.PARAM_TYPE, AnalyticsHelper.VALUE_TYPE_MAP);
            } else {
                AnalyticsHelper.trackEvent(AnalyticsHelper.ACTION_TOGGLE_ROUTE_VIEW, AnalyticsHelper.PARAM_TYPE, AnalyticsHelper.VALUE_TYPE_LIST);
            }
            applySwitchLayout(false);
        });

        locateMeFab.setOnClickListener(view -> {
            // Enters follow mode: with hasMovedMap false, the location listener set in
            // setupInitialMap moves the camera and displayRouteOnMap stops fitting the route
            // bounds.
            hasMovedMap = false;
            locateMeFab.setImageResource(R.drawable.ic_vector_location_locked);
            locateMeFab.setSupportImageTintList(ColorStateList.valueOf(ContextCompat.getColor(requireActivity(), R.color.primary_fab_color_active)));
            if (ContextCompat.checkSelfPermission(requireActivity(), Manifest.permission.ACCESS_FINE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED) {
                // The button is only visible when the map is available, and then the map fragment
                // has been added under this tag.
                SupportMapFragment mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentByTag("map_fragment");
                mapFragment.getExtendedMapAsync(googleMap -> {
                    googleMap.setMyLocationEnabled(true);
                    Location myLocation = googleMap.getMyLocation();
                    if (myLocation != null) {
                        googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(myLocation.getLatitude(), myLocation.getLongitude()), Constants.DEFAULT_ZOOM_LOCATION_ON_ROUTE));
                    } else {
                        Toast.makeText(requireActivity(), R.string.map_location_not_available, Toast.LENGTH_SHORT).show();
                    }
                });

            } else {
                // The answer arrives in onRequestPermissionsResult, which then turns on the
                // location layer.
                requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_PERMISSIONS_MANUAL);
            }
        });

        // The result selects between building the map and showing the Play Services explanation
        // with its action button.
        int status = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(requireActivity());
        // Setup map
        SupportMapFragment mapFragment;
        // Passed down to applySwitchLayout: true makes the first camera fit jump, false animates
        // it.
        boolean instantlyMove = false;
        if (status == ConnectionResult.SUCCESS) {
            isMapAvailable = true;
            mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentByTag("map_fragment");
            // First creation of the map. hasMovedMap is true and displayedRouteId is null, so the
            // first displayRouteOnMap call sees a new route id and fits the camera to it.
            if (mapFragment == null) {
                hasMovedMap = true;
                displayedStop = null;
                displayedRouteId = null;
                locateMeFab.setImageResource(R.drawable.ic_vector_location_not_locked);
                locateMeFab.setSupportImageTintList(ColorStateList.valueOf(ContextCompat.getColor(requireActivity(), R.color.primary_fab_color)));
                mapFragment = SupportMapFragment.newInstance(new GoogleMapOptions()
                        .compassEnabled(true)
                        .mapType(GoogleMap.MAP_TYPE_NORMAL)
                        .mapToolbarEnabled(false)
                        .zoomControlsEnabled(false));
                setupInitialMap(mapFragment, instantlyMove);
                getChildFragmentManager().beginTransaction().replace(R.id.map_fragment_container, mapFragment, "map_fragment").commit();
            } else {
                // Recreation with an existing map fragment: the camera flags and the look of the
                // locate button are restored to match them.
                if (savedInstanceState != null) {
                    hasMovedMap = savedInstanceState.getBoolean(STATE_HAS_MOVED_MAP);
                    displayedStop = (Stop) savedInstanceState.getSerializable(STATE_DISPLAYED_STOP);
                    displayedRouteId = savedInstanceState.getString(STATE_DISPLAYED_ROUTE_ID);
                    if (hasMovedMap) {
                        locateMeFab.setImageResource(R.drawable.ic_vector_location_not_locked);
                        locateMeFab.setSupportImageTintList(ColorStateList.valueOf(ContextCompat.getColor(requireActivity(), R.color.primary_fab_color)));
                    } else {
                        locateMeFab.setImageResource(R.drawable.ic_vector_location_locked);
                        locateMeFab.setSupportImageTintList(ColorStateList.valueOf(ContextCompat.getColor(requireActivity(), R.color.primary_fab_color_active)));
                    }
                    // The listeners and map padding are set again on the existing map, bound to
                    // the current fields and views.
                    setupInitialMap(mapFragment, instantlyMove);
                } else {
                    // Without saved state but with an existing fragment, a fragment that has no
                    // view cannot host the touch overlay or the insets listener, so a new one is
                    // committed. instantlyMove is then set to true and passed on to
                    // applySwitchLayout, so the first fit jumps instead of animating.
                    if (mapFragment.getView() == null) {
                        // The map fragment was found but has no view, so it is replaced by a new one
                        mapFragment = SupportMapFragment.newInstance(new GoogleMapOptions()
                                .compassEnabled(true)
                                .mapType(GoogleMap.MAP_TYPE_NORMAL)
                                .mapToolbarEnabled(false)
                                .zoomControlsEnabled(false));
                        setupInitialMap(mapFragment, instantlyMove);
                        getChildFragmentManager().beginTransaction().replace(R.id.map_fragment_container, mapFragment, "map_fragment").commit();
                        instantlyMove = true;
                    }
                }
            }

            // A transparent view over the map detects the user touches
            SupportMapFragment finalMapFragment = mapFragment;
            // Posted because the fragment was just committed and its view may not exist yet;
            // isAdded skips the work if this fragment was removed before the runnable ran.
            rootView.post(() -> {
                if (isAdded()) {
                    // Prepare a view that will float over the map
                    FrameLayout touchView = new FrameLayout(requireActivity());
                    // A transparent overlay added as the last child sits above the map and sees
                    // every touch first.
                    touchView.setBackgroundColor(ContextCompat.getColor(requireActivity(), android.R.color.transparent));
                    touchView.setOnTouchListener((v, event) -> {
                        // Any touch leaves follow mode, so location updates stop moving the camera
                        // and the locate button shows the unlocked icon.
                        hasMovedMap = true;
                        locateMeFab.setImageResource(R.drawable.ic_vector_location_not_locked);
                        locateMeFab.setSupportImageTintList(ColorStateList.valueOf(ContextCompat.getColor(requireActivity(), R.color.primary_fab_color)));
                        return false; // Do not consume, or it won't reach the map!
                    });

                    // Add it to the map container (after all of the views)
                    ((ViewGroup) finalMapFragment.getView()).addView(touchView, new ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT));
                }
            });
        } else {
            // Without Play Services the map cannot be shown, so the locate button is hidden and an
            // explanation with an action is shown in the map area.
            isMapAvailable = false;
            locateMeFab.setVisibility(View.INVISIBLE);
            rootView.findViewById(R.id.map_no_play_services_layout).setVisibility(View.VISIBLE);
            TextView mapNoPlayServicesText = rootView.findViewById(R.id.map_no_play_services_text);
            Button actionButton = rootView.findViewById(R.id.map_no_play_services_button);
            // A disabled service opens the app details settings of the Play Services package; any
            // other status opens the store link.
            if (status == ConnectionResult.SERVICE_DISABLED) {
                mapNoPlayServicesText.setText(R.string.map_play_services_disabled_text);
                actionButton.setText(R.string.map_play_services_disabled_action);
                actionButton.setOnClickListener(v -> {
                    // The settings screen may not exist on some devices, so the failure is
                    // reported with a toast instead of crashing.
                    try {
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        intent.setData(Uri.parse("package:" + Constants.GOOGLE_PLAY_SERVICES_PACKAGE));
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(requireActivity(), R.string.settings_unavailable, Toast.LENGTH_SHORT).show();
                    }
                });
            } else {
                mapNoPlayServicesText.setText(R.string.map_play_services_not_available_text);
                actionButton.setText(R.string.map_play_services_not_available_action);
                actionButton.setOnClickListener(v -> {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(Constants.GOOGLE_PLAY_SERVICES_MARKET_LINK));
                    AnalyticsHelper.trackEvent(AnalyticsHelper.ACTION_UPDATE_GOOGLE_PLAY_SERVICES);
                    // resolveActivity returns null when no app can open the link, and then a toast
                    // is shown.
                    if (requireActivity().getPackageManager().resolveActivity(intent, 0) != null) {
                        startActivity(intent);
                    } else {
                        Toast.makeText(requireActivity(), R.string.play_store_unavailable, Toast.LENGTH_SHORT).show();
                    }
                });
            }
        }
        // Also runs when the map is unavailable, so the switch button and the container match
        // isOnMap from the start.
        applySwitchLayout(instantlyMove);

        return rootView;
    }

    /**
     * Switches between the list layout and the map layout
     */
    private void applySwitchLayout(boolean instantlyMove) {
        // The map branch redraws the selected route with refitMap true; the posted call runs after
        // the pending view work.
        if (isOnMap) {
            // Posted so that displayRouteOnMap runs after the pending view work
            viewPager.post(() -> displayRouteOnMap(routes.get(selectedTab), true, instantlyMove));
            // The switch button shows the view it leads to: the route icon while on the map, the
            // map icon while on the list.
            switchFab.setImageResource(R.drawable.ic_vector_route);
            switchFab.setContentDescription(getString(R.string.fab_show_route));
            // The locate button only makes sense with a working map.
            if (isMapAvailable) {
                locateMeFab.setVisibility(View.VISIBLE);
            }
            mapContainer.setVisibility(View.VISIBLE);
            viewPager.setVisibility(View.INVISIBLE);
        } else {
            switchFab.setImageResource(R.drawable.ic_vector_map);
            switchFab.setContentDescription(getString(R.string.fab_show_map));
            locateMeFab.setVisibility(View.INVISIBLE);
            mapContainer.setVisibility(View.INVISIBLE);
            viewPager.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Sets up the map once it is ready: window inset padding, a day or night style, no clustering,
     * the follow-location listener, the stop info window and the click listeners that track
     * displayedStop. It does not draw a route; displayRouteOnMap does.
     */
    private void setupInitialMap(SupportMapFragment mapFragment, boolean instantlyMove) {
        mapFragment.getExtendedMapAsync(googleMap -> {

            // The window insets are applied manually as padding of the map
            // (the bottom one only for premium users)
            ViewCompat.setOnApplyWindowInsetsListener(mapFragment.getView(), (v, windowInsets) -> {
                // Left and right come from the system bars and cutout; the top padding is always 0
                // and the bottom is used only for premium users.
                Insets mainInsets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
                // The map is fetched again so the padding is applied to the map each time new
                // insets arrive.
                mapFragment.getExtendedMapAsync(new OnMapReadyCallback() {
                    @Override
                    public void onMapReady(@NonNull GoogleMap googleMap) {
                        googleMap.setPadding(mainInsets.left, 0, mainInsets.right, UIUtils.isPremium() ? mainInsets.bottom : 0);
                    }
                });
                // The insets are returned unchanged, so they are not consumed here.
                return windowInsets;
            });
            // Asks for an insets pass so the padding is applied at once rather than on the next
            // layout change.
            ViewCompat.requestApplyInsets(mapFragment.getView());

            // The style resource follows the night mode of the activity.
            googleMap.setMapStyle(MapStyleOptions.loadRawResourceStyle(requireActivity(),
                    UIUtils.isNightMode(requireActivity()) ? R.raw.map_style_dark : R.raw.map_style));
            // With clustering and dynamic adding off, each route step marker is kept on the map,
            // so getDisplayedMarkers can find the tapped stop again.
            googleMap.setClustering(new ClusteringSettings().enabled(false).addMarkersDynamically(false));
            // The built-in button is hidden because the locate button plays its role.
            googleMap.getUiSettings().setMyLocationButtonEnabled(false);
            // Follow mode: each location update moves the camera only while the user has not
            // touched the map since the last locate press.
            googleMap.setOnMyLocationChangeListener(location -> {
                if (!hasMovedMap) {
                    googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(location.getLatitude(), location.getLongitude()), Constants.DEFAULT_ZOOM_LOCATION_ON_ROUTE));
                }
            });
            googleMap.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {

                @Override
                public View getInfoWindow(Marker marker) {
                    // Returning null keeps the default info window frame
                    return null;
                }

                @Override
                public View getInfoContents(Marker marker) {
                    // Returns null when the fragment is detached or no marker is given; otherwise
                    // the marker data must be a Stop, as set in displayRouteOnMap.
                    if (getActivity() != null) {
                        if (marker != null) {
                            View view = View.inflate(getActivity(), R.layout.map_info_window, null);
                            final Stop stop = (Stop) marker.getData();
                            TextView title = view.findViewById(R.id.map_info_window_title);
                            title.setText(marker.getTitle());
                            TextView busStopNo = view.findViewById(R.id.map_info_window_bus_stop_no);
                            // The stop id is formatted into the bus_stop_no string, and the grid
                            // lists the lines serving that stop.
                            busStopNo.setText(getString(R.string.bus_stop_no, stop.getId()));
                            List<Line> lines = EntityUtils.getLinesFromStop(stop);
                            MapLinesAdapter mapLinesAdapter = new MapLinesAdapter(lines);
                            GridView grid = view.findViewById(R.id.map_info_window_lines);
                            grid.setAdapter(mapLinesAdapter);
                            return view;
                        }
                    }
                    return null;
                }
            });

            // A tap on the map closes the info window, so it must not be reopened on the next
            // redraw.
            googleMap.setOnMapClickListener(latLng -> {
                displayedStop = null;
            });

            // Opens the stop screen through the host activity, which is cast to MainActivity.
            googleMap.setOnInfoWindowClickListener(marker -> {
                final Stop stop = (Stop) marker.getData();
                ((MainActivity) requireActivity()).openStop(stop, AnalyticsHelper.VALUE_SOURCE_STOP_ROUTE_MAP);
            });

            googleMap.setOnMarkerClickListener(marker -> {
                // Recorded so displayRouteOnMap can reopen this stop's info window after
                // redrawing.
                displayedStop = (Stop) marker.getData();
                return false; // returning false to not consume the event and get the default behavior
            });

            // The location layer is turned on only when the permission is already held; otherwise
            // the locate button asks for it.
            if (ContextCompat.checkSelfPermission(requireActivity(), Manifest.permission.ACCESS_FINE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED) {
                // The permission is already granted, so the initial request flag is cleared
                SharedPreferencesUtils.setBoolean("initial_permission_requested", false);
                googleMap.setMyLocationEnabled(true);
            }
        });
    }

    /**
     * Redraws the map for one route: clears it, adds a rotated marker per stop with coordinates, a
     * polyline through them and, when allowed, fits the camera. Does nothing if the map fragment
     * is not found.
     */
    private void displayRouteOnMap(Route route, boolean refitMap, boolean instantlyMove) {
        SupportMapFragment mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentByTag("map_fragment");
        if (mapFragment != null) {
            mapFragment.getExtendedMapAsync(googleMap -> {

                // Create polyline
                PolylineOptions polylineOptions = new PolylineOptions();
                // getBgColor must be a string that Color.parseColor accepts.
                polylineOptions.color(Color.parseColor(line.getBgColor()));
                LatLngBounds.Builder latLngBoundsBuilder = new LatLngBounds.Builder();

                // Add route stops as markers
                googleMap.clear();
                // Three icons are built once per draw and shared by all markers: a normal size for
                // middle stops, a larger start size for the first stop and an end drawable at that
                // size for the last.
                BitmapDescriptor poiForRoutes = UIUtils.getBitmapDescriptorFromVector(requireActivity(), R.drawable.ic_vector_poi_for_route, getResources().getDimensionPixelSize(R.dimen.map_poi_size_for_route), line);
                BitmapDescriptor poiForRoutesStartEnd = UIUtils.getBitmapDescriptorFromVector(requireActivity(), R.drawable.ic_vector_poi_for_route, getResources().getDimensionPixelSize(R.dimen.map_poi_size_for_route_startend), line);
                BitmapDescriptor poiForRoutesEnd = UIUtils.getBitmapDescriptorFromVector(requireActivity(), R.drawable.ic_vector_poi_for_route_end, getResources().getDimensionPixelSize(R.dimen.map_poi_size_for_route_startend), line);

                // Steps whose stop has no latitude or longitude are skipped.
                // This also allows to correctly calculate the rotation for each marker.
                ArrayList<RouteStep> routeSteps = new ArrayList<>();
                // Filtering first means the next step used for rotation always has coordinates,
                // and the first and last markers are the first and last located stops.
                for (RouteStep routeStep : route.getRouteSteps()) {
                    if (routeStep.getStop().getLatitude() != null && routeStep.getStop().getLongitude() != null) {
                        routeSteps.add(routeStep);
                    }
                }
                for (int i = 0; i < routeSteps.size(); i++) {
                    RouteStep routeStep = routeSteps.get(i);
                    BitmapDescriptor icon;
                    // The first index wins: with 3 located steps, index 0 gets the start icon, 2
                    // the end icon and 1 the normal one; a single step gets only the start icon.
                    if (i == 0) {
                        icon = poiForRoutesStartEnd;
                    } else if (i == routeSteps.size() - 1) {
                        icon = poiForRoutesEnd;
                    } else {
                        icon = poiForRoutes;
                    }
                    final Stop stop = routeStep.getStop();
                    float startRotation;
                    if (i < routeSteps.size() - 1) { // Not in the end step
                        Stop nextStop = routeSteps.get(i + 1).getStop();
                        // Angle in degrees of the vector from the next stop to this one, in raw
                        // latitude and longitude, negated. For a stop at (0,0) whose next stop is
                        // at (1,0), atan2(-1, 0) is -90 degrees, so the rotation is 90.
                        startRotation = -(float) Math.toDegrees(Math.atan2(stop.getLatitude() - nextStop.getLatitude(), stop.getLongitude() - nextStop.getLongitude()));
                    } else { // In the end step
                        // The last stop has no next stop, so its marker is not rotated.
                        startRotation = 0;
                    }
                    // Flat markers turn with the map, the centre anchor puts the icon on the stop,
                    // and the Stop in data is read back by the info window and click listeners.
                    googleMap.addMarker(new MarkerOptions()
                            .position(new LatLng(stop.getLatitude(), stop.getLongitude()))
                            .title(stop.getName())
                            .snippet(String.valueOf(stop.getId()))
                            .data(stop)
                            .icon(icon)
                            .rotation(startRotation)
                            .flat(true)
                            .anchor(0.5F, 0.5F));
                    // The polyline and the bounds get the same points, in route order.
                    polylineOptions.add(new LatLng(stop.getLatitude(), stop.getLongitude()));
                    latLngBoundsBuilder.include(new LatLng(stop.getLatitude(), stop.getLongitude()));
                }
                googleMap.addPolyline(polylineOptions);

                // Set bounds
                final LatLngBounds latLngBounds = latLngBoundsBuilder.build();
                // The camera is only fitted outside follow mode; in follow mode it stays with the
                // user's location.
                if (hasMovedMap) {
                    if (!route.getId().equals(displayedRouteId)) {
                        // Refit map if the selected route has changed, no matter 'refitMap' is false
                        displayedRouteId = route.getId();
                        // A different route makes the tapped stop stale, so no info window is
                        // reopened.
                        displayedStop = null;
                        if (instantlyMove) {
                            // 32 dp of padding converted to pixels, e.g. 64 px at a density of
                            // 2.0; moveCamera jumps, animateCamera animates.
                            googleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(latLngBounds, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 32, getResources().getDisplayMetrics())));
                        } else {
                            googleMap.animateCamera(CameraUpdateFactory.newLatLngBounds(latLngBounds, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 32, getResources().getDisplayMetrics())));
                        }
                    } else if (refitMap) {
                        // If the selected route is still the same, refit only if requested
                        if (instantlyMove) {
                            // Same route: this happens on the map switch, where refitMap is true,
                            // and not on page changes, where it is false.
                            googleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(latLngBounds, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 32, getResources().getDisplayMetrics())));
                        } else {
                            googleMap.animateCamera(CameraUpdateFactory.newLatLngBounds(latLngBounds, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 32, getResources().getDisplayMetrics())));
                        }
                    }
                }
                // Stops are matched by id because the marker data and displayedStop may be
                // different objects; only the first match is opened.
                if (displayedStop != null) {
                    for (Marker marker : googleMap.getDisplayedMarkers()) {
                        if (displayedStop.getId() == ((Stop) marker.getData()).getId()) {
                            marker.showInfoWindow();
                            break;
                        }
                    }
                }
            });
        }
    }

    /**
     * Applies the layout state.
     *
     * @param fromTask <tt>true</tt> if this method is invoked from the Async Task once the
     *                 search operation has ended; <tt>false</tt> otherwise.
     */
    private void applyLayoutState(boolean fromTask) {
        // Exactly one of the loading, empty and normal views is shown.
        switch (layoutState) {
            case LOADING:
                loadingView.setVisibility(View.VISIBLE);
                emptyView.setVisibility(View.GONE);
                normalView.setVisibility(View.GONE);
                break;
            case EMPTY:
                loadingView.setVisibility(View.GONE);
                emptyView.setVisibility(View.VISIBLE);
                normalView.setVisibility(View.GONE);
                break;
            case NORMAL:
                loadingView.setVisibility(View.GONE);
                emptyView.setVisibility(View.GONE);
                normalView.setVisibility(View.VISIBLE);
                // Move the view pager to the proper position
                slidingTabLayout.setupWithViewPager(viewPager);
                // Must run after setupWithViewPager, which creates the tabs that this replaces
                // with custom views; getCustomView below relies on them.
                setupSlidingTabLayout();
                // From the task the tab is always chosen from the stop; on view recreation the
                // saved tab is kept, unless none was chosen yet (-1).
                if (!fromTask && selectedTab != -1) {
                    // The view has been re-created, so we keep the same tab selected by the user
                    slidingTabLayout.getTabAt(selectedTab).getCustomView().setSelected(true);
                    viewPager.setCurrentItem(selectedTab);
                } else {
                    // Otherwise we display the route tab according to the selected stop
                    if (slidingTabLayout.getTabCount() > 0) {
                        // Only reached with at least one tab; the returned index is always within
                        // routes.
                        int position = getPositionOfFirstRouteWithStopAndShowDialogIfNeeded(routes, stop);
                        slidingTabLayout.getTabAt(position).getCustomView().setSelected(true);
                        viewPager.setCurrentItem(position);
                        // Stored so the map and saved state use the chosen route.
                        selectedTab = position;
                    }
                }
                break;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Every field that drives the screen is saved, including the loaded routes, so a restored
        // NORMAL or EMPTY state is not reloaded; the route id is read back with getString.
        savedInstanceState.putInt(STATE_SELECTED_TAB, selectedTab);
        savedInstanceState.putSerializable(STATE_LAYOUT_STATE, layoutState);
        savedInstanceState.putSerializable(STATE_ROUTES, routes);
        savedInstanceState.putBoolean(STATE_HAS_MOVED_MAP, hasMovedMap);
        savedInstanceState.putBoolean(STATE_IS_ON_MAP, isOnMap);
        savedInstanceState.putSerializable(STATE_DISPLAYED_STOP, displayedStop);
        savedInstanceState.putSerializable(STATE_DISPLAYED_ROUTE_ID, displayedRouteId);
    }

    @Override
    public void onResume() {
        super.onResume();
        AnalyticsHelper.trackEnterView(requireActivity(), AnalyticsHelper.SCREEN_LINE_DETAIL);
        // The title shows the line id.
        requireActivity().setTitle(getString(R.string.line_title, line.getId()));
        // Only a state still LOADING starts a load, which also restarts a load cancelled in
        // onPause.
        if (layoutState == LayoutState.LOADING) {
            loadRoutes();
        }
    }

    @Override
    public void onPause() {
        if (loadRoutesAsyncTask != null) {
            // A cancelled AsyncTask does not run onPostExecute, so layoutState stays LOADING and
            // onResume loads again.
            loadRoutesAsyncTask.cancel(true);
            loadRoutesAsyncTask = null;
        }
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        // Dropping these view references after the view is destroyed; the task's onPostExecute
        // checks getView() before using them.
        super.onDestroyView();
        // Release the references to the destroyed views
        viewPager = null;
        slidingTabLayout = null;
        loadingView = null;
        emptyView = null;
        normalView = null;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the request made by the locate button is handled here.
        if (requestCode == REQUEST_PERMISSIONS_MANUAL) {
            if (grantResults.length == 0) {
                // If user interaction was interrupted, the permission request is cancelled and you
                // receive empty arrays, so we do nothing
            } else {
                // Only one permission is asked, so the first result is its answer. On denial, a
                // false rationale flag means the user chose never to be asked again, which gets
                // the longer toast.
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    SupportMapFragment mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentByTag("map_fragment");
                    mapFragment.getExtendedMapAsync(googleMap -> {
                        googleMap.setMyLocationEnabled(true);
                        Location myLocation = googleMap.getMyLocation();
                        if (myLocation != null) {
                            // newLatLng keeps the current zoom, unlike the locate button path,
                            // which also sets a zoom.
                            googleMap.animateCamera(CameraUpdateFactory.newLatLng(new LatLng(myLocation.getLatitude(), myLocation.getLongitude())));
                        }
                    });
                } else {
                    // Permission denied
                    if (!shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION)) {
                        // Permission denied and "never ask again" ticked
                        Toast.makeText(requireActivity(), R.string.error_permission_location_denied_forever, Toast.LENGTH_LONG).show();
                    } else {
                        // Permission denied, explain why we need it
                        Toast.makeText(requireActivity(), R.string.error_permission_location_denied, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }
    }

    private void loadRoutes() {
        // A new task is made each time because an AsyncTask can be executed only once; the thread
        // pool runs it alongside other tasks instead of queuing it on the serial executor.
        loadRoutesAsyncTask = new LoadRoutesAsyncTask();
        loadRoutesAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void setupSlidingTabLayout() {
        // Every tab gets the tab_route custom view, which applyLayoutState then marks as selected.
        for (int i = 0; i < slidingTabLayout.getTabCount(); i++) {
            slidingTabLayout.getTabAt(i).setCustomView(R.layout.tab_route);
        }
        // One route fills the bar as a fixed tab; two or more scroll, e.g. three long route names.
        if (slidingTabLayout.getTabCount() < 2) {
            slidingTabLayout.setTabMode(TabLayout.MODE_FIXED);
        } else {
            slidingTabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
        }
    }

    /**
     * Returns the index of the first route that has the stop anywhere but at its end, else of the
     * first route ending at it, else 0. For routes A ending at the stop, and B and C passing
     * through it, the list is [(true,0),(false,1),(false,2)], two routes count, the dialog is
     * shown and 1 is returned.
     */
    private int getPositionOfFirstRouteWithStopAndShowDialogIfNeeded(List<Route> routes, Stop stop) {
        if (stop == null) return 0;

        // Create a list with the positions of the routes containing the stop
        // and a flag indicating if it's an end of route (in that case, it would be weird to
        // select that route!)

        List<Pair<Boolean, Integer>> list = new ArrayList<>();
        // Only the first occurrence of the stop in each route is checked, because of the break
        // below.
        boolean stopFoundAndNoEnd = false;
        int countFoundAndNoEnd = 0;
        for (int i = 0; i < routes.size(); i++) {
            // The cast relies on the steps being stored as a list, which the load task does.
            List<RouteStep> routeSteps = (List<RouteStep>) routes.get(i).getRouteSteps();
            for (int j = 0; j < routeSteps.size(); j++) {
                if (routeSteps.get(j).getStop().getId() == stop.getId()) {
                    boolean stopFoundAndIsEnd = j == routeSteps.size() - 1;
                    list.add(new Pair<>(stopFoundAndIsEnd, i));
                    if (!stopFoundAndIsEnd) {
                        stopFoundAndNoEnd = true;
                        countFoundAndNoEnd++;
                    }
                    break;
                }
            }
        }

        if (stopFoundAndNoEnd) { // At least one route has the stop not as its end
            // If more than one, show a dialog explaining that the stop is on multiple routes
            if (countFoundAndNoEnd > 1 && getFragmentManager() != null) {
                // Shown only when at least two routes pass through the stop without ending there.
                StopOnMultipleRoutesDialogFragment stopOnMultipleRoutesDialogFragment = new StopOnMultipleRoutesDialogFragment();
                stopOnMultipleRoutesDialogFragment.show(getFragmentManager(), "StopOnMultipleRoutesDialogFragment");
            }
            // Return the non-ending route in the smallest position
            for (int j = 0; j < list.size(); j++) {
                // The first non-ending entry has the smallest route index, because routes are
                // scanned in order.
                if (!list.get(j).first) {
                    return list.get(j).second;
                }
            }
        } else {
            // Every found route ends at the stop, so the one with the smallest index is used.
            if (!list.isEmpty()) {
                // Return the ending route in the smallest position
                return list.get(0).second;
            }
        }

        // Fall back to the first route
        return 0;
    }

    /**
     * Creates a new RouteFragment for each position from the shared routes list; the count is 0
     * until the load task fills that list.
     */
    public class SectionsPagerAdapter extends FragmentStatePagerAdapter {

        List<Route> routes;
        Stop stop;

        public SectionsPagerAdapter(FragmentManager fm, List<Route> routes, Stop stop) {
            super(fm);
            this.routes = routes;
            this.stop = stop;
        }

        @Override
        public Fragment getItem(int position) {
            return RouteFragment.newInstance(routes.get(position), stop);
        }

        @Override
        public int getCount() {
            // Read from the shared list, so it changes only after the task refills it and calls
            // notifyDataSetChanged.
            return routes.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return routes.get(position).getName();
        }
    }

    /**
     * Loads the routes of the line off the main thread and attaches the line, fully loaded stops
     * and their serving lines to every step, then updates the layout state on the main thread.
     */
    private class LoadRoutesAsyncTask extends AsyncTask<Void, Void, List<Route>> {

        @Override
        protected List<Route> doInBackground(Void... params) {
            List<Route> result;
            try {
                // A database error is rethrown unchecked, which ends the task with an exception.
                result = DatabaseHelper.getHelper().getRouteDao().queryForEq(Route.FIELD_LINE_ID, line.getId());
            } catch (SQLException e) {
                throw new RuntimeException(e);
            }
            if (result != null) {
                // Make a clone that can be modified!
                result = new ArrayList<>(result);
                // Works on a copy, so the query result is not modified in place.
                for (int i = 0; i < result.size(); i++) {
                    Route route = result.get(i);
                    // Attach the line of this fragment to the route
                    route.setLine(line);
                    // The steps are copied into an ArrayList, which is the list type the routes
                    // are later read as.
                    List<RouteStep> routeSteps = new ArrayList<>(route.getRouteSteps());
                    for (int j = 0; j < routeSteps.size(); j++) {
                        RouteStep routeStep = routeSteps.get(j);
                        try {
                            // Refresh the stop from the database so that all its fields are loaded
                            Stop stop = routeStep.getStop();
                            // refresh loads the stop's fields from the database into the same
                            // object.
                            DatabaseHelper.getHelper().getStopDao().refresh(stop);
                            routeStep.setStop(stop);

                            // Calculate the lines list that serve this step
                            List<Line> lines = EntityUtils.getLinesFromStop(stop);
                            // The lines serving this stop are stored on the step, so each route
                            // page gets them without a query.
                            routeStep.setTransientLines(new ArrayList<>(lines));

                        } catch (SQLException e) {
                            throw new RuntimeException(e);
                        }
                    }
                    // Store the copied list of steps in the route
                    route.setRouteSteps(routeSteps);
                }
            } else {
                // A null result is treated as no routes, so onPostExecute shows the empty view.
                result = new ArrayList<>();
            }
            return result;
        }

        @Override
        protected void onPostExecute(List<Route> result) {
            if (getView() != null) { // View is not destroyed
                // An empty result leaves the routes list untouched and shows the empty view.
                if (result.isEmpty()) {
                    layoutState = LayoutState.EMPTY;
                    applyLayoutState(true);
                } else {
                    layoutState = LayoutState.NORMAL;
                    // The list is refilled in place, because the adapter holds the same object.
                    routes.clear();
                    routes.addAll(result);
                    // Must come before applyLayoutState, so the tabs are built from the new page
                    // count.
                    sectionsPagerAdapter.notifyDataSetChanged();
                    applyLayoutState(true);
                }
            }
        }
    }
}
