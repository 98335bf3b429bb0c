/*
 * Shows a rating dialog with a star bar and three buttons, and acts on the choice made. Declining
 * for good or submitting a rating both store the "rate_disabled" flag, while postponing only
 * resets the "rate_number_of_times" counter to zero. Submitting with no stars, or with four or
 * more, sends the user to the store listing, and a lower rating opens BadRatingDialogFragment
 * instead. Analytics records the screen when the dialog resumes and goes back to the previous view
 * when it is dismissed.
 */
package cat.ereza.properbusbcn.ui.fragments;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.RatingBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import cat.ereza.properbusbcn.R;
import cat.ereza.properbusbcn.utils.AnalyticsHelper;
import cat.ereza.properbusbcn.utils.SharedPreferencesUtils;
import cat.ereza.properbusbcn.utils.UIUtils;

public class RateAppDialogFragment extends DialogFragment {

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
        // Inflated with a null parent because the AlertDialog, not a container, hosts the view
        // once setView is called.
        View v = View.inflate(requireActivity(), R.layout.dialog_rate, null);

        final RatingBar ratingBar = v.findViewById(R.id.user_rating);

        builder.setView(v);

        builder.setNegativeButton(R.string.rate_never_button, (dialog, which) -> {
            AnalyticsHelper.trackEvent(AnalyticsHelper.ACTION_DISABLE_RATE_APP);
            SharedPreferencesUtils.setBoolean("rate_disabled", true);
        });

        builder.setNeutralButton(R.string.rate_not_now_button, (dialog, which) -> {
            AnalyticsHelper.trackEvent(AnalyticsHelper.ACTION_POSTPONE_RATE_APP);
            // Reset the counter
            SharedPreferencesUtils.setInt("rate_number_of_times", 0);
        });

        builder.setPositiveButton(R.string.rate_ok_button, (dialog, which) -> {
            if (getActivity() != null) {
                // A RatingBar reports 0 when no star was touched, so zero stands for no answer
                // rather than a low score.
                float rating = ratingBar.getRating();
                String trackedRating;
                if (rating == 0) {
                    trackedRating = "no_rating_given";
                } else {
                    // For example 4 stars gives String.valueOf(4.0f), which is tracked as "4.0".
                    trackedRating = String.valueOf(rating);
                }
                AnalyticsHelper.trackEvent(AnalyticsHelper.ACTION_RATE_APP, AnalyticsHelper.PARAM_RATING_VALUE, trackedRating);
                SharedPreferencesUtils.setBoolean("rate_disabled", true);
                // Only ratings strictly between 0 and 4 reach the feedback branch: 3.5 shows the
                // bad-rating dialog, while 4.0 or an untouched bar opens the store.
                if (rating == 0 || rating >= 4) {
                    // If the user did not give a rating, or gave enough rating, open the app store
                    String packageName = getActivity().getPackageName();
                    try {
                        // The market: scheme resolves only when a store app is installed;
                        // otherwise startActivity throws ActivityNotFoundException and the web
                        // listing opens instead.
                        getActivity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
                    } catch (ActivityNotFoundException anfe) {
                        // No store app available, fall back to the web page
                        UIUtils.openExternalUrl(getActivity(), "https://play.google.com/store/apps/details?id=" + packageName);
                    }
                } else {
                    // Did not give enough stars, ask why
                    if (getFragmentManager() != null) {
                        BadRatingDialogFragment badRatingDialogFragment = new BadRatingDialogFragment();
                        badRatingDialogFragment.show(getFragmentManager(), "BadRatingDialogFragment");
                    }
                }
            }
        });

        return builder.create();
    }

    @Override
    public void onResume() {
        super.onResume();
        AnalyticsHelper.trackEnterView(requireActivity(), AnalyticsHelper.SCREEN_RATE_APP);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        AnalyticsHelper.trackPreviousView(requireActivity());
        super.onDismiss(dialog);
    }

}
