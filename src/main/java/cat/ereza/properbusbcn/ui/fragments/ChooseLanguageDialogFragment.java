/*
 * Shows a dialog with three language radio buttons, pre-checks the one matching the persisted
 * locale code, and on a tap persists the new code and recreates the hosting activity so it reloads
 * in that language. onResume and onDismiss send paired analytics calls: the first records entering
 * the "Choose language" view, the second returns tracking to the previous view.
 */
package cat.ereza.properbusbcn.ui.fragments;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.RadioButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import cat.ereza.properbusbcn.R;
import cat.ereza.properbusbcn.utils.AnalyticsHelper;
import cat.ereza.properbusbcn.utils.LocaleHelper;

public class ChooseLanguageDialogFragment extends DialogFragment {

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());

        @SuppressLint("InflateParams") View chooseLanguageView = View.inflate(requireActivity(), R.layout.dialog_choose_language, null);

        // Set selected item.
        String currentLanguage = LocaleHelper.getPersistedLocale();
        // Any persisted code other than "en" or "es", including "ca", falls through to checking
        // the "ca" button, so exactly one button is checked.
        switch (currentLanguage) {
            case "en":
                ((RadioButton) chooseLanguageView.findViewById(R.id.choose_language_en)).setChecked(true);
                break;
            case "es":
                ((RadioButton) chooseLanguageView.findViewById(R.id.choose_language_es)).setChecked(true);
                break;
            case "ca":
            default:
                ((RadioButton) chooseLanguageView.findViewById(R.id.choose_language_ca)).setChecked(true);
                break;
        }

        // Choosing a language persists it and recreates the activity.
        chooseLanguageView.findViewById(R.id.choose_language_ca).setOnClickListener(view -> setLocale("ca"));
        // Each button passes its own code to setLocale, so tapping the already-selected language
        // still persists it and recreates the activity.
        chooseLanguageView.findViewById(R.id.choose_language_en).setOnClickListener(view -> setLocale("en"));
        chooseLanguageView.findViewById(R.id.choose_language_es).setOnClickListener(view -> setLocale("es"));

        builder.setView(chooseLanguageView);

        // The AlertDialog closes itself when a button is pressed, so cancel only closes the dialog
        // and leaves the persisted locale untouched.
        builder.setNegativeButton(R.string.cancel, (dialog, id) -> {
            // Do nothing on cancel.
        });

        return builder.create();
    }

    /**
     * The locale is persisted before recreate() so the rebuilt activity reads the new value.
     * getActivity() may be null once the fragment is detached, in which case only the persisted
     * value changes.
     */
    private void setLocale(String locale) {
        AnalyticsHelper.trackEvent("choose_language", "source", "help");
        LocaleHelper.setPersistedLocale(locale);
        dismiss();
        if (getActivity() != null) {
            getActivity().recreate();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        AnalyticsHelper.trackEnterView(requireActivity(), "Choose language");
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        // Runs before super.onDismiss(), while the fragment is still attached and
        // requireActivity() can return its activity.
        AnalyticsHelper.trackPreviousView(requireActivity());
        super.onDismiss(dialog);
    }

}
