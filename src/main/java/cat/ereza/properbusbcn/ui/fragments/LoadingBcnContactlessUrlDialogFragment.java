/*
 * Shows a progress dialog that the user cannot dismiss while a background task turns a URL into a
 * stop id, then closes the dialog and opens that stop. newInstance packs the URL and an NFC-or-QR
 * flag into the arguments, and every later step reads them back from there. onResume starts a
 * fresh task and onPause cancels it, so the lookup runs again each time the fragment comes back to
 * the foreground. The task field is shared by the fragment and the task callbacks, which all run
 * on the main thread.
 */
package cat.ereza.properbusbcn.ui.fragments;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;

import cat.ereza.properbusbcn.R;
import cat.ereza.properbusbcn.database.entities.Stop;
import cat.ereza.properbusbcn.events.EventCloseActionView;
import cat.ereza.properbusbcn.ui.activities.MainActivity;
import cat.ereza.properbusbcn.utils.GoogleAnalyticsHelper;
import cat.ereza.properbusbcn.utils.UIUtils;

import org.greenrobot.eventbus.EventBus;

public class LoadingBcnContactlessUrlDialogFragment extends DialogFragment {

    /**
     * If true, the parent call comes from an NFC tag. If false, it comes from a QR code.
     */
    private static final String PARAM_IS_FROM_NFC = "isFromNfc";
    private static final String PARAM_URL = "url";

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Create the loading dialog
        ProgressDialog dialog = new ProgressDialog(getActivity());
        // The flag only picks the dialog message here; it later also picks the analytics origin
        // label.
        boolean isFromNfc = getArguments().getBoolean(PARAM_IS_FROM_NFC);
        dialog.setMessage(getString(isFromNfc ? R.string.loading_nfc_tag : R.string.loading_qr_tag));
        // With both cancel paths off, the dialog only goes away when the task finishes and calls
        // dismiss().
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    @Override
    public void onResume() {
        super.onResume();
        // A new task is needed on each resume because an AsyncTask instance can run only once.
        loadBcnContactlessUrlAsyncTask = new LoadBcnContactlessUrlAsyncTask();
        loadBcnContactlessUrlAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, getArguments().getString(PARAM_URL));
    }

    @Override
    public void onPause() {
        if (loadBcnContactlessUrlAsyncTask != null) {
            // Passing true interrupts the worker if it is running; a cancelled task never reaches
            // onPostExecute, so the dialog stays open until the next resume starts a new task.
            loadBcnContactlessUrlAsyncTask.cancel(true);
            loadBcnContactlessUrlAsyncTask = null;
        }
        super.onPause();
    }

    private LoadBcnContactlessUrlAsyncTask loadBcnContactlessUrlAsyncTask;

    private class LoadBcnContactlessUrlAsyncTask extends AsyncTask<String, Void, Integer> {

        @Override
        protected Integer doInBackground(String... params) {
            String url = params[0];
            // A null result is read in onPostExecute as "no stop found", which just closes the
            // dialog.
            return UIUtils.extractStopFromBarcelonaApiUrl(url);
        }

        @Override
        protected void onCancelled() {
            // Drops the reference once the cancellation has been delivered, unless a newer task
            // has taken its place.
            if (loadBcnContactlessUrlAsyncTask == this) {
                loadBcnContactlessUrlAsyncTask = null;
            }
        }

        /* Open next bus time for the selected stop (if found), close the dialog */
        @Override
        protected void onPostExecute(Integer stopId) {
            // Cleared first so a later onPause does not cancel a task that has already finished.
            loadBcnContactlessUrlAsyncTask = null;
            // A null fragment manager means the fragment is no longer attached, so dismissing or
            // using the activity is skipped.
            if (getFragmentManager() != null) {
                dismiss();
                if (stopId != null) {
                    EventBus.getDefault().post(new EventCloseActionView());
                    // Clear shared elements transitions on current fragment.
                    Fragment currentFragment = getActivity().getSupportFragmentManager().findFragmentById(
                            R.id.main_container);
                    // Clearing the return transition keeps the fragment being replaced from
                    // running a shared-element animation back.
                    currentFragment.setSharedElementReturnTransition(null);
                    ((MainActivity) getActivity()).openStop(new Stop(stopId),
                            getArguments().getBoolean(PARAM_IS_FROM_NFC) ?
                                    GoogleAnalyticsHelper.LABEL_OPEN_STOP_ORIGIN_NFC_URL :
                                    GoogleAnalyticsHelper.LABEL_OPEN_STOP_ORIGIN_QR_URL);
                }
            }
        }
    }

    /**
     * Used instead of a constructor so the flag and URL survive in the arguments Bundle when the
     * fragment is recreated.
     */
    public static LoadingBcnContactlessUrlDialogFragment newInstance(boolean isFromNfc, String url) {
        LoadingBcnContactlessUrlDialogFragment fragment = new LoadingBcnContactlessUrlDialogFragment();
        Bundle args = new Bundle();
        args.putBoolean(PARAM_IS_FROM_NFC, isFromNfc);
        args.putString(PARAM_URL, url);
        fragment.setArguments(args);
        return fragment;
    }
}
