/*
 * Shows a static directions screen: it only inflates its layout, and on every resume logs the
 * screen view and sets the activity title.
 */
package cat.ereza.properbusbcn.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import cat.ereza.properbusbcn.R;
import cat.ereza.properbusbcn.utils.AnalyticsHelper;

public class GoToFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_go_to, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Done in onResume so that returning to this screen from another one restores the title.
        AnalyticsHelper.trackEnterView(requireActivity(), AnalyticsHelper.SCREEN_DIRECTIONS);
        requireActivity().setTitle(R.string.menu_go_to);
    }
}
