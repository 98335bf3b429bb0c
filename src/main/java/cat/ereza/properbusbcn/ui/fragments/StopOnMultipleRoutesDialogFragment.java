package cat.ereza.properbusbcn.ui.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import cat.ereza.properbusbcn.R;
import cat.ereza.properbusbcn.utils.AnalyticsHelper;

/**
 * Tells that the stop opened in a line is on more than one of its routes, and that the route shown
 * first was chosen among them.
 */
public class StopOnMultipleRoutesDialogFragment extends DialogFragment {

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        // The only button just dismisses.
        return new AlertDialog.Builder(requireActivity())
                .setTitle(R.string.stop_on_multiple_routes_title)
                .setMessage(R.string.stop_on_multiple_routes_explanation)
                .setPositiveButton(R.string.ok, (dialog, which) -> dialog.dismiss())
                .create();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Tracked on every resume, so coming back to the dialog counts again.
        AnalyticsHelper.trackEnterView(requireActivity(), "Stop on multiple routes");
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Tracks the screen below again before the dialog goes.
        AnalyticsHelper.trackPreviousView(requireActivity());
        super.onDismiss(dialog);
    }

}
