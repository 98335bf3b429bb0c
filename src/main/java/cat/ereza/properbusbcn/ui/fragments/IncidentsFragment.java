/*
 * Shows a fixed incidents layout with no data loading. Analytics and the title are set in
 * onResume, not onCreateView, so both are redone each time the fragment returns to front after
 * another screen has changed the title.
 */
package cat.ereza.properbusbcn.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import cat.ereza.properbusbcn.R;
import cat.ereza.properbusbcn.utils.AnalyticsHelper;

/**
 * Static incidents screen; it only inflates a layout and sets analytics and the title.
 */
public class IncidentsFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the view to the container
        // itself.
        return inflater.inflate(R.layout.fragment_incidents, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        AnalyticsHelper.trackEnterView(requireActivity(), AnalyticsHelper.SCREEN_INCIDENTS);
        requireActivity().setTitle(R.string.incidents_title);
    }
}
