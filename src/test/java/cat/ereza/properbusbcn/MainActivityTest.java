/*
 * Exercises MainActivity's launch, drawer, back handling, share, donate and rate dialogs, and the
 * error screen that an uncaught exception opens. Each test builds activities through start(), and
 * the helpers idle the main looper after every action, so posted fragment transactions and dialogs
 * are in place before anything is asserted. Dialogs are reached through their DialogFragment tags.
 * Values that one start stores in preferences, such as the selected tab and the rate counter, are
 * read back by the next start, so the order of calls within a test matters.
 */
package cat.ereza.properbusbcn;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.viewpager.widget.ViewPager;

import cat.ereza.properbusbcn.ui.activities.ErrorActivity;
import cat.ereza.properbusbcn.ui.activities.MainActivity;
import cat.ereza.properbusbcn.ui.fragments.GoToFragment;
import cat.ereza.properbusbcn.ui.fragments.MainFragment;
import cat.ereza.properbusbcn.utils.SharedPreferencesUtils;

import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The start and the jobs that hang directly off the main screen.
 */
public class MainActivityTest extends AppTest {

    /**
     * The Robolectric application; the launch test also checks that the app's singleton is this
     * same object.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Builds a fully set-up activity, then drains the main looper so fragments committed at
     * startup, and any dialog shown at startup, exist on return.
     */
    private static MainActivity start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * Runs the drawer action by its menu id without opening the drawer, then idles so the new
     * fragment is attached.
     */
    private static void selectDrawerItem(MainActivity activity, int id) {
        NavigationView navigationView = activity.findViewById(R.id.navigation_view);
        navigationView.getMenu().performIdentifierAction(id, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns null when no fragment has the tag, which lets a test assert that a dialog was not
     * shown; the cast assumes an AlertDialog.
     */
    private static AlertDialog dialog(MainActivity activity, String tag) {
        DialogFragment fragment = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        return fragment == null ? null : (AlertDialog) fragment.getDialog();
    }

    /**
     * Presses a button by its AlertDialog constant, then idles so work that the button's listener
     * posts finishes before the caller checks.
     */
    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void startShowsTheMainScreenAndItsLastTab() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        assertSame(app, NextBusApplication.getInstance());

        MainActivity activity = start();
        assertEquals(app.getString(R.string.menu_main), activity.getTitle().toString());
        TabLayout tabs = activity.findViewById(R.id.sliding_tabs);
        assertEquals(3, tabs.getTabCount());
        // Selecting tab 1 in the first activity is what the second start reads back, opening its
        // pager on page 1.
        tabs.getTabAt(1).select();

        MainActivity restarted = start();
        assertEquals(1, ((ViewPager) restarted.findViewById(R.id.pager)).getCurrentItem());
    }

    @Test
    public void backReturnsToTheMainScreenBeforeLeaving() {
        MainActivity activity = start();
        selectDrawerItem(activity, R.id.menu_go_to);
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.main_container) instanceof GoToFragment);

        // From a drawer screen, the first back returns to MainFragment without finishing; the
        // second back, from the main screen, finishes the activity.
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.main_container) instanceof MainFragment);

        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void shareOpensTheChooserWithTheShareText() {
        MainActivity activity = start();
        selectDrawerItem(activity, R.id.menu_share);

        // Share starts a chooser that wraps an ACTION_SEND intent carrying the share text as
        // EXTRA_TEXT.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("https://share.example/", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void noAdsTextOpensTheDonateDialogWhosePurchaseCannotStartWithoutBilling() {
        MainActivity activity = start();
        TextView noAds = activity.findViewById(R.id.no_ads_loaded_view);
        assertEquals(View.VISIBLE, noAds.getVisibility());
        assertEquals(app.getString(R.string.ads_failed_message), noAds.getText().toString());

        noAds.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The positive button tries to start a purchase; with no billing the attempt fails with a
        // toast and is_premium stays false.
        click(dialog(activity, "DonateDialogFragment"), AlertDialog.BUTTON_POSITIVE);

        assertEquals(app.getString(R.string.iab_purchase_not_started), ShadowToast.getTextOfLatestToast());
        assertFalse(SharedPreferencesUtils.getBoolean("is_premium", false));
    }

    @Test
    public void ratePromptComesAtTheFifteenthStartAndALowRatingAsksForFeedback() {
        // With the counter at 13, the first start here shows no prompt and the second, the
        // fifteenth as the test name counts, shows it.
        SharedPreferencesUtils.setInt("rate_number_of_times", 13);
        assertNull(dialog(start(), "RateAppDialogFragment"));

        MainActivity activity = start();
        AlertDialog rate = dialog(activity, "RateAppDialogFragment");
        ((RatingBar) rate.findViewById(R.id.user_rating)).setRating(2);
        click(rate, AlertDialog.BUTTON_POSITIVE);
        assertTrue(SharedPreferencesUtils.getBoolean("rate_disabled", false));

        click(dialog(activity, "BadRatingDialogFragment"), AlertDialog.BUTTON_POSITIVE);
        // No app is registered for the feedback e-mail here, so sending it fails with a toast.
        assertEquals(app.getString(R.string.suggestion_email_intent_failed), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void crashOpensTheErrorScreenThatReportsAndRestarts() throws Exception {
        start();
        // The exception is thrown on a separate thread so it reaches the default
        // uncaught-exception handler; join() makes sure it has run before the started intent is
        // read.
        Thread crashing = new Thread(() -> {
            throw new IllegalStateException("Something broke");
        });
        crashing.start();
        crashing.join();

        // Read from the application's shadow, not the activity's, because the handler starts
        // ErrorActivity outside any activity.
        Intent error = shadowOf(app).getNextStartedActivity();
        assertEquals(ErrorActivity.class.getName(), error.getComponent().getClassName());
        ErrorActivity errorActivity = Robolectric.buildActivity(ErrorActivity.class, error).setup().get();
        assertEquals(View.GONE, errorActivity.findViewById(R.id.error_activity_more_info_button).getVisibility());

        // Reported by e-mail, with the error's details
        ResolveInfo mailApp = new ResolveInfo();
        // Registering a resolver for a mailto: SENDTO intent gives the report button an e-mail app
        // to pick; the intent it starts must carry the exception's message.
        mailApp.activityInfo = new ActivityInfo();
        mailApp.activityInfo.packageName = "mail.app";
        mailApp.activityInfo.name = "mail.app.Compose";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SENDTO).setData(android.net.Uri.parse("mailto:")), mailApp);
        errorActivity.findViewById(R.id.error_activity_report_button).performClick();
        Intent email = shadowOf(errorActivity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, email.getAction());
        assertTrue(email.getStringExtra(Intent.EXTRA_TEXT).contains("Something broke"));

        // Restart both finishes the error screen and starts MainActivity again.
        errorActivity.findViewById(R.id.error_activity_restart_button).performClick();
        assertTrue(errorActivity.isFinishing());
        Intent restart = shadowOf(errorActivity).getNextStartedActivity();
        assertNotNull(restart);
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
    }
}
