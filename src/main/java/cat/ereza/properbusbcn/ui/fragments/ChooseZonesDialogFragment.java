/*
 * A dialog for the number of fare zones, stored under "default_zone" in shared preferences. It
 * checks the radio button for the stored value. A tap on any button saves the new value at once,
 * logs analytics, posts fare events and closes the dialog, so it has no confirm button. When shown
 * from SettingsActivity, it also asks that screen to refresh its preferences.
 */
package cat.ereza.properbusbcn.ui.fragments;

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
import cat.ereza.properbusbcn.events.EventFaresChanged;
import cat.ereza.properbusbcn.events.EventStickyMustReloadFares;
import cat.ereza.properbusbcn.ui.activities.SettingsActivity;
import cat.ereza.properbusbcn.utils.AnalyticsHelper;
import cat.ereza.properbusbcn.utils.SharedPreferencesUtils;

import org.greenrobot.eventbus.EventBus;

public class ChooseZonesDialogFragment extends DialogFragment {
    public ChooseZonesDialogFragment() {
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
        View dialogView = View.inflate(requireActivity(), R.layout.dialog_choose_zones, null);

        // Defaults to 1 when nothing is stored. The default arm also covers any value outside 2 to
        // 6, so a stored 0 or 7 checks zone 1.
        int selectedZone = SharedPreferencesUtils.getInt("default_zone", 1);
        switch (selectedZone) {
            default:
                RadioButton zone1 = dialogView.findViewById(R.id.choose_zones_1);
                zone1.setChecked(true);
                break;
            case 2:
                RadioButton zone2 = dialogView.findViewById(R.id.choose_zones_2);
                zone2.setChecked(true);
                break;
            case 3:
                RadioButton zone3 = dialogView.findViewById(R.id.choose_zones_3);
                zone3.setChecked(true);
                break;
            case 4:
                RadioButton zone4 = dialogView.findViewById(R.id.choose_zones_4);
                zone4.setChecked(true);
                break;
            case 5:
                RadioButton zone5 = dialogView.findViewById(R.id.choose_zones_5);
                zone5.setChecked(true);
                break;
            case 6:
                RadioButton zone6 = dialogView.findViewById(R.id.choose_zones_6);
                zone6.setChecked(true);
                break;
        }

        // Each button passes its own fixed zone number, from 1 to 6. Tapping the already checked
        // button still saves and closes.
        dialogView.findViewById(R.id.choose_zones_1).setOnClickListener(view -> setZone(1));
        dialogView.findViewById(R.id.choose_zones_2).setOnClickListener(view -> setZone(2));
        dialogView.findViewById(R.id.choose_zones_3).setOnClickListener(view -> setZone(3));
        dialogView.findViewById(R.id.choose_zones_4).setOnClickListener(view -> setZone(4));
        dialogView.findViewById(R.id.choose_zones_5).setOnClickListener(view -> setZone(5));
        dialogView.findViewById(R.id.choose_zones_6).setOnClickListener(view -> setZone(6));

        builder.setView(dialogView);
        // Cancel only closes the dialog; the stored zone stays as it was.
        builder.setNegativeButton(R.string.cancel, (dialog, which) -> {
            // Do nothing
        });

        return builder.create();
    }

    /**
     * Order matters: the preference is written first, so the analytics properties call and the
     * event subscribers run after the new value is stored.
     */
    private void setZone(int zone) {
        AnalyticsHelper.trackEvent(AnalyticsHelper.ACTION_CHOOSE_NUMBER_OF_ZONES);
        SharedPreferencesUtils.setInt("default_zone", zone);

        AnalyticsHelper.trackProperties();
        // The plain event reaches subscribers registered right now. The sticky one is kept by
        // EventBus, so subscribers that register later still learn that the fares must be
        // reloaded.
        EventBus.getDefault().post(new EventFaresChanged());
        EventBus.getDefault().postSticky(new EventStickyMustReloadFares());
        dismiss();
        // Runs after dismiss, so only the settings screen's own preferences refresh. Any other
        // host skips this step.
        if(getActivity() instanceof SettingsActivity) {
            ((SettingsActivity)getActivity()).updatePreferences();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        AnalyticsHelper.trackEnterView(requireActivity(),AnalyticsHelper.SCREEN_SETTINGS_CHOOSE_ZONES);
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        AnalyticsHelper.trackPreviousView(requireActivity());
        super.onDismiss(dialog);
    }
}
