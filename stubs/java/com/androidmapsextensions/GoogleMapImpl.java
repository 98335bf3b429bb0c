// Stand-in for the map extensions library's map implementation (a client of Google Play services' map renderer).
package com.androidmapsextensions;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.drawable.GradientDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * A map without tiles: a plain view that keeps the camera, the markers and the listeners, shows
 * each displayed marker as a small clickable view and the open info window above its marker, and
 * calls the listeners as a tap would. Camera changes are reported on the main looper while the
 * map has a view.
 */
final class GoogleMapImpl implements GoogleMap {
    private static final float MIN_ZOOM = 2;
    private static final float MAX_ZOOM = 21;
    private static final int DEFAULT_MARKER_DP = 24;

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<Marker> markers = new ArrayList<>();
    private final List<PolylineOptions> polylines = new ArrayList<>();
    private final UiSettings uiSettings = new UiSettings();
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), MIN_ZOOM, 0, 0);
    private int paddingLeft;
    private int paddingTop;
    private int paddingRight;
    private int paddingBottom;
    private ClusteringSettings clustering = new ClusteringSettings().enabled(false);
    private boolean myLocationEnabled;
    private OnCameraChangeListener onCameraChangeListener;
    private InfoWindowAdapter infoWindowAdapter;
    private OnMapClickListener onMapClickListener;
    private OnInfoWindowClickListener onInfoWindowClickListener;
    private OnMarkerClickListener onMarkerClickListener;
    private MapView view;
    /**
     * Worked out again when null.
     */
    private List<Marker> displayedMarkers;
    private Marker infoWindowMarker;
    private View infoWindow;
    private boolean refreshPosted;
    private boolean cameraChangePosted;

    GoogleMapImpl(Context context) {
        this.context = context.getApplicationContext();
    }

    View createView(Context activityContext) {
        view = new MapView(activityContext);
        markersChanged();
        return view;
    }

    void destroyView() {
        view = null;
        infoWindow = null;
    }

    @Override
    public Marker addMarker(MarkerOptions options) {
        Marker marker = new MarkerImpl(this, options);
        markers.add(marker);
        markersChanged();
        return marker;
    }

    @Override
    public void addPolyline(PolylineOptions options) {
        polylines.add(options);
        if (view != null) {
            view.invalidate();
        }
    }

    @Override
    public void clear() {
        markers.clear();
        polylines.clear();
        hideInfoWindow();
        markersChanged();
    }

    @Override
    public List<Marker> getMarkers() {
        return new ArrayList<>(markers);
    }

    @Override
    public List<Marker> getDisplayedMarkers() {
        if (displayedMarkers == null) {
            displayedMarkers = groupMarkers();
        }
        return new ArrayList<>(displayedMarkers);
    }

    @Override
    public void setClustering(ClusteringSettings clusteringSettings) {
        clustering = clusteringSettings;
        markersChanged();
    }

    @Override
    public void moveCamera(CameraUpdate update) {
        CameraPosition next = update.applyTo(getProjection());
        camera = new CameraPosition(next.target, Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, next.zoom)),
                next.tilt, next.bearing);
        markersChanged();
        if (!cameraChangePosted) {
            cameraChangePosted = true;
            handler.post(() -> {
                cameraChangePosted = false;
                if (view != null && onCameraChangeListener != null) {
                    onCameraChangeListener.onCameraChange(camera);
                }
            });
        }
    }

    /**
     * The camera gets there at once.
     */
    @Override
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    @Override
    public CameraPosition getCameraPosition() {
        return camera;
    }

    @Override
    public Projection getProjection() {
        return new Projection(camera, viewWidth(), viewHeight(),
                context.getResources().getDisplayMetrics().density,
                paddingLeft, paddingTop, paddingRight, paddingBottom);
    }

    @Override
    public void setPadding(int left, int top, int right, int bottom) {
        paddingLeft = left;
        paddingTop = top;
        paddingRight = right;
        paddingBottom = bottom;
        markersChanged();
    }

    /**
     * There are no tiles to style.
     */
    @Override
    public boolean setMapStyle(MapStyleOptions style) {
        return true;
    }

    @Override
    public UiSettings getUiSettings() {
        return uiSettings;
    }

    @Override
    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
    }

    @Override
    public Location getMyLocation() {
        if (!myLocationEnabled) {
            return null;
        }
        // This reads the last known location of each enabled provider straight from the system and
        // keeps the newest by fix time. The real map instead takes its location from its own
        // location source. Without location permission the SecurityException gives null.
        LocationManager locationManager =
                (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location newest = null;
        try {
            for (String provider : locationManager.getProviders(true)) {
                Location location = locationManager.getLastKnownLocation(provider);
                if (location != null && (newest == null || location.getTime() > newest.getTime())) {
                    newest = location;
                }
            }
        } catch (SecurityException e) {
            return null;
        }
        return newest;
    }

    @Override
    public void setOnMyLocationChangeListener(OnMyLocationChangeListener listener) {
        // No device here sends location changes
    }

    @Override
    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        onCameraChangeListener = listener;
    }

    @Override
    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    @Override
    public void setOnMapClickListener(OnMapClickListener listener) {
        onMapClickListener = listener;
    }

    @Override
    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        onInfoWindowClickListener = listener;
    }

    @Override
    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        onMarkerClickListener = listener;
    }

    /**
     * Asks the adapter for the window (or for its contents, put in a plain frame; with neither, the
     * title and snippet) and shows it above the marker. A click on it goes to the
     * OnInfoWindowClickListener.
     */
    void showInfoWindow(MarkerImpl marker) {
        hideInfoWindow();
        infoWindowMarker = marker;
        if (view == null) {
            return;
        }
        Context viewContext = view.getContext();
        View window = infoWindowAdapter != null ? infoWindowAdapter.getInfoWindow(marker) : null;
        if (window == null) {
            View contents = infoWindowAdapter != null ? infoWindowAdapter.getInfoContents(marker) : null;
            if (contents == null && marker.getTitle() != null) {
                contents = defaultContents(viewContext, marker);
            }
            if (contents == null) {
                return;
            }
            FrameLayout frame = new FrameLayout(viewContext);
            frame.setBackgroundColor(Color.WHITE);
            int padding = dp(8);
            frame.setPadding(padding, padding, padding, padding);
            frame.addView(contents);
            window = frame;
        }
        FrameLayout holder = new FrameLayout(viewContext) {
            // The window is one click target, as the real one is drawn as a single image.
            @Override
            public boolean onInterceptTouchEvent(MotionEvent event) {
                return true;
            }
        };
        holder.addView(window);
        holder.setOnClickListener(clicked -> {
            if (onInfoWindowClickListener != null) {
                onInfoWindowClickListener.onInfoWindowClick(marker);
            }
        });
        holder.measure(View.MeasureSpec.makeMeasureSpec(viewWidth(), View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(viewHeight(), View.MeasureSpec.AT_MOST));
        Point point = getProjection().toScreenLocation(marker.getPosition());
        holder.setTranslationX(point.x - holder.getMeasuredWidth() / 2f);
        holder.setTranslationY(point.y - marker.anchorV * iconHeight(marker)
                - holder.getMeasuredHeight());
        view.markerLayer.addView(holder, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        infoWindow = holder;
    }

    private void hideInfoWindow() {
        infoWindowMarker = null;
        if (infoWindow != null && view != null) {
            view.markerLayer.removeView(infoWindow);
        }
        infoWindow = null;
    }

    private View defaultContents(Context viewContext, MarkerImpl marker) {
        LinearLayout layout = new LinearLayout(viewContext);
        layout.setOrientation(LinearLayout.VERTICAL);
        TextView title = new TextView(viewContext);
        title.setText(marker.getTitle());
        title.setTextColor(Color.BLACK);
        layout.addView(title);
        if (marker.getSnippet() != null) {
            TextView snippet = new TextView(viewContext);
            snippet.setText(marker.getSnippet());
            snippet.setTextColor(Color.DKGRAY);
            layout.addView(snippet);
        }
        return layout;
    }

    private void markerClicked(MarkerImpl marker) {
        if (onMarkerClickListener != null && onMarkerClickListener.onMarkerClick(marker)) {
            return;
        }
        animateCamera(CameraUpdateFactory.newLatLng(marker.getPosition()));
        marker.showInfoWindow();
    }

    private void mapClicked(float x, float y) {
        hideInfoWindow();
        if (onMapClickListener != null) {
            onMapClickListener.onMapClick(
                    getProjection().fromScreenLocation(new Point(Math.round(x), Math.round(y))));
        }
    }

    /**
     * The displayed markers must be worked out again; the view follows on the main looper.
     */
    private void markersChanged() {
        displayedMarkers = null;
        if (view != null && !refreshPosted) {
            refreshPosted = true;
            handler.post(this::refresh);
        }
    }

    private void refresh() {
        refreshPosted = false;
        if (view == null) {
            return;
        }
        List<Marker> displayed = getDisplayedMarkers();
        Projection projection = getProjection();
        view.markerLayer.removeAllViews();
        infoWindow = null;
        for (Marker displayedMarker : displayed) {
            MarkerImpl marker = (MarkerImpl) displayedMarker;
            ImageView icon = new ImageView(view.getContext());
            Bitmap bitmap = marker.icon != null ? marker.icon.getBitmap() : null;
            int width;
            int height;
            if (bitmap != null) {
                icon.setImageBitmap(bitmap);
                width = bitmap.getWidth();
                height = bitmap.getHeight();
            } else {
                // With no icon bitmap, a marker is drawn as a plain red dot 24 dp wide. The real
                // map uses its default red pin instead.
                GradientDrawable dot = new GradientDrawable();
                dot.setShape(GradientDrawable.OVAL);
                dot.setColor(Color.RED);
                icon.setImageDrawable(dot);
                width = height = dp(DEFAULT_MARKER_DP);
            }
            Point point = projection.toScreenLocation(marker.getPosition());
            icon.setTranslationX(point.x - marker.anchorU * width);
            icon.setTranslationY(point.y - marker.anchorV * height);
            icon.setPivotX(marker.anchorU * width);
            icon.setPivotY(marker.anchorV * height);
            icon.setRotation(marker.rotation);
            icon.setContentDescription(marker.getTitle());
            icon.setOnClickListener(clicked -> markerClicked(marker));
            view.markerLayer.addView(icon, new FrameLayout.LayoutParams(width, height));
        }
        // The open window stays while its marker is on the map
        Marker shown = infoWindowMarker;
        if (shown != null && (markers.contains(shown) || displayed.contains(shown))) {
            showInfoWindow((MarkerImpl) shown);
        } else {
            infoWindowMarker = null;
        }
        view.invalidate();
    }

    /**
     * Markers whose screen positions lie within the cluster size of a first one form a cluster
     * with it; with addMarkersDynamically, only markers inside the view count.
     */
    private List<Marker> groupMarkers() {
        Projection projection = getProjection();
        int width = viewWidth();
        int height = viewHeight();
        List<Marker> candidates = new ArrayList<>();
        List<Point> points = new ArrayList<>();
        for (Marker marker : markers) {
            Point point = projection.toScreenLocation(marker.getPosition());
            if (clustering.addMarkersDynamically
                    && (point.x < 0 || point.y < 0 || point.x > width || point.y > height)) {
                continue;
            }
            candidates.add(marker);
            points.add(point);
        }
        if (!clustering.enabled) {
            return candidates;
        }
        List<Marker> result = new ArrayList<>();
        boolean[] grouped = new boolean[candidates.size()];
        double limit = clustering.clusterSize * clustering.clusterSize;
        for (int i = 0; i < candidates.size(); i++) {
            if (grouped[i]) {
                continue;
            }
            List<Marker> group = new ArrayList<>();
            group.add(candidates.get(i));
            Point first = points.get(i);
            for (int j = i + 1; j < candidates.size(); j++) {
                double dx = points.get(j).x - first.x;
                double dy = points.get(j).y - first.y;
                if (!grouped[j] && dx * dx + dy * dy < limit) {
                    grouped[j] = true;
                    group.add(candidates.get(j));
                }
            }
            result.add(group.size() == 1 ? group.get(0) : newCluster(group));
        }
        return result;
    }

    private Marker newCluster(List<Marker> group) {
        double latitude = 0;
        double longitude = 0;
        for (Marker marker : group) {
            latitude += marker.getPosition().latitude;
            longitude += marker.getPosition().longitude;
        }
        ClusterOptions options = clustering.clusterOptionsProvider != null
                ? clustering.clusterOptionsProvider.getClusterOptions(group) : new ClusterOptions();
        return new MarkerImpl(this, group,
                new LatLng(latitude / group.size(), longitude / group.size()), options);
    }

    private int iconHeight(MarkerImpl marker) {
        Bitmap bitmap = marker.icon != null ? marker.icon.getBitmap() : null;
        return bitmap != null ? bitmap.getHeight() : dp(DEFAULT_MARKER_DP);
    }

    private int viewWidth() {
        return view != null && view.getWidth() > 0
                ? view.getWidth() : context.getResources().getDisplayMetrics().widthPixels;
    }

    private int viewHeight() {
        return view != null && view.getHeight() > 0
                ? view.getHeight() : context.getResources().getDisplayMetrics().heightPixels;
    }

    private int dp(int value) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                context.getResources().getDisplayMetrics()));
    }

    /**
     * The map's view: polylines drawn on it, a layer with the markers and the info window, and the
     * map's own taps (those that no marker took).
     */
    private final class MapView extends FrameLayout {
        final FrameLayout markerLayer;
        private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private float tapX = Float.NaN;
        private float tapY = Float.NaN;

        MapView(Context context) {
            super(context);
            setWillNotDraw(false);
            markerLayer = new FrameLayout(context);
            addView(markerLayer, new LayoutParams(LayoutParams.MATCH_PARENT,
                    LayoutParams.MATCH_PARENT));
            linePaint.setStyle(Paint.Style.STROKE);
            linePaint.setStrokeWidth(dp(4));
        }

        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            super.onSizeChanged(w, h, oldw, oldh);
            markersChanged();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            Projection projection = getProjection();
            for (PolylineOptions polyline : polylines) {
                Path path = new Path();
                for (int i = 0; i < polyline.points.size(); i++) {
                    Point point = projection.toScreenLocation(polyline.points.get(i));
                    if (i == 0) {
                        path.moveTo(point.x, point.y);
                    } else {
                        path.lineTo(point.x, point.y);
                    }
                }
                linePaint.setColor(polyline.color);
                canvas.drawPath(path, linePaint);
            }
        }

        /**
         * The touch handling only tells a tap from a movement; dragging and pinching do nothing.
         * Unlike the real map, whose gestures follow UiSettings, the camera here moves only
         * through moveCamera.
         */
        @Override
        public boolean onTouchEvent(MotionEvent event) {
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                tapX = event.getX();
                tapY = event.getY();
            } else if (event.getActionMasked() == MotionEvent.ACTION_UP
                    && Math.hypot(event.getX() - tapX, event.getY() - tapY)
                    < ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
                performClick();
            }
            return true;
        }

        /**
         * A click on the map where it was last touched, or in its middle.
         */
        @Override
        public boolean performClick() {
            super.performClick();
            mapClicked(Float.isNaN(tapX) ? viewWidth() / 2f : tapX,
                    Float.isNaN(tapY) ? viewHeight() / 2f : tapY);
            return true;
        }
    }
}
