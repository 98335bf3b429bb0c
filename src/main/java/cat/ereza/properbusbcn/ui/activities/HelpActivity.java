/*
 * Shows the help screen, where each entry reacts to a tap: contact opens a dialog, the privacy
 * policy is logged to analytics and opened as an external page, and about and licenses start their
 * own activities. onCreate sets up the title, the up button, edge-to-edge insets and the
 * listeners; onResume logs the screen view each time the activity comes to front; and the up
 * button acts like back.
 */
package cat.ereza.properbusbcn.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import cat.ereza.properbusbcn.R;
import cat.ereza.properbusbcn.ui.fragments.RememberEmailDialogFragment;
import cat.ereza.properbusbcn.utils.AnalyticsHelper;
import cat.ereza.properbusbcn.utils.UIUtils;

// Activity for the Help page: contact, privacy policy, about and third-party libraries.
public class HelpActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);

        setTitle(R.string.help_title);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            // The up arrow is read out with the drawer-close text for accessibility.
            actionBar.setHomeActionContentDescription(R.string.menu_drawer_close);
        }
        // Called after setContentView, as the views must exist to take the insets.
        UIUtils.applyWindowInsetsForEdgeToEdgeWithActionBar(this);
        UIUtils.applyHorizontalAndBottomWindowInsetsToViewWithLeftRightBottomPadding(
                findViewById(R.id.main_view), 0, 0, 0);

        // The dialog warns about the debug info before composing the e-mail
        findViewById(R.id.help_contact).setOnClickListener(view ->
                new RememberEmailDialogFragment().show(getSupportFragmentManager(), "RememberEmailDialogFragment"));

        findViewById(R.id.help_privacy_policy).setOnClickListener(view -> {
            // Logged first, with a source value marking that the tap came from the help screen.
            AnalyticsHelper.trackEvent(AnalyticsHelper.ACTION_VISIT_PRIVACY_POLICY, AnalyticsHelper.PARAM_SOURCE, AnalyticsHelper.VALUE_SOURCE_VIEW_PRIVACY_POLICY_HELP);
            UIUtils.openExternalUrl(this, getString(R.string.help_privacy_policy_url));
        });

        findViewById(R.id.help_about).setOnClickListener(view ->
                startActivity(new Intent(this, AboutActivity.class)));

        findViewById(R.id.help_licenses).setOnClickListener(view ->
                startActivity(new Intent(this, LicensesActivity.class)));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // In onResume rather than onCreate, so coming back from About or Licenses counts as a new
        // view.
        AnalyticsHelper.trackEnterView(this, AnalyticsHelper.SCREEN_HELP);
    }

    // Clicking on the home button finishes the activity.
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up behaves like the back key, so this activity finishes instead of starting a new
            // parent.
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
