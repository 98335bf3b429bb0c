/*
 * Displays the ordered steps of one route in a vertical list and, on first display, scrolls to the
 * step whose stop matches the given stop. The route and the optional stop arrive as serialized
 * arguments from newInstance and feed a RouteStepsAdapter that reports taps back through this
 * fragment. The alreadyScrolled flag is kept in the saved instance state, so the automatic scroll
 * happens once and not again after the view is recreated. Tapping a stop asks the hosting
 * MainActivity to open it.
 */
package cat.ereza.properbusbcn.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cat.ereza.properbusbcn.R;
import cat.ereza.properbusbcn.database.entities.Route;
import cat.ereza.properbusbcn.database.entities.RouteStep;
import cat.ereza.properbusbcn.database.entities.Stop;
import cat.ereza.properbusbcn.ui.activities.MainActivity;
import cat.ereza.properbusbcn.ui.adapters.RouteStepsAdapter;
import cat.ereza.properbusbcn.ui.components.SnappingLinearLayoutManager;
import cat.ereza.properbusbcn.utils.AnalyticsHelper;
import cat.ereza.properbusbcn.utils.UIUtils;

import java.util.List;

public class RouteFragment extends Fragment implements RouteStepsAdapter.RouteStepsItemClickListener {

    public static final String PARAM_ROUTE = "route";
    public static final String PARAM_STOP = "stop";
    public static final String STATE_ALREADY_SCROLLED = "alreadyScrolled";

    private Stop stop;
    private Route route;
    private boolean alreadyScrolled;

    private RouteStepsAdapter routeStepsAdapter;

    public RouteFragment() {
        // Required empty public constructor
    }

    public static Fragment newInstance(Route route, Stop stop) {
        Fragment fragment = new RouteFragment();
        Bundle arguments = new Bundle();
        arguments.putSerializable(PARAM_ROUTE, route);
        arguments.putSerializable(PARAM_STOP, stop);
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        stop = (Stop) getArguments().getSerializable(PARAM_STOP);
        route = (Route) getArguments().getSerializable(PARAM_ROUTE);
        // False on a fresh creation; after recreation it carries the saved value so the initial
        // scroll is not repeated.
        alreadyScrolled = savedInstanceState != null && savedInstanceState.getBoolean(STATE_ALREADY_SCROLLED);

        // The cast relies on getRouteSteps returning a List, and route must be non-null here while
        // stop may be null.
        this.routeStepsAdapter = new RouteStepsAdapter(route.getLine(), (List<RouteStep>) route.getRouteSteps(), stop, this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_route, container, false);

        RecyclerView routeView = view.findViewById(R.id.route_list);
        LinearLayoutManager layout = new SnappingLinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
        routeView.setLayoutManager(layout);
        routeView.setAdapter(routeStepsAdapter);
        UIUtils.applyHorizontalWindowInsetsToViewWithLeftRightPaddingAndNonAdBottom(routeView, 0, 0, 10);

        if (stop != null && !this.alreadyScrolled) {
            // Set before searching, so even when no step matches the stop the list is never
            // scrolled again for this fragment.
            this.alreadyScrolled = true;
            int i = 0;
            for (RouteStep rs : route.getRouteSteps()) {
                // Index i counts steps in iteration order, so a match on the third step scrolls to
                // position 2, and only the first match is used.
                if (rs.getStop().getId() == stop.getId()) {
                    routeView.smoothScrollToPosition(i);
                    break;
                }
                i++;
            }
        }

        return view;
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(STATE_ALREADY_SCROLLED, alreadyScrolled);
    }

    /**
     * Requires the host activity to be MainActivity, since requireActivity() is cast without a
     * check.
     */
    @Override
    public void onRouteStepStopClicked(Stop stop) {
        ((MainActivity) requireActivity()).openStop(stop, AnalyticsHelper.VALUE_SOURCE_STOP_ROUTE_LIST);
    }


}
