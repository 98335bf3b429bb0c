/*
 * An alert dialog shown after a bad rating that offers to send feedback by email. Its positive
 * button builds a mailto intent with a fixed subject, logs a suggestion event, and opens a mail
 * app if one can handle it, or shows a toast if none can.
 */
package cat.ereza.properbusbcn.ui.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import cat.ereza.properbusbcn.R;
import cat.ereza.properbusbcn.utils.AnalyticsHelper;

public class BadRatingDialogFragment extends DialogFragment {
    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
        View dialogView = View.inflate(requireActivity(), R.layout.dialog_bad_rating, null);
        builder.setView(dialogView);

        // Empty on purpose: AlertDialog buttons close the dialog by themselves.
        builder.setNegativeButton(R.string.cancel, (dialog, which) -> {

        });

        builder.setPositiveButton(R.string.ok, (dialog, which) -> {
            // The click may come after the fragment has been detached, when there is no activity
            // to start from.
            if (getActivity() != null) {
                Intent intent = new Intent(Intent.ACTION_SENDTO,
                        Uri.fromParts("mailto", "feedback@app.example", null));
                intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.suggestion_subject));

                // Logged before the mail app check, so it counts taps even when no mail app
                // exists.
                AnalyticsHelper.trackEvent(AnalyticsHelper.ACTION_SEND_SUGGESTION, AnalyticsHelper.PARAM_SOURCE, AnalyticsHelper.VALUE_SOURCE_SEND_EMAIL_BAD_RATING);

                // Without a matching activity, startActivity would throw
                // ActivityNotFoundException, so a toast is shown instead.
                if(getActivity().getPackageManager().resolveActivity(intent, 0) != null) {
                    startActivity(intent);
                } else {
                    Toast.makeText(getActivity(), R.string.suggestion_email_intent_failed, Toast.LENGTH_SHORT).show();
                }
            }
        });

        return builder.create();
    }

    @Override
    public void onResume() {
        super.onResume();
        AnalyticsHelper.trackEnterView(requireActivity(),AnalyticsHelper.SCREEN_BAD_RATING);
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        // Pairs with the enter-view call in onResume by switching the tracked screen back when the
        // dialog closes.
        AnalyticsHelper.trackPreviousView(requireActivity());
        super.onDismiss(dialog);
    }
}
