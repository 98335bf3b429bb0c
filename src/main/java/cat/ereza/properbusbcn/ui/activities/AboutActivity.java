/*
 * Shows the About screen, filling in the app version, a developer link, translator credit lines
 * and a premium section depending on resources and premium status. Taps on the big icon drive a
 * hidden sequence through shared state: clicks counts taps, currentToast keeps the last toast, and
 * rotateHandler plus mediaPlayer exist only while the effect runs. Reaching 24 taps swaps the
 * icon, starts two runnables that post each other to wobble it, and plays looping audio.
 * stopNyaning undoes all of this and resets the count; it runs on the 25th tap, on every resume
 * and on every pause.
 */
package cat.ereza.properbusbcn.ui.activities;

import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.res.ResourcesCompat;

import cat.ereza.properbusbcn.R;
import cat.ereza.properbusbcn.utils.AnalyticsHelper;
import cat.ereza.properbusbcn.utils.UIUtils;

import java.util.Random;

// Activity for the About page.
public final class AboutActivity extends AppCompatActivity {

    // Easter egg.
    private Handler rotateHandler;
    /**
     * Set in onCreate before onResume calls stopNyaning, which dereferences it unconditionally.
     */
    private ImageView icon;
    /**
     * Non-null only while the audio plays; stopNyaning releases and clears it, so the next 24th
     * tap creates a fresh player.
     */
    private MediaPlayer mediaPlayer;
    /**
     * Taps since the last reset; the thresholds checked are 8, 19 to 24, and anything above 24.
     */
    private int clicks = 0;
    /**
     * Cancelled before each new toast so that rapid taps replace the message instead of queueing
     * several toasts.
     */
    private Toast currentToast;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set the layout.
        setContentView(R.layout.activity_about);
        setTitle(R.string.about_title);

        // Set up the action bar.
        final ActionBar actionBar = getSupportActionBar();
        // getSupportActionBar returns null when the theme provides no action bar, so the setup is
        // skipped then.
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeActionContentDescription(R.string.menu_drawer_close);
        }

        UIUtils.applyWindowInsetsForEdgeToEdgeWithActionBar(this);
        UIUtils.applyHorizontalAndBottomWindowInsetsToViewWithLeftRightBottomPadding(findViewById(R.id.main_view), 16, 16, 16);

        // Easter egg.
        icon = findViewById(R.id.about_icon_big);

        // Get the app version for the text view.
        TextView appVersion = findViewById(R.id.about_app_version);
        try {
            // Flag 0 asks for no extra package details; only versionName is read.
            String version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            appVersion.setText(getString(R.string.about_app_version, version));
        } catch (PackageManager.NameNotFoundException e) {
            // Reached only if the app's own package lookup fails; the version text is then left
            // blank rather than crashing.
            appVersion.setText(null);
        }

        // Handle clicks on the developer.
        findViewById(R.id.about_developed_by).setOnClickListener(view -> {
            AnalyticsHelper.trackEvent(AnalyticsHelper.ACTION_VISIT_DEVELOPER_WEBPAGE);
            UIUtils.openExternalUrl(this, "https://www.app-developer.example/");
        });

        // Dismiss the "translated by" lines if the string is empty.
        if (getString(R.string.about_translator_name).isEmpty()) {
            findViewById(R.id.about_translated_by).setVisibility(View.GONE);
            findViewById(R.id.about_translator_name).setVisibility(View.GONE);
        } else {
            findViewById(R.id.about_translated_by).setVisibility(View.VISIBLE);
            findViewById(R.id.about_translator_name).setVisibility(View.VISIBLE);
        }

        // Show the premium layout if the user is premium.
        if (UIUtils.isPremium()) {
            // Only ever made visible here, so non-premium users get whatever visibility the layout
            // declares.
            findViewById(R.id.premium_layout).setVisibility(View.VISIBLE);
        }

        // Handle clicks to the cat icon for the easter egg.
        findViewById(R.id.about_icon_big).setOnClickListener(view -> {
            // Example: tap 8 shows a hint, taps 9 to 18 do nothing, taps 19 to 23 show 5 down to
            // 1, tap 24 starts the effect.
            clicks++;
            if (clicks == 8) {
                if (currentToast != null) {
                    currentToast.cancel();
                }
                currentToast = Toast.makeText(AboutActivity.this, R.string.about_easter_egg_not_here, Toast.LENGTH_SHORT);
                currentToast.show();
            } else if (clicks == 19) {
                if (currentToast != null) {
                    currentToast.cancel();
                }
                currentToast = Toast.makeText(AboutActivity.this, "5", Toast.LENGTH_SHORT);
                currentToast.show();
            } else if (clicks == 20) {
                if (currentToast != null) {
                    currentToast.cancel();
                }
                currentToast = Toast.makeText(AboutActivity.this, "4", Toast.LENGTH_SHORT);
                currentToast.show();
            } else if (clicks == 21) {
                if (currentToast != null) {
                    currentToast.cancel();
                }
                currentToast = Toast.makeText(AboutActivity.this, "3", Toast.LENGTH_SHORT);
                currentToast.show();
            } else if (clicks == 22) {
                if (currentToast != null) {
                    currentToast.cancel();
                }
                currentToast = Toast.makeText(AboutActivity.this, "2", Toast.LENGTH_SHORT);
                currentToast.show();
            } else if (clicks == 23) {
                if (currentToast != null) {
                    currentToast.cancel();
                }
                currentToast = Toast.makeText(AboutActivity.this, "1", Toast.LENGTH_SHORT);
                currentToast.show();
            } else if (clicks == 24) {
                AnalyticsHelper.trackEvent(AnalyticsHelper.ACTION_EASTER_EGG);
                if (currentToast != null) {
                    currentToast.cancel();
                }
                currentToast = Toast.makeText(AboutActivity.this, "Nyan!", Toast.LENGTH_SHORT);
                currentToast.show();
                // Show the catbus.
                icon.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.catbus, getTheme()));
                // The no-argument Handler binds to the looper of the calling thread, here the main
                // thread, so the rotation runnables run on the UI thread.
                rotateHandler = new Handler();
                // Starts a ping-pong loop: each runnable animates for 50 ms and, when finished,
                // posts the other, until rotateHandler is cleared.
                rotateHandler.post(rotateRightRunnable);
                ((TextView) findViewById(R.id.about_app_name)).setText(getString(R.string.about_easter_egg_app_name));
                // Reuses an existing player if one is still held; otherwise it creates one and
                // sets it to loop before starting.
                if (mediaPlayer != null) {
                    mediaPlayer.start();
                } else {
                    mediaPlayer = MediaPlayer.create(AboutActivity.this,
                            R.raw.nyan);
                    mediaPlayer.setLooping(true);
                    mediaPlayer.start();
                }
            } else if (clicks > 24) {
                // The 25th tap ends the effect and resets clicks to 0, so the full sequence can be
                // repeated.
                stopNyaning();
            }
        });
    }

    // Track the activity resume event.
    @Override
    protected void onResume() {
        super.onResume();

        AnalyticsHelper.trackEnterView(this, AnalyticsHelper.SCREEN_ABOUT);

        // Resets any running effect and the tap count each time the screen comes back to the
        // foreground.
        stopNyaning();
    }

    // Make sure the nyan song stops when the activity finishes or the easter egg is over.
    private void stopNyaning() {
        // Stop comes before release; clearing the field afterwards prevents a released player from
        // being started again.
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
        // Either runnable may be pending, so both are removed; nulling the handler also makes any
        // in-flight animation's end action skip reposting, which breaks the loop.
        if (rotateHandler != null) {
            rotateHandler.removeCallbacks(rotateRightRunnable);
            rotateHandler.removeCallbacks(rotateLeftRunnable);
            rotateHandler = null;
        }
        clicks = 0;
        // The reference is dropped without cancelling, so a visible toast simply runs out its own
        // duration.
        currentToast = null;
        ((TextView) findViewById(R.id.about_app_name)).setText(getString(R.string.app_name));
        icon.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_vector_big_icon, getTheme()));
        // Rotation is reset now and again after 100 ms, longer than a 50 ms animation that may
        // still be running, so the icon ends upright.
        icon.setRotation(0.0f);
        icon.postDelayed(() -> icon.setRotation(0.0f), 100);
    }

    // Helper runnables for the rotations.
    Runnable rotateLeftRunnable = new Runnable() {
        @Override
        public void run() {
            icon.animate().setDuration(50)
                    .rotation(-(new Random().nextFloat()) * 7)
                    .withEndAction(() -> {
                        if (rotateHandler != null) {
                            rotateHandler.post(rotateRightRunnable);
                        }
                    });
        }
    };

    /**
     * Mirror of rotateLeftRunnable: for example, nextFloat 0.5 rotates to +3.5 degrees, within [0,
     * 7).
     */
    Runnable rotateRightRunnable = new Runnable() {
        @Override
        public void run() {
            icon.animate().setDuration(50)
                    .rotation((new Random().nextFloat()) * 7)
                    .withEndAction(() -> {
                        if (rotateHandler != null) {
                            rotateHandler.post(rotateLeftRunnable);
                        }
                    });
        }
    };

    @Override
    protected void onPause() {
        // Stopping before super.onPause keeps the audio and animation from continuing while the
        // screen is not in front.
        stopNyaning();
        super.onPause();
    }

    // Clicking on the home button finishes the activity.
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action bar's up arrow behaves exactly like the back button.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
