/*
 * Builds a dialog that explains ad consent, with its texts taken from LocaleHelper's localized
 * resources. It can show a link to the app's own privacy policy, unless the hide argument is set.
 * It lists the ad providers reported by ConsentInformation as name chips sorted alphabetically,
 * each opening that provider's privacy policy. When no providers are returned, an error text
 * replaces the chip list. Analytics calls on resume and on dismiss mark entering and leaving the
 * view.
 */
package cat.ereza.properbusbcn.ui.fragments;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import cat.ereza.properbusbcn.NextBusApplication;
import cat.ereza.properbusbcn.R;
import cat.ereza.properbusbcn.utils.AnalyticsHelper;
import cat.ereza.properbusbcn.utils.LocaleHelper;
import cat.ereza.properbusbcn.utils.UIUtils;

import com.google.ads.consent.AdProvider;
import com.google.ads.consent.ConsentInformation;
import com.google.android.flexbox.FlexboxLayout;

import java.util.Collections;
import java.util.List;

public class ConsentDetailsDialogFragment extends DialogFragment {

    /**
     * Boolean argument key; a true value hides the own-policy link, while a missing bundle or
     * missing key leaves it shown.
     */
    public static final String ARG_HIDE_OWN_PRIVACY_POLICY = "hideOwnPrivacyPolicy";

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());

        @SuppressLint("InflateParams") View consentDetailsView = View.inflate(requireActivity(), R.layout.dialog_consent_details, null);

        // Fill in texts.
        final Resources localizedResources = LocaleHelper.getLocalizedResources(requireActivity());
        ((TextView) consentDetailsView.findViewById(R.id.consent_details_title)).setText(localizedResources.getString(R.string.consent_details_title));
        ((TextView) consentDetailsView.findViewById(R.id.consent_details_explanation)).setText(localizedResources.getString(R.string.consent_details_explanation));
        ((TextView) consentDetailsView.findViewById(R.id.consent_details_provider_failed)).setText(localizedResources.getString(R.string.consent_details_error));
        TextView ownPrivacyPolicyLink = consentDetailsView.findViewById(R.id.consent_details_own_link);
        FlexboxLayout providerLayout = consentDetailsView.findViewById(R.id.consent_details_providers);
        // A fragment created without arguments gives null here, and the check keeps that case on
        // the visible branch.
        if (getArguments() != null && getArguments().getBoolean(ARG_HIDE_OWN_PRIVACY_POLICY, false)) {
            ownPrivacyPolicyLink.setVisibility(View.GONE);
        } else {
            ownPrivacyPolicyLink.setVisibility(View.VISIBLE);
            ownPrivacyPolicyLink.setText(localizedResources.getString(R.string.consent_details_own));
            ownPrivacyPolicyLink.setOnClickListener(view -> {
                AnalyticsHelper.trackEvent(AnalyticsHelper.ACTION_VISIT_PRIVACY_POLICY, AnalyticsHelper.PARAM_SOURCE, "walkthough");
                // The URL comes from the fragment's own resources via getString(), not from
                // localizedResources like the visible texts.
                UIUtils.openExternalUrl(requireActivity(), getString(R.string.app_privacy_policy_url));
            });
        }
        // Providers come from the consent singleton, obtained with the application instance rather
        // than the activity.
        List<AdProvider> providers = ConsentInformation.getInstance(NextBusApplication.getInstance()).getAdProviders();
        if (!providers.isEmpty()) {
            consentDetailsView.findViewById(R.id.consent_details_provider_failed).setVisibility(View.GONE);
            consentDetailsView.findViewById(R.id.consent_details_providers_scrollview).setVisibility(View.VISIBLE);
            // Sorts case-insensitively, so "alpha", "Beta", "gamma" keep that order instead of
            // "Beta" coming first as in plain compareTo.
            Collections.sort(providers, (o1, o2) -> o1.getName().compareToIgnoreCase(o2.getName()));
            LayoutInflater inflater = LayoutInflater.from(requireActivity());
            for (final AdProvider provider : providers) {
                // Each chip gets its own params object, with the provider_margin dimension applied
                // on all four sides.
                FlexboxLayout.LayoutParams params = new FlexboxLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                int margin = getResources().getDimensionPixelOffset(R.dimen.provider_margin);
                params.setMargins(margin, margin, margin, margin);
                // Inflating with the parent but attachToRoot false builds the view without adding
                // it, so addView below adds it once with the params set above.
                TextView providerTextView = (TextView) inflater.inflate(R.layout.item_provider, providerLayout, false);
                providerTextView.setText(provider.getName());
                providerTextView.setOnClickListener(view -> {
                    AnalyticsHelper.trackEvent("view_provider_policy");
                    // provider is final in the loop, so each listener opens the URL of its own
                    // chip's provider.
                    UIUtils.openExternalUrl(requireActivity(), provider.getPrivacyPolicyUrlString());
                });
                providerLayout.addView(providerTextView, params);
            }
        } else {
            consentDetailsView.findViewById(R.id.consent_details_provider_failed).setVisibility(View.VISIBLE);
            consentDetailsView.findViewById(R.id.consent_details_providers_scrollview).setVisibility(View.GONE);
        }

        builder.setView(consentDetailsView);

        // The close label uses localizedResources so it matches the dialog's other texts; the
        // AlertDialog dismisses itself on the click.
        builder.setNegativeButton(localizedResources.getString(R.string.consent_details_close), (dialog, id) -> {
            // Do nothing on close.
        });

        return builder.create();
    }

    @Override
    public void onResume() {
        super.onResume();
        AnalyticsHelper.trackEnterView(requireActivity(), "Consent details");
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        // Pairs with the trackEnterView call in onResume and runs before super.onDismiss() while
        // requireActivity() can still return the host activity.
        AnalyticsHelper.trackPreviousView(requireActivity());
        super.onDismiss(dialog);
    }

}
