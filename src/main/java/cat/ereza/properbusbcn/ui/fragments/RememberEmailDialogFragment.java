/*
 * Shows a confirmation that explains the support email, and on OK composes that email with device
 * debug details prefilled. The OK handler builds a SENDTO intent, records the suggestion event,
 * then starts the intent only if some activity can handle it, showing a short toast otherwise.
 * Analytics marks the screen on resume and goes back to the previous view when the dialog is
 * dismissed.
 */
package cat.ereza.properbusbcn.ui.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import cat.ereza.properbusbcn.R;
import cat.ereza.properbusbcn.utils.AnalyticsHelper;
import cat.ereza.properbusbcn.utils.UIUtils;

public class RememberEmailDialogFragment extends DialogFragment {

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        return new AlertDialog.Builder(requireActivity()).setTitle(R.string.remember_email_title)
                .setMessage(R.string.remember_email_explanation)
                .setPositiveButton(R.string.ok, (dialog, which) -> {
                    if (getActivity() != null) {
                        Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
                        // A bare mailto: data URI with ACTION_SENDTO limits the matching apps to
                        // email clients, and the recipient goes in EXTRA_EMAIL instead of the URI.
                        emailIntent.setData(Uri.parse("mailto:"));
                        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] {"support@app.example"});
                        emailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.suggestion_subject));
                        // The body starts with the debug info, a dashed separator and the prompt
                        // text, and ends with blank lines so the user writes below them.
                        emailIntent.putExtra(
                                Intent.EXTRA_TEXT,
                                UIUtils.getDebugInfo(getActivity())
                                        + "\n---------\n\n"
                                        + getString(R.string.suggestion_email_user_info)
                                        + "\n\n");
                        // Tracked before the resolve check, so the event is counted even when no
                        // email app exists and only the toast appears.
                        AnalyticsHelper.trackEvent(AnalyticsHelper.ACTION_SEND_SUGGESTION, AnalyticsHelper.PARAM_SOURCE, AnalyticsHelper.VALUE_SOURCE_SEND_EMAIL_HELP);
                        if (getActivity().getPackageManager().resolveActivity(emailIntent, 0) != null) {
                            startActivity(emailIntent);
                        } else {
                            Toast.makeText(
                                            getActivity(),
                                            R.string.suggestion_email_intent_failed,
                                            Toast.LENGTH_SHORT)
                                    .show();
                        }
                    }
                })
                .setNegativeButton(R.string.cancel, (dialog, which) -> dialog.dismiss())
                .create();
    }

    @Override
    public void onResume() {
        super.onResume();
        AnalyticsHelper.trackEnterView(requireActivity(), AnalyticsHelper.SCREEN_SEND_EMAIL_WARNING);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        AnalyticsHelper.trackPreviousView(requireActivity());
        super.onDismiss(dialog);
    }

}
