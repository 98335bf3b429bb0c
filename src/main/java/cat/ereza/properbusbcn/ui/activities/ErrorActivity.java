/*
 * Crash screen started by the CustomActivityOnCrash library, which passes a CaocConfig in the
 * launching intent. onCreate reads that config and finishes immediately if there is none. The
 * config decides whether the main button restarts or closes the app, and whether the user gets an
 * error details dialog with a copy action or an email report button instead. Back and the up arrow
 * repeat the restart-or-close choice by reading the config from the intent again. Details for the
 * dialog, the clipboard and the email body are all read from the same intent.
 */
package cat.ereza.properbusbcn.ui.activities;

import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import cat.ereza.customactivityoncrash.CustomActivityOnCrash;
import cat.ereza.customactivityoncrash.config.CaocConfig;
import cat.ereza.properbusbcn.R;
import cat.ereza.properbusbcn.utils.AnalyticsHelper;
import cat.ereza.properbusbcn.utils.UIUtils;

// Activity to show when the app crashes.
public final class ErrorActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.app_name);

        setContentView(R.layout.activity_error);

        // Set up the action bar.
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeActionContentDescription(R.string.menu_drawer_close);
        }

        UIUtils.applyWindowInsetsForEdgeToEdgeWithActionBar(this);
        // Zero padding on all three sides, unlike the About screen.
        UIUtils.applyHorizontalAndBottomWindowInsetsToViewWithLeftRightBottomPadding(findViewById(R.id.main_view), 0, 0, 0);

        Button restartButton = findViewById(R.id.error_activity_restart_button);

        // Retrieve the CustomActivityOnCrash configuration information.
        final CaocConfig config = CustomActivityOnCrash.getConfigFromIntent(getIntent());

        // Ensure that we have a config object.
        if (config == null) {
            // Without a config there is nothing to show, so just finish the activity.
            finish();
            return;
        }

        // Default to restart app.
        if (config.isShowRestartButton() && config.getRestartActivityClass() != null) {
            // The label is changed only for restarting; the close path keeps the button text from
            // the layout.
            restartButton.setText(R.string.error_activity_restart_app);
            restartButton.setOnClickListener(view -> CustomActivityOnCrash.restartApplication(ErrorActivity.this, config));
        } else {
            // Close the app.
            restartButton.setOnClickListener(view -> CustomActivityOnCrash.closeApplication(ErrorActivity.this, config));
        }

        Button moreInfoButton = findViewById(R.id.error_activity_more_info_button);
        Button reportButton = findViewById(R.id.error_activity_report_button);
        // Exactly one of the two modes is set up: details mode wires moreInfoButton, while report
        // mode hides it and reveals reportButton.
        if (config.isShowErrorDetails()) {
            moreInfoButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // show() is called inside the builder chain so the dialog is already laid out;
                    // before that, the message view lookup would not find the view to resize.
                    final AlertDialog dialog = new AlertDialog.Builder(ErrorActivity.this)
                            .setTitle(R.string.customactivityoncrash_error_activity_error_details_title)
                            .setMessage(CustomActivityOnCrash.getAllErrorDetailsFromIntent(ErrorActivity.this, getIntent()))
                            .setPositiveButton(R.string.customactivityoncrash_error_activity_error_details_close, null)
                            .setNeutralButton(R.string.customactivityoncrash_error_activity_error_details_copy, (dialog1, which) -> {
                                copyErrorToClipboard();
                                Toast.makeText(ErrorActivity.this, R.string.customactivityoncrash_error_activity_error_details_copied, Toast.LENGTH_SHORT).show();
                            })
                            .show();
                    // getDimension returns pixels, so the size is applied with COMPLEX_UNIT_PX to
                    // avoid scaling it twice.
                    TextView textView = dialog.findViewById(android.R.id.message);
                    textView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                            getResources().getDimension(R.dimen.customactivityoncrash_error_activity_error_details_text_size));
                }
            });
        } else {
            moreInfoButton.setVisibility(View.GONE);
            reportButton.setVisibility(View.VISIBLE);
            reportButton.setOnClickListener(view -> {
                // ACTION_SENDTO with a bare mailto: URI limits the chooser to email apps.
                Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
                emailIntent.setData(Uri.parse("mailto:"));
                emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"android@app-support.example"});
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.error_activity_email_subject));
                // Body layout: full error details, a dashed separator, a user-info prompt, then
                // two blank lines for the user to type in.
                emailIntent.putExtra(Intent.EXTRA_TEXT, CustomActivityOnCrash.getAllErrorDetailsFromIntent(ErrorActivity.this, getIntent())
                        + "\n---------\n\n" + getString(R.string.error_activity_email_user_info) + "\n\n");
                // If no app can handle the intent, a toast is shown instead of letting
                // startActivity throw.
                if (getPackageManager().resolveActivity(emailIntent, 0) != null) {
                    startActivity(emailIntent);
                } else {
                    Toast.makeText(this, R.string.error_activity_email_intent_failed, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    // Track the activity resume event.
    @Override
    protected void onResume() {
        super.onResume();

        AnalyticsHelper.trackEnterView(this, AnalyticsHelper.SCREEN_ERROR);
    }

    // Restart the app if the config allows it and has a restart activity; otherwise close the app.
    @SuppressLint("MissingSuperCall")
    @Override
    public void onBackPressed() {
        // The config is read again from the intent because onCreate keeps it only in a local
        // variable.
        final CaocConfig config = CustomActivityOnCrash.getConfigFromIntent(getIntent());
        if (config != null && config.isShowRestartButton() && config.getRestartActivityClass() != null) {
            CustomActivityOnCrash.restartApplication(ErrorActivity.this, config);
        } else {
            // closeApplication is given a default CaocConfig when the intent has none, so it never
            // receives null; super is deliberately not called, which the lint suppression covers.
            CustomActivityOnCrash.closeApplication(ErrorActivity.this, config == null ? new CaocConfig() : config);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void copyErrorToClipboard() {
        // Uses the same detail text as the dialog shows.
        String errorInformation = CustomActivityOnCrash.getAllErrorDetailsFromIntent(ErrorActivity.this, getIntent());
        ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        // getSystemService can return null, in which case nothing is copied, though the caller
        // still shows the copied toast.
        if (clipboard != null) {
            clipboard.setPrimaryClip(ClipData.newPlainText(getString(R.string.error_activity_error_details_clipboard_label), errorInformation));
        }
    }
}
