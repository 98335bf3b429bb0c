/*
 * Presents a cluster's stops that lie too close together to pick on the map. It shows one row per
 * stop with its name, number and line grid, separated by dividers. Tapping a row dismisses the
 * dialog and has MainActivity open that stop; Cancel only dismisses. newInstance stores the stops
 * in the arguments as a serializable ArrayList, and onCreateDialog reads them back. Analytics
 * record entering this screen on each resume and returning to the previous one on dismissal.
 */
package cat.ereza.properbusbcn.ui.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import cat.ereza.properbusbcn.R;
import cat.ereza.properbusbcn.database.entities.Line;
import cat.ereza.properbusbcn.database.entities.Stop;
import cat.ereza.properbusbcn.ui.activities.MainActivity;
import cat.ereza.properbusbcn.ui.adapters.MapLinesAdapter;
import cat.ereza.properbusbcn.utils.AnalyticsHelper;
import cat.ereza.properbusbcn.utils.EntityUtils;

import java.util.ArrayList;
import java.util.List;

public class MapSelectStopDialogFragment extends DialogFragment {
    private static final String PARAM_STOPS = "stops";

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
        View rootView = View.inflate(requireActivity(), R.layout.dialog_map_select_stop, null);

        // Informative text
        TextView informativeText = rootView.findViewById(R.id.map_select_stop_informative_text);
        ViewGroup stopListViewGroup = rootView.findViewById(R.id.map_select_stop_list);
        //noinspection ConstantConditions
        List<Stop> stops = (List<Stop>) getArguments().getSerializable(PARAM_STOPS);
        //noinspection ConstantConditions
        informativeText.setText(getString(R.string.map_select_stop_informative_text, stops.size()));

        // A divider follows every row except the last; three stops give two dividers.
        for (int i = 0; i < stops.size(); i++) {
            Stop stop = stops.get(i);
            View stopView = requireActivity().getLayoutInflater().inflate(
                    R.layout.item_map_select_stop, stopListViewGroup, false);
            TextView stopNameTextView = stopView.findViewById(R.id.map_select_stop_name);
            stopNameTextView.setText(stop.getName());
            TextView stopNoTextView = stopView.findViewById(R.id.map_select_stop_no);
            stopNoTextView.setText(getString(R.string.bus_stop_no, stop.getId()));
            List<Line> lines = EntityUtils.getLinesFromStop(stop);
            MapLinesAdapter adapter = new MapLinesAdapter(lines);
            GridView linesGrid = stopView.findViewById(R.id.map_select_stop_lines);
            linesGrid.setAdapter(adapter);
            stopView.setOnClickListener(clickedView -> {
                // Dismissing while allowing state loss avoids an exception if the activity has
                // already saved its state when the row is tapped.
                dismissAllowingStateLoss();
                ((MainActivity) requireActivity()).openStop(stop, AnalyticsHelper.VALUE_SOURCE_STOP_MAP_TOO_NEAR);
            });
            stopListViewGroup.addView(stopView);
            if (i < stops.size() - 1) {
                View divider = new View(getActivity());
                LinearLayout.LayoutParams dividerLayoutParams = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        getResources().getDimensionPixelOffset(R.dimen.divider_height));
                divider.setLayoutParams(dividerLayoutParams);
                divider.setBackgroundColor(
                        ContextCompat.getColor(requireActivity(), R.color.divider_color));
                stopListViewGroup.addView(divider);
            }
        }

        // Customize and create dialog
        builder.setView(rootView);
        // The empty handler only supplies a Cancel button; the dialog closes on its own.
        builder.setNegativeButton(R.string.cancel, (dialogInterface, i) -> {
            // No action: the dialog is simply dismissed
        });

        return builder.create();
    }

    @Override
    public void onResume() {
        super.onResume();
        AnalyticsHelper.trackEnterView(requireActivity(), AnalyticsHelper.SCREEN_SELECT_TOO_NEAR_STOP);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // The previous screen is tracked before super so it is recorded while the activity is
        // still reachable.
        AnalyticsHelper.trackPreviousView(requireActivity());
        super.onDismiss(dialog);
    }

    public static MapSelectStopDialogFragment newInstance(List<Stop> stops) {
        MapSelectStopDialogFragment dialogFragment = new MapSelectStopDialogFragment();
        Bundle args = new Bundle();
        // The list is copied into an ArrayList because putSerializable needs a Serializable type,
        // which the List interface is not.
        args.putSerializable(PARAM_STOPS, new ArrayList<>(stops));
        dialogFragment.setArguments(args);
        return dialogFragment;
    }
}
