/*
 * Lets the user edit or clear the display name of a favorite stop passed in through the
 * newInstance arguments. The field starts with the current custom name, else the stop's own name,
 * else a numbered bus stop label. OK saves the edited text only when it differs from that starting
 * text, and the restore button sets the custom name back to null. Both writes update the row
 * through LocalDatabaseHelper's favorite-stop DAO and then post EventFavoritesChanged on the
 * default EventBus so listeners can reload.
 */
package cat.ereza.properbusbcn.ui.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import cat.ereza.properbusbcn.R;
import cat.ereza.properbusbcn.database.LocalDatabaseHelper;
import cat.ereza.properbusbcn.database.entities.FavoriteStop;
import cat.ereza.properbusbcn.database.entities.Stop;
import cat.ereza.properbusbcn.events.EventFavoritesChanged;
import cat.ereza.properbusbcn.utils.AnalyticsHelper;

import java.sql.SQLException;

import org.greenrobot.eventbus.EventBus;

public class RenameFavoriteStopDialogFragment extends DialogFragment {

    private static final String PARAM_ORIGINAL_STOP = "originalStop";
    private static final String PARAM_FAVORITE_STOP = "favoriteStop";

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
        View v = View.inflate(requireActivity(), R.layout.dialog_rename_favorite_stop, null);
        final EditText editText = v.findViewById(R.id.rename_favorite_stop);
        // favoriteStop is always dereferenced and originalStop is dereferenced whenever the
        // favorite has no custom name, so both must be supplied through newInstance.
        Stop originalStop = (Stop) getArguments().getSerializable(PARAM_ORIGINAL_STOP);
        final FavoriteStop favoriteStop = (FavoriteStop) getArguments().getSerializable(PARAM_FAVORITE_STOP);

        final String originalName;
        if (favoriteStop.getCustomName() != null) {
            originalName = favoriteStop.getCustomName();
        } else if (originalStop.getName() != null) {
            originalName = originalStop.getName();
        } else {
            originalName = getString(R.string.bus_stop_no, favoriteStop.getId());
        }
        editText.setText(originalName);
        // Puts the cursor after the last character so typing appends to the prefilled name.
        editText.setSelection(editText.getText().length());

        builder.setView(v);

        builder.setNegativeButton(R.string.cancel, (dialog, which) -> {
            // Nothing to do
        });

        builder.setPositiveButton(R.string.ok, (dialog, which) -> {
            // Comparing against the prefilled text means an untouched field writes nothing, so a
            // favorite showing its stop's name keeps a null custom name. An emptied field does
            // differ and is saved as an empty string, not null.
            if (!editText.getText().toString().equals(originalName)) {
                AnalyticsHelper.trackEvent(AnalyticsHelper.ACTION_RENAME_FAVORITE, AnalyticsHelper.PARAM_ID, favoriteStop.getId());
                favoriteStop.setCustomName(editText.getText().toString());
                try {
                    LocalDatabaseHelper.getHelper().getFavoriteStopDao().update(favoriteStop);
                } catch (SQLException e) {
                    // A failed database update leaves the button handler as an unchecked
                    // exception, and the event below is posted only after a successful update.
                    throw new RuntimeException(e);
                }
                EventBus.getDefault().post(new EventFavoritesChanged());
            }
        });

        builder.setNeutralButton(R.string.rename_favorite_restore_button, (dialog, which) -> {
            AnalyticsHelper.trackEvent(AnalyticsHelper.ACTION_RESTORE_RENAMED_FAVORITE, AnalyticsHelper.PARAM_ID, favoriteStop.getId());
            // With the custom name null, the next prefill falls back to the stop's name or the
            // numbered label.
            favoriteStop.setCustomName(null);
            try {
                LocalDatabaseHelper.getHelper().getFavoriteStopDao().update(favoriteStop);
            } catch (SQLException e) {
                throw new RuntimeException(e);
            }
            EventBus.getDefault().post(new EventFavoritesChanged());
        });

        return builder.create();
    }

    @Override
    public void onResume() {
        super.onResume();
        AnalyticsHelper.trackEnterView(requireActivity(), AnalyticsHelper.SCREEN_RENAME_FAVORITE);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        AnalyticsHelper.trackPreviousView(requireActivity());
        super.onDismiss(dialog);
    }

    public static RenameFavoriteStopDialogFragment newInstance(Stop originalStop, FavoriteStop favoriteStop) {
        RenameFavoriteStopDialogFragment fragment = new RenameFavoriteStopDialogFragment();
        Bundle args = new Bundle();
        args.putSerializable(RenameFavoriteStopDialogFragment.PARAM_ORIGINAL_STOP, originalStop);
        args.putSerializable(RenameFavoriteStopDialogFragment.PARAM_FAVORITE_STOP, favoriteStop);
        fragment.setArguments(args);
        return fragment;
    }

}
