/*
 * Builds a modal alert dialog that explains a server problem by coloring a network diagram: the
 * user line, the internet, the nbb_server node, seven branch lines, and three server slots, each
 * with a buses image. Each item is set to ok, warn, ko or unknown. Callers create the fragment
 * through newInstance, which reduces a ServerError and a list of data sources to one string code
 * stored in the arguments under PARAM_SERVER_ERROR. onCreateDialog reads that code back, picks a
 * switch branch, sets the explanation text and recolors the diagram. onResume and onDismiss report
 * entering and leaving this screen to AnalyticsHelper.
 */
package cat.ereza.properbusbcn.ui.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import cat.ereza.properbusbcn.R;
import cat.ereza.properbusbcn.backend.ServerAccess;
import cat.ereza.properbusbcn.backend.model.base.ServerError;
import cat.ereza.properbusbcn.beans.DataSource;
import cat.ereza.properbusbcn.utils.AnalyticsHelper;
import cat.ereza.properbusbcn.utils.DataUtils;

import java.util.List;

/**
 * All dialog state lives in the arguments bundle and the class has no instance fields. Because
 * arguments survive re-creation, a framework-rebuilt dialog (for example after rotation) draws the
 * same diagram again.
 */
public class ServerProblemDialogFragment extends DialogFragment {
    /**
     * Bundle key shared by newInstance, which writes it, and onCreateDialog, which reads it. If
     * the two ever used different keys, the reader would get null and fall back to the
     * server-error diagram.
     */
    private static final String PARAM_SERVER_ERROR = "serverError";
    /**
     * Set locally by newInstance rather than taken from a ServerError. newInstance stores it when
     * there is no error but every data source is reported unavailable. Its value must differ from
     * every ServerAccess code used as a case label, because Java rejects duplicate case labels in
     * a String switch at compile time.
     */
    private static final String SIMULATED_ERROR_CODE_NO_DATASOURCE_AVAILABLE = "no_datasource_available";
    /**
     * Stored by newInstance when there is no ServerError and the any-unavailable check passes but
     * the all-unavailable check did not. It selects the diagram where only the path through branch
     * 2 is cut.
     */
    private static final String SIMULATED_ERROR_CODE_SOME_DATASOURCE_UNAVAILABLE = "some_datasource_unavailable";

    /**
     * Runs when the dialog is first shown and again whenever the framework re-creates it. Each
     * call inflates a fresh layout, so colors applied here never carry over from a previous call.
     */
    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // The builder is bound to the host activity. requireActivity throws IllegalStateException
        // if the fragment is not attached when the dialog is built.
        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());

        // Inflated with a null parent because AlertDialog receives the view through setView below
        // instead of attaching it to a container.
        View view = View.inflate(getContext(), R.layout.dialog_server_problem, null);
        // Text target for the explanation string that every switch branch sets. Only the path with
        // null arguments leaves the layout's own text in place.
        TextView statusExplanation = view.findViewById(R.id.server_problem_current_status_explanation);

        // Arguments are never null for an instance built by newInstance, since it sets a bundle
        // even when it stores no code. This guard matters only for instances created another way,
        // which then show the diagram exactly as the layout defines it.
        if (getArguments() != null) {
            // getString returns null when the key is absent, which is what newInstance leaves when
            // no code applies.
            String errorCode = getArguments().getString(PARAM_SERVER_ERROR);
            if (errorCode == null) {
                // A switch on a null String throws NullPointerException, so a missing code is
                // mapped to the generic server error first. This covers the case where newInstance
                // found neither a ServerError nor an unavailable data source, and the case where
                // getCode returned null.
                errorCode = ServerAccess.ERROR_SERVER_ERROR;
            }
            // Every branch below writes the same set of views: the user line, the internet image
            // tint and drawable, the internet line, the nbb_server image, seven branch lines, and
            // for each of three server slots its image, line and buses image. A new branch must
            // set all of them, or the layout's colors show through. Tints go through
            // ContextCompat.getColor because setColorFilter needs a resolved color int, while
            // setBackgroundResource takes the resource id itself.
            switch (errorCode) {
                // Some sources down: everything up to nbb_server is ok, and branches 1 and 3 with
                // their servers, lines and buses are ok. Only branch 2 and server_2 are ko.
                case SIMULATED_ERROR_CODE_SOME_DATASOURCE_UNAVAILABLE:
                    statusExplanation.setText(R.string.server_problem_some_datasource_unavailable);
                    view.findViewById(R.id.server_problem_line_user).setBackgroundResource(R.color.server_problem_ok);
                    ((ImageView) view.findViewById(R.id.server_problem_image_internet))
                            .setColorFilter(ContextCompat.getColor(requireActivity(), R.color.server_problem_ok));
                    ((ImageView) view.findViewById(R.id.server_problem_image_internet))
                            .setImageResource(R.drawable.ic_vector_server_internet);
                    view.findViewById(R.id.server_problem_line_internet).setBackgroundResource(R.color.server_problem_ok);
                    ((ImageView) view.findViewById(R.id.server_problem_image_nbb_server))
                            .setColorFilter(ContextCompat.getColor(requireActivity(), R.color.server_problem_ok));
                    view.findViewById(R.id.server_problem_line_nbb_server_branch_1_1).setBackgroundResource(R.color.server_problem_ok);
                    view.findViewById(R.id.server_problem_line_nbb_server_branch_1_2).setBackgroundResource(R.color.server_problem_ok);
                    view.findViewById(R.id.server_problem_line_nbb_server_branch_1_3).setBackgroundResource(R.color.server_problem_ok);
                    // Branch 2 is the only ko link in this case. server_2 is tinted ko below, and
                    // the line and buses after it are drawn unknown, the same pattern every branch
                    // uses for items past a failed node.
                    view.findViewById(R.id.server_problem_line_nbb_server_branch_2).setBackgroundResource(R.color.server_problem_ko);
                    view.findViewById(R.id.server_problem_line_nbb_server_branch_3_1).setBackgroundResource(R.color.server_problem_ok);
                    view.findViewById(R.id.server_problem_line_nbb_server_branch_3_2).setBackgroundResource(R.color.server_problem_ok);
                    view.findViewById(R.id.server_problem_line_nbb_server_branch_3_3).setBackgroundResource(R.color.server_problem_ok);
                    ((ImageView) view.findViewById(R.id.server_problem_image_server_1))
                            .setColorFilter(ContextCompat.getColor(requireActivity(), R.color.server_problem_ok));
                    view.findViewById(R.id.server_problem_line_server_1).setBackgroundResource(R.color.server_problem_ok);
                    ((ImageView) view.findViewById(R.id.server_problem_image_buses_1))
                            .setColorFilter(ContextCompat.getColor(requireActivity(), R.color.server_problem_ok));
                    ((ImageView) view.findViewById(R.id.server_problem_image_server_2))
                            .setColorFilter(ContextCompat.getColor(requireActivity(), R.color.server_problem_ko));
                    // The line and buses after the failed server_2 are unknown rather than ko.
                    view.findViewById(R.id.server_problem_line_server_2).setBackgroundResource(R.color.server_problem_unknown);
                    ((ImageView) view.findViewById(R.id.server_problem_image_buses_2))
                            .setColorFilter(ContextCompat.getColor(requireActivity(), R.color.server_problem_unknown));
                    ((ImageView) view.findViewById(R.id.server_problem_image_server_3))
                            .setColorFilter(ContextCompat.getColor(requireActivity(), R.color.server_problem_ok));
                    view.findViewById(R.id.server_problem_line_server_3).setBackgroundResource(R.color.server_problem_ok);
                    ((ImageView) view.findViewById(R.id.server_problem_image_buses_3))
                            .setColorFilter(ContextCompat.getColor(requireActivity(), R.color.server_problem_ok));
                    break;
                // No ServerError, yet every data source is reported unavailable. The diagram
                // matches the server-sent no-data-source case below exactly; the two differ only
                // in the explanation string they set.
                case SIMULATED_ERROR_CODE_NO_DATASOURCE_AVAILABLE:
                    statusExplanation.setText(R.string.server_problem_no_datasource_available_but_there_is_data);
                    view.findViewById(R.id.server_problem_line_user).setBackgroundResource(R.color.server_problem_ok);
                    ((ImageView) view.findViewById(R.id.server_problem_image_internet))
                            .setColorFilter(ContextCompat.getColor(requireActivity(), R.color.server_problem_ok));
                    ((ImageView) view.findViewById(R.id.server_problem_image_internet))
                            .setImageResource(R.drawable.ic_vector_server_internet);
                    view.findViewById(R.id.server_problem_line_internet).setBackgroundResource(R.color.server_problem_ok);
                    ((ImageView) view.findViewById(R.id.server_problem_image_nbb_server))
                            .setColorFilter(ContextCompat.getColor(requireActivity(), R.color.server_problem_ok));
                    // All seven branch lines out of nbb_server turn ko here. Each of the three
                    // servers is then tinted ko, with its line and buses unknown.
                    view.findViewById(R.id.server_problem_line_nbb_server_branch_1_1).setBackgroundResource(R.color.server_problem_ko);
                    view.findViewById(R.id.server_problem_line_nbb_server_branch_1_2).setBackgroundResource(R.color.server_problem_ko);
                    view.findViewById(R.id.server_problem_line_nbb_server_branch_1_3).setBackgroundResource(R.color.server_problem_ko);
                    view.findViewById(R.id.server_problem_line_nbb_server_branch_2).setBackgroundResource(R.color.server_problem_ko);
                    view.findViewById(R.id.server_problem_line_nbb_server_branch_3_1).setBackgroundResource(R.color.server_problem_ko);
                    view.findViewById(R.id.server_problem_line_nbb_server_branch_3_2).setBackgroundResource(R.color.server_problem_ko);
                    view.findViewById(R.id.server_problem_line_nbb_server_branch_3_3).setBackgroundResource(R.color.server_problem_ko);
                    ((ImageView) view.findViewById(R.id.server_problem_image_server_1))
                            .setColorFilter(ContextCompat.getColor(requireActivity(), R.color.server_problem_ko));
                    // The ko server is followed by an unknown line and unknown buses, the same
                    // order used in every slot.
                    view.findViewById(R.id.server_problem_line_server_1).setBackgroundResource(R.color.server_problem_unknown);
                    ((ImageView) view.findViewById(R.id.server_problem_image_buses_1))
                            .setColorFilter(ContextCompat.getColor(requireActivity(), R.color.server_problem_unknown));
                    ((ImageView) view.findViewById(R.id.server_problem_image_server_2))
                            .setColorFilter(ContextCompat.getColor(requireActivity(), R.color.server_problem_ko));
                    view.findViewById(R.id.server_problem_line_server_2).setBackgroundResource(R.color.server_problem_unknown);
                    ((ImageView) view.findViewById(R.id.server_problem_image_buses_2))
                            .setColorFilter(ContextCompat.getColor(requireActivity(), R.color.server_problem_unknown));
                    ((ImageView) view.findViewById(R.id.server_problem_image_server_3))
                            .setColorFilter(ContextCompat.getColor(requireActivity(), R.color.server_problem_ko));
                    view.findViewById(R.id.server_problem_line_server_3).setBackgroundResource(R.color.server_problem_unknown);
                    ((ImageView) view.findViewById(R.id.server_problem_image_buses_3))
                            .setColorFilter(ContextCompat.getColor(requireActivity(), R.color.server_problem_unknown));
                    break;
                // Code taken from the server's ServerError. Its colors are identical to the
                // simulated all-unavailable branch, so a color change in one of these two branches
                // needs the same change in the other to keep them matching.
                case ServerAccess.ERROR_CODE_NO_DATASOURCE_AVAILABLE:
                    // Only this text differs from the simulated branch above.
                    statusExplanation.setText(R.string.server_problem_no_datasource_available);
                    view.findViewById(R.id.server_problem_line_user).setBackgroundResource(R.color.server_problem_ok);
                    ((ImageView) view.findViewById(R.id.server_problem_image_internet))
                            .setColorFilter(ContextCompat.getColor(requireActivity(), R.color.server_problem_ok));
                    ((ImageView) view.findViewById(R.id.server_problem_image_internet))
                            .setImageResource(R.drawable.ic_vector_server_internet);
                    view.findViewById(R.id.server_problem_line_internet).setBackgroundResource(R.color.server_problem_ok);
                    ((ImageView) view.findViewById(R.id.server_problem_image_nbb_server))
                            .setColorFilter(ContextCompat.getColor(requireActivity(), R.color.server_problem_ok));
                    view.findViewById(R.id.server_problem_line_nbb_server_branch_1_1).setBackgroundResource(R.color.server_problem_ko);
                    view.findViewById(R.id.server_problem_line_nbb_server_branch_1_2).setBackgroundResource(R.color.server_problem_ko);
                    view.findViewById(R.id.server_problem_line_nbb_server_branch_1_3).setBackgroundResource(R.color.server_problem_ko);
                    view.findViewById(R.id.server_problem_line_nbb_server_branch_2).setBackgroundResource(R.color.server_problem_ko);
                    view.findViewById(R.id.server_problem_line_nbb_server_branch_3_1).setBackgroundResource(R.color.server_problem_ko);
                    view.findViewById(R.id.server_problem_line_nbb_server_branch_3_2).setBackgroundResource(R.color.server_problem_ko);
                    view.findViewById(R.id.server_problem_line_nbb_server_branch_3_3).setBackgroundResource(R.color.server_problem_ko);
                    ((ImageView) view.findViewById(R.id.server_problem_image_server_1))
                            .setColorFilter(ContextCompat.getColor(requireActivity(), R.color.server_problem_ko));
                    view.findViewById(R.id.server_problem_line_server_1).setBackgroundResource(R.color.server_problem_unknown);
                    ((ImageView) view.findViewById(R.id.server_problem_image_buses_1))
                            .setColorFilter(ContextCompat.getColor(requireActivity(), R.color.server_problem_unknown));
                    ((ImageView) view.findViewById(R.id.server_problem_image_server_2))
                            .setColorFilter(ContextCompat.getColor(requireActivity(), R.color.server_problem_ko));
                    view.findViewById(R.id.server_problem_line_server_2).setBackgroundResource(R.color.server_problem_unknown);
                    ((ImageView) view.findViewById(R.id.server_problem_image_buses_2))
                            .setColorFilter(ContextCompat.getColor(requireActivity(), R.color.server_problem_unknown));
                    ((ImageView) view.findViewById(R.id.server_problem_image_server_3))
                            .setColorFilter(ContextCompat.getColor(requireActivity(), R.color.server_problem_ko));
                    view.findViewById(R.id.server_problem_line_server_3).setBackgroundResource(R.color.server_problem_unknown);
                    ((ImageView) view.findViewById(R.id.server_problem_image_buses_3))
                            .setColorFilter(ContextCompat.getColor(requireActivity(), R.color.server_problem_unknown));
                    break;
                // Timeout: the user line, the internet and nbb_server are drawn warn instead of
                // ko. Everything past nbb_server is unknown.
                case ServerAccess.ERROR_SERVER_TIMEOUT:
                    statusExplanation.setText(R.string.server_problem_server_timeout);
                    // This branch and the no-connection branch swap the internet image to the
                    // ic_vector_server_internet_unknown drawable. Every branch with an ok internet
                    // sets the plain icon explicitly, so the swap never persists.
                    view.findViewById(R.id.server_problem_line_user).setBackgroundResource(R.color.server_problem_warn);
                    ((ImageView) view.findViewById(R.id.server_problem_image_internet))
                            .setColorFilter(ContextCompat.getColor(requireActivity(), R.color.server_problem_warn));
                    ((ImageView) view.findViewById(R.id.server_problem_image_internet))
                            .setImageResource(R.drawable.ic_vector_server_internet_unknown);
                    view.findViewById(R.id.server_problem_line_internet).setBackgroundResource(R.color.server_problem_warn);
                    ((ImageView) view.findViewById(R.id.server_problem_image_nbb_server))
                            .setColorFilter(ContextCompat.getColor(requireActivity(), R.color.server_problem_warn));
                    view.findViewById(R.id.server_problem_line_nbb_server_branch_1_1).setBackgroundResource(R.color.server_problem_unknown);
                    view.findViewById(R.id.server_problem_line_nbb_server_branch_1_2).setBackgroundResource(R.color.server_problem_unknown);
                    view.findViewById(R.id.server_problem_line_nbb_server_branch_1_3).setBackgroundResource(R.color.server_problem_unknown);
                    view.findViewById(R.id.server_problem_line_nbb_server_branch_2).setBackgroundResource(R.color.server_problem_unknown);
                    view.findViewById(R.id.server_problem_line_nbb_server_branch_3_1).setBackgroundResource(R.color.server_problem_unknown);
                    view.findViewById(R.id.server_problem_line_nbb_server_branch_3_2).setBackgroundResource(R.color.server_problem_unknown);
                    view.findViewById(R.id.server_problem_line_nbb_server_branch_3_3).setBackgroundResource(R.color.server_problem_unknown);
                    ((ImageView) view.findViewById(R.id.server_problem_image_server_1))
                            .setColorFilter(ContextCompat.getColor(requireActivity(), R.color.server_problem_unknown));
                    view.findViewById(R.id.server_problem_line_server_1).setBackgroundResource(R.color.server_problem_unknown);
                    ((ImageView) view.findViewById(R.id.server_problem_image_buses_1))
                            .setColorFilter(ContextCompat.getColor(requireActivity(), R.color.server_problem_unknown));
                    ((ImageView) view.findViewById(R.id.server_problem_image_server_2))
                            .setColorFilter(ContextCompat.getColor(requireActivity(), R.color.server_problem_unknown));
                    view.findViewById(R.id.server_problem_line_server_2).setBackgroundResource(R.color.server_problem_unknown);
                    ((ImageView) view.findViewById(R.id.server_problem_image_buses_2))
                            .setColorFilter(ContextCompat.getColor(requireActivity(), R.color.server_problem_unknown));
                    ((ImageView) view.findViewById(R.id.server_problem_image_server_3))
                            .setColorFilter(ContextCompat.getColor(requireActivity(), R.color.server_problem_unknown));
                    view.findViewById(R.id.server_problem_line_server_3).setBackgroundResource(R.color.server_problem_unknown);
                    ((ImageView) view.findViewById(R.id.server_problem_image_buses_3))
                            .setColorFilter(ContextCompat.getColor(requireActivity(), R.color.server_problem_unknown));
                    break;
                // No connection: the user line, the internet and nbb_server are ko, and the
                // internet uses the unknown drawable. As in the timeout case, every branch line,
                // server, server line and buses image is unknown.
                case ServerAccess.ERROR_NO_CONNECTION:
                    statusExplanation.setText(R.string.server_problem_no_connection);
                    view.findViewById(R.id.server_problem_line_user).setBackgroundResource(R.color.server_problem_ko);
                    ((ImageView) view.findViewById(R.id.server_problem_image_internet))
                            .setColorFilter(ContextCompat.getColor(requireActivity(), R.color.server_problem_ko));
                    ((ImageView) view.findViewById(R.id.server_problem_image_internet))
                            .setImageResource(R.drawable.ic_vector_server_internet_unknown);
                    view.findViewById(R.id.server_problem_line_internet).setBackgroundResource(R.color.server_problem_ko);
                    ((ImageView) view.findViewById(R.id.server_problem_image_nbb_server))
                            .setColorFilter(ContextCompat.getColor(requireActivity(), R.color.server_problem_ko));
                    // Past the failed nbb_server nothing is drawn ko; all downstream items use the
                    // unknown color.
                    view.findViewById(R.id.server_problem_line_nbb_server_branch_1_1).setBackgroundResource(R.color.server_problem_unknown);
                    view.findViewById(R.id.server_problem_line_nbb_server_branch_1_2).setBackgroundResource(R.color.server_problem_unknown);
                    view.findViewById(R.id.server_problem_line_nbb_server_branch_1_3).setBackgroundResource(R.color.server_problem_unknown);
                    view.findViewById(R.id.server_problem_line_nbb_server_branch_2).setBackgroundResource(R.color.server_problem_unknown);
                    view.findViewById(R.id.server_problem_line_nbb_server_branch_3_1).setBackgroundResource(R.color.server_problem_unknown);
                    view.findViewById(R.id.server_problem_line_nbb_server_branch_3_2).setBackgroundResource(R.color.server_problem_unknown);
                    view.findViewById(R.id.server_problem_line_nbb_server_branch_3_3).setBackgroundResource(R.color.server_problem_unknown);
                    ((ImageView) view.findViewById(R.id.server_problem_image_server_1))
                            .setColorFilter(ContextCompat.getColor(requireActivity(), R.color.server_problem_unknown));
                    view.findViewById(R.id.server_problem_line_server_1).setBackgroundResource(R.color.server_problem_unknown);
                    ((ImageView) view.findViewById(R.id.server_problem_image_buses_1))
                            .setColorFilter(ContextCompat.getColor(requireActivity(), R.color.server_problem_unknown));
                    ((ImageView) view.findViewById(R.id.server_problem_image_server_2))
                            .setColorFilter(ContextCompat.getColor(requireActivity(), R.color.server_problem_unknown));
                    view.findViewById(R.id.server_problem_line_server_2).setBackgroundResource(R.color.server_problem_unknown);
                    ((ImageView) view.findViewById(R.id.server_problem_image_buses_2))
                            .setColorFilter(ContextCompat.getColor(requireActivity(), R.color.server_problem_unknown));
                    ((ImageView) view.findViewById(R.id.server_problem_image_server_3))
                            .setColorFilter(ContextCompat.getColor(requireActivity(), R.color.server_problem_unknown));
                    view.findViewById(R.id.server_problem_line_server_3).setBackgroundResource(R.color.server_problem_unknown);
                    ((ImageView) view.findViewById(R.id.server_problem_image_buses_3))
                            .setColorFilter(ContextCompat.getColor(requireActivity(), R.color.server_problem_unknown));
                    break;
                // Generic server error. The default label shares this body, so it is also reached
                // by the null-code fallback above and by any code no other label matches. For
                // example, a ServerError carrying an unlisted code ends here.
                case ServerAccess.ERROR_SERVER_ERROR:
                default:
                    // The user line and internet stay ok and nbb_server is ko. Everything beyond
                    // it is unknown.
                    statusExplanation.setText(R.string.server_problem_server_error);
                    view.findViewById(R.id.server_problem_line_user).setBackgroundResource(R.color.server_problem_ok);
                    ((ImageView) view.findViewById(R.id.server_problem_image_internet))
                            .setColorFilter(ContextCompat.getColor(requireActivity(), R.color.server_problem_ok));
                    ((ImageView) view.findViewById(R.id.server_problem_image_internet))
                            .setImageResource(R.drawable.ic_vector_server_internet);
                    view.findViewById(R.id.server_problem_line_internet).setBackgroundResource(R.color.server_problem_ok);
                    ((ImageView) view.findViewById(R.id.server_problem_image_nbb_server))
                            .setColorFilter(ContextCompat.getColor(requireActivity(), R.color.server_problem_ko));
                    // Branch lines are unknown, not ko, here: only nbb_server itself is marked as
                    // failed.
                    view.findViewById(R.id.server_problem_line_nbb_server_branch_1_1).setBackgroundResource(R.color.server_problem_unknown);
                    view.findViewById(R.id.server_problem_line_nbb_server_branch_1_2).setBackgroundResource(R.color.server_problem_unknown);
                    view.findViewById(R.id.server_problem_line_nbb_server_branch_1_3).setBackgroundResource(R.color.server_problem_unknown);
                    view.findViewById(R.id.server_problem_line_nbb_server_branch_2).setBackgroundResource(R.color.server_problem_unknown);
                    view.findViewById(R.id.server_problem_line_nbb_server_branch_3_1).setBackgroundResource(R.color.server_problem_unknown);
                    view.findViewById(R.id.server_problem_line_nbb_server_branch_3_2).setBackgroundResource(R.color.server_problem_unknown);
                    view.findViewById(R.id.server_problem_line_nbb_server_branch_3_3).setBackgroundResource(R.color.server_problem_unknown);
                    ((ImageView) view.findViewById(R.id.server_problem_image_server_1))
                            .setColorFilter(ContextCompat.getColor(requireActivity(), R.color.server_problem_unknown));
                    view.findViewById(R.id.server_problem_line_server_1).setBackgroundResource(R.color.server_problem_unknown);
                    ((ImageView) view.findViewById(R.id.server_problem_image_buses_1))
                            .setColorFilter(ContextCompat.getColor(requireActivity(), R.color.server_problem_unknown));
                    ((ImageView) view.findViewById(R.id.server_problem_image_server_2))
                            .setColorFilter(ContextCompat.getColor(requireActivity(), R.color.server_problem_unknown));
                    view.findViewById(R.id.server_problem_line_server_2).setBackgroundResource(R.color.server_problem_unknown);
                    ((ImageView) view.findViewById(R.id.server_problem_image_buses_2))
                            .setColorFilter(ContextCompat.getColor(requireActivity(), R.color.server_problem_unknown));
                    ((ImageView) view.findViewById(R.id.server_problem_image_server_3))
                            .setColorFilter(ContextCompat.getColor(requireActivity(), R.color.server_problem_unknown));
                    view.findViewById(R.id.server_problem_line_server_3).setBackgroundResource(R.color.server_problem_unknown);
                    ((ImageView) view.findViewById(R.id.server_problem_image_buses_3))
                            .setColorFilter(ContextCompat.getColor(requireActivity(), R.color.server_problem_unknown));
            }
        }

        // The inflated diagram forms the dialog body; the builder sets no title or message.
        builder.setView(view);
        // AlertDialog closes itself after a button click. That dismissal reaches onDismiss below,
        // which records the return to the previous screen.
        builder.setPositiveButton(R.string.ok, (dialog, id) -> {
            // Do nothing, just dismiss the dialog
        });

        // A new dialog is built on each onCreateDialog call; the DialogFragment owns the returned
        // dialog and shows it.
        return builder.create();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, not only on first display. Returning to the app while the dialog
        // is open reports entering this screen again.
        AnalyticsHelper.trackEnterView(requireActivity(), AnalyticsHelper.SCREEN_SERVER_PROBLEM_EXPLANATION);
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        // Counterpart of the enter event sent from onResume. It runs before the superclass
        // handling and uses requireActivity, which throws IllegalStateException if the fragment is
        // no longer attached at this point.
        AnalyticsHelper.trackPreviousView(requireActivity());
        // DialogFragment's own dismissal handling runs after the tracking call.
        super.onDismiss(dialog);
    }

    /**
     * A non-null ServerError always wins and its code is stored as is. Otherwise the
     * all-unavailable check runs before the any-unavailable check, so when both would return true,
     * the no-data-source code is stored. If nothing applies, no code is stored. Example:
     * newInstance(null, list) with every source unavailable stores "no_datasource_available",
     * which onCreateDialog draws as ko branches and servers with unknown buses.
     */
    public static ServerProblemDialogFragment newInstance(ServerError serverError, List<DataSource> dataSourceList) {
        ServerProblemDialogFragment fragment = new ServerProblemDialogFragment();
        // A new Bundle per call; the optional code is its only entry.
        Bundle bundle = new Bundle();
        if (serverError != null) {
            // getCode may return any string. Unknown values and null both end in the server-error
            // branch of onCreateDialog.
            bundle.putString(PARAM_SERVER_ERROR, serverError.getCode());
        } else if (DataUtils.areAllDataSourcesUnavailable(dataSourceList)) {
            // The DataUtils checks run only when serverError is null, and the any-unavailable
            // check only when this one fails.
            bundle.putString(PARAM_SERVER_ERROR, SIMULATED_ERROR_CODE_NO_DATASOURCE_AVAILABLE);
        } else if (DataUtils.isAnyDataSourceUnavailable(dataSourceList)) {
            bundle.putString(PARAM_SERVER_ERROR, SIMULATED_ERROR_CODE_SOME_DATASOURCE_UNAVAILABLE);
        }
        // The bundle is set even when empty. That keeps getArguments non-null and sends an empty
        // bundle to the server-error diagram through the null fallback.
        fragment.setArguments(bundle);
        // The caller must show the returned fragment, for example through a FragmentManager.
        return fragment;
    }
}
