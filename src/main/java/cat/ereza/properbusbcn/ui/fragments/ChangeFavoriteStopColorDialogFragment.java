/*
 * A dialog that recolours one favourite stop. The stop arrives as a serialized argument through
 * newInstance. When an entry is picked, its colour comes from a resource array and is formatted as
 * an RGB hex string. That string is stored on the stop, the stop is written through the database
 * helper's DAO, EventFavoritesChanged is posted, and the dialog closes. Only the cancel button
 * ends the dialog without a change.
 */
package cat.ereza.properbusbcn.ui.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import cat.ereza.properbusbcn.R;
import cat.ereza.properbusbcn.database.LocalDatabaseHelper;
import cat.ereza.properbusbcn.database.entities.FavoriteStop;
import cat.ereza.properbusbcn.events.EventFavoritesChanged;
import cat.ereza.properbusbcn.utils.AnalyticsHelper;

import com.telnelor.colorpickerview.ColorPickerView;

import java.sql.SQLException;

import org.greenrobot.eventbus.EventBus;

public class ChangeFavoriteStopColorDialogFragment extends DialogFragment {
    private static final String PARAM_FAVORITE_STOP = "favoriteStop";

    public ChangeFavoriteStopColorDialogFragment() {
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
        View dialogView = View.inflate(requireActivity(), R.layout.dialog_change_favorite_stop_color, null);

        ColorPickerView colorPicker = dialogView.findViewById(R.id.change_favorite_stop_color_picker);
        // Requires arguments set by newInstance; a fragment built with the bare constructor has
        // none to read here. The deserialized stop is changed and written back as a whole.
        final FavoriteStop favoriteStop = (FavoriteStop) getArguments().getSerializable(PARAM_FAVORITE_STOP);

        colorPicker.setListener(selected -> {
            // The selected index picks a colour from favorite_colors_internal, and the mask drops
            // the alpha byte. For example, 0xFF2196F3 becomes 0x2196F3.
            int rgbIntColor = getResources().getIntArray(R.array.favorite_colors_internal)[selected] & 0x00FFFFFF;
            // %06X pads to six uppercase hex digits, so 0x0000FF becomes "#0000FF".
            String hexColor = String.format("#%06X", rgbIntColor);

            AnalyticsHelper.trackEvent(AnalyticsHelper.ACTION_CHANGE_FAVORITE_COLOR, AnalyticsHelper.PARAM_COLOR, hexColor);

            favoriteStop.setColor(hexColor);
            try {
                LocalDatabaseHelper.getHelper().getFavoriteStopDao().update(favoriteStop);
            } catch (SQLException ex) {
                // A failed write is rethrown unchecked, so it is not swallowed; in that case the
                // event below is not posted and the dialog stays open.
                throw new RuntimeException(ex);
            }
            // Posted only after the update returns, so subscribers that reload see the new colour.
            EventBus.getDefault().post(new EventFavoritesChanged());
            dismiss();
        });

        // Puts the initial highlight on index 2.
        colorPicker.setSelection(2);
        builder.setView(dialogView);
        builder.setNegativeButton(R.string.cancel, (dialog, which) -> {

        });

        return builder.create();
    }

    @Override
    public void onResume() {
        super.onResume();
        AnalyticsHelper.trackEnterView(requireActivity(),AnalyticsHelper.SCREEN_CHANGE_FAVORITE_COLOR);
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        AnalyticsHelper.trackPreviousView(requireActivity());
        super.onDismiss(dialog);
    }

    /**
     * Packs the stop into the arguments, where onCreateDialog reads it back.
     */
    public static ChangeFavoriteStopColorDialogFragment newInstance(FavoriteStop favoriteStop) {
        ChangeFavoriteStopColorDialogFragment dialogFragment = new ChangeFavoriteStopColorDialogFragment();
        Bundle args = new Bundle();
        args.putSerializable(PARAM_FAVORITE_STOP, favoriteStop);
        dialogFragment.setArguments(args);
        return dialogFragment;
    }
}
