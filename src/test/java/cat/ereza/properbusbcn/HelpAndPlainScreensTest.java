/*
 * Starts MainActivity before each test and follows help to the screens it reaches. Each started
 * intent is taken, its target class or data is checked, and activities of the app are built from
 * it. Other apps never run: the test registers an e-mail handler with the package manager, records
 * MediaPlayer instances through a shadow listener and reads links from the intents that clicks
 * start.
 */
package cat.ereza.properbusbcn;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import cat.ereza.properbusbcn.ui.activities.AboutActivity;
import cat.ereza.properbusbcn.ui.activities.HelpActivity;
import cat.ereza.properbusbcn.ui.activities.LicensesActivity;
import cat.ereza.properbusbcn.ui.activities.MainActivity;
import cat.ereza.properbusbcn.utils.SharedPreferencesUtils;

import com.google.android.material.navigation.NavigationView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Help and what it reaches (e-mail, privacy policy, About, the libraries list), and the drawer's
 * plain screens.
 */
public class HelpAndPlainScreensTest extends AppTest {

    private MainActivity main;

    @Before
    public void startApp() {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Fires the drawer item as a tap would, then idles the main looper so the screen it opens is
     * in place before the caller reads.
     */
    private void openDrawerItem(int id) {
        ((NavigationView) main.findViewById(R.id.navigation_view)).getMenu().performIdentifierAction(id, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts the activity the last started intent names, as the system would. */
    private static <T extends Activity> T startNext(Activity from, Class<T> type) {
        // getNextStartedActivity removes the intent it returns, so each call uses up one start,
        // and with none left the intent is null and the next line throws.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void helpReachesEmailPrivacyPolicyAboutAndLicenses() {
        openDrawerItem(R.id.menu_help);
        HelpActivity help = startNext(main, HelpActivity.class);
        // An e-mail app is installed.
        ResolveInfo mailApp = new ResolveInfo();
        mailApp.activityInfo = new ActivityInfo();
        mailApp.activityInfo.packageName = "mail.app";
        // With a handler registered for a mailto: send intent, the app finds an e-mail app and
        // goes on to build the message.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:")), mailApp);

        help.findViewById(R.id.help_contact).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The contact click first shows this warning fragment; its positive button leads on to the
        // e-mail intent.
        DialogFragment warning = (DialogFragment) help.getSupportFragmentManager().findFragmentByTag("RememberEmailDialogFragment");
        ((AlertDialog) warning.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent email = shadowOf(help).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, email.getAction());
        assertEquals("support@app.example", email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        // The body starts with the app version line, as the check on the text shows.
        assertTrue(email.getStringExtra(Intent.EXTRA_TEXT).startsWith("App version: 5.9.1 \n"));

        help.findViewById(R.id.help_privacy_policy).performClick();
        assertEquals("https://privacy.example/", shadowOf(help).getNextStartedActivity().getDataString());

        help.findViewById(R.id.help_about).performClick();
        startNext(help, AboutActivity.class);

        help.findViewById(R.id.help_licenses).performClick();
        startNext(help, LicensesActivity.class);
    }

    @Test
    public void aboutShowsTheVersionTheDeveloperLinkThePremiumMarkAndTheEasterEgg() {
        // The premium flag is set before the activity is built, so its layout is shown from the
        // start.
        SharedPreferencesUtils.setBoolean("is_premium", true);
        List<MediaPlayer> players = new ArrayList<>();
        // Records each MediaPlayer the activity creates, so the test can later check whether the
        // song is playing.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        // Registers the raw resource as 60000 ms long with no preparation delay, so the shadow
        // player can prepare and play it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://cat.ereza.properbusbcn/" + R.raw.nyan),
                new ShadowMediaPlayer.MediaInfo(60000, 0));
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        assertEquals("Version 5.9.1", text(about, R.id.about_app_version));
        assertEquals(View.VISIBLE, about.findViewById(R.id.premium_layout).getVisibility());

        about.findViewById(R.id.about_developed_by).performClick();
        assertEquals("https://www.app-developer.example/", shadowOf(about).getNextStartedActivity().getDataString());

        // The 24th tap plays the song; the main looper is left alone while the icon wobbles.
        for (int i = 0; i < 24; i++) {
            // Taps 1 to 23 only count; the 24th changes the name and starts the player.
            about.findViewById(R.id.about_icon_big).performClick();
        }
        assertEquals("Nyan bus!", text(about, R.id.about_app_name));
        assertTrue(players.get(0).isPlaying());

        // The 25th tap stops the song; idling runs what it posted, after which the name is back
        // and the player has stopped.
        about.findViewById(R.id.about_icon_big).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Next bus Barcelona", text(about, R.id.about_app_name));
        assertFalse(players.get(0).isPlaying());
    }

    @Test
    public void licensesListTheLibrariesWithTheirLinks() {
        LicensesActivity licenses = Robolectric.buildActivity(LicensesActivity.class).setup().get();
        // Child 0 is the first row laid out, the AndroidX entry.
        View first = ((RecyclerView) licenses.findViewById(R.id.licenses_list)).getChildAt(0);

        assertEquals("AndroidX", ((TextView) first.findViewById(R.id.license_name)).getText());
        first.findViewById(R.id.license_url).performClick();
        assertEquals("https://developer.android.com/jetpack/androidx", shadowOf(licenses).getNextStartedActivity().getDataString());
    }

    private String screenText() {
        // Reads the page text as the first child of the fragment's root view in main_container.
        return ((TextView) ((ViewGroup) main.getSupportFragmentManager().findFragmentById(R.id.main_container).getView()).getChildAt(0)).getText().toString();
    }

    @Test
    public void goToAndIncidentsShowTheirPages() {
        openDrawerItem(R.id.menu_go_to);
        assertEquals("How to get there", main.getTitle());
        // The page shows the go_to_text string from resources, so a change of wording does not
        // break the test.
        assertEquals(main.getString(R.string.go_to_text), screenText());

        openDrawerItem(R.id.menu_incidents);
        assertEquals("Incidents", main.getTitle());
        assertEquals(main.getString(R.string.incidents_text), screenText());
    }
}
