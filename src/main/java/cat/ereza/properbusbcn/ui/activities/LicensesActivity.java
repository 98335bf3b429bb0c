package cat.ereza.properbusbcn.ui.activities;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cat.ereza.properbusbcn.R;
import cat.ereza.properbusbcn.beans.License;
import cat.ereza.properbusbcn.ui.adapters.LicensesAdapter;
import cat.ereza.properbusbcn.utils.AnalyticsHelper;
import cat.ereza.properbusbcn.utils.UIUtils;

import java.util.Arrays;
import java.util.List;

// Activity listing the third-party libraries the app uses, with their licenses.
public class LicensesActivity extends AppCompatActivity {

    /**
     * Shared by most entries, so the license text is spelled the same on every row that uses it.
     */
    private static final String APACHE_2 = "Apache License 2.0";
    /**
     * Used, together with its link, by the entries covered by the SDK terms rather than an
     * open-source license.
     */
    private static final String ANDROID_SDK_LICENSE = "Android Software Development Kit License";
    private static final String ANDROID_SDK_LICENSE_URL = "https://developer.android.com/studio/terms.html";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_licenses);

        setTitle(R.string.licenses_title);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeActionContentDescription(R.string.menu_drawer_close);
        }
        // Insets for the action bar layout; the list gets its own padding below.
        UIUtils.applyWindowInsetsForEdgeToEdgeWithActionBar(this);

        RecyclerView listView = findViewById(R.id.licenses_list);
        listView.setLayoutManager(new LinearLayoutManager(this));
        // The adapter gets every entry at once; nothing loads later, so there is no loading or
        // empty state.
        listView.setAdapter(new LicensesAdapter(getLicenses()));
        // Pads the list's sides and bottom with the window insets and no extra amount, keeping the
        // last rows clear of the system bars.
        UIUtils.applyHorizontalAndBottomWindowInsetsToViewWithLeftRightBottomPadding(listView, 0, 0, 0);
    }

    /**
     * Returns a fixed-size list from Arrays.asList: it can't grow or shrink, so the adapter must
     * not add or remove entries. The order written here is the order shown on screen.
     */
    private static List<License> getLicenses() {
        return Arrays.asList(
                new License("AndroidX", "Copyright The Android Open Source Project",
                        APACHE_2, "https://developer.android.com/jetpack/androidx"),
                new License("Material Components for Android", "Copyright The Android Open Source Project",
                        APACHE_2, "https://github.com/material-components/material-components-android"),
                new License("Android Maps Extensions", "Copyright Maciej Górski",
                        APACHE_2, "https://github.com/mg6maciej/android-maps-extensions"),
                new License("EventBus", "Copyright Markus Junginger, greenrobot",
                        APACHE_2, "https://greenrobot.org/eventbus/"),
                new License("ORMLite", "Copyright Gray Watson",
                        "ISC License", "https://ormlite.com/"),
                new License("Retrofit", "Copyright Square, Inc.",
                        APACHE_2, "https://github.com/square/retrofit"),
                new License("OkHttp", "Copyright Square, Inc.",
                        APACHE_2, "https://github.com/square/okhttp"),
                new License("Okio", "Copyright Square, Inc.",
                        APACHE_2, "https://github.com/square/okio"),
                new License("Gson", "Copyright Google Inc.",
                        APACHE_2, "https://github.com/google/gson"),
                new License("Picasso", "Copyright Square, Inc.",
                        APACHE_2, "https://github.com/square/picasso"),
                new License("Guava", "Copyright The Guava Authors",
                        APACHE_2, "https://github.com/google/guava"),
                new License("Firebase Crashlytics and Performance Monitoring", "Copyright Google LLC",
                        APACHE_2, "https://github.com/firebase/firebase-android-sdk"),
                new License("Firebase Analytics", "Copyright Google LLC",
                        ANDROID_SDK_LICENSE, ANDROID_SDK_LICENSE_URL),
                new License("Google Play services", "Copyright Google LLC",
                        ANDROID_SDK_LICENSE, ANDROID_SDK_LICENSE_URL),
                new License("Google Play Billing Library", "Copyright Google LLC",
                        ANDROID_SDK_LICENSE, ANDROID_SDK_LICENSE_URL)
        );
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Logged each time the screen comes to front, not only when it is created.
        AnalyticsHelper.trackEnterView(this, AnalyticsHelper.SCREEN_LICENSES);
    }

    // Clicking on the home button finishes the activity.
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up acts like back, so the activity finishes and the help screen below it shows
            // again.
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
