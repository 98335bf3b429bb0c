/*
 * A donation prompt with a title, an encouragement text and two buttons. The positive button asks
 * MainActivity to open its in-app purchase dialog. In any other host, both buttons just close the
 * dialog. Entering and leaving the screen are logged to analytics from onResume and onDismiss.
 */
package cat.ereza.properbusbcn.ui.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import cat.ereza.properbusbcn.R;
import cat.ereza.properbusbcn.ui.activities.MainActivity;
import cat.ereza.properbusbcn.utils.AnalyticsHelper;

public class DonateDialogFragment extends DialogFragment {
    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
        View dialogView = View.inflate(requireActivity(), R.layout.dialog_donate, null);

        // Texts come from the activity's resources, so they follow its current locale.
        Resources resources = requireActivity().getResources();

        TextView donateTitle = dialogView.findViewById(R.id.donate_dialog_title);
        donateTitle.setText(resources.getString(R.string.donate_title));

        TextView donateExplanation = dialogView.findViewById(R.id.donate_dialog_explanation);
        donateExplanation.setText(resources.getString(R.string.donate_encouragement));

        builder.setView(dialogView);

        builder.setNegativeButton(resources.getString(R.string.cancel), (dialog, which) -> {
            // Do nothing
        });
        // The dialog can be clicked after detach, and only MainActivity offers the purchase
        // dialog, hence both checks below.
        builder.setPositiveButton(resources.getString(R.string.donate_ok_button), (dialog, which) -> {
            if (getActivity() != null) {
                if (getActivity() instanceof MainActivity) {
                    ((MainActivity) getActivity()).showIabPurchaseDialog();
                }
            }
        });

        return builder.create();
    }

    @Override
    public void onResume() {
        super.onResume();
        AnalyticsHelper.trackEnterView(requireActivity(),AnalyticsHelper.SCREEN_DONATE);
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        // Restores the tracked screen set in onResume before the base class finishes the
        // dismissal.
        AnalyticsHelper.trackPreviousView(requireActivity());
        super.onDismiss(dialog);
    }
}
