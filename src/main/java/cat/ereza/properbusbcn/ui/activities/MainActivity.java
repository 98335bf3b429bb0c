/*
 * Hosts the app's single content container, swapping menu sections and stop, line and fare
 * fragments into it while keeping the toolbar drawer toggle's animated state (menu, up arrow,
 * expanded action view) in step with what is shown. onCreate starts three independent flows: the
 * consent request, whose callbacks initialise the ads SDK and build the banner; the billing
 * connection, whose purchase listener records the premium flag in shared preferences and hides
 * ads; and the initial fragment and toggle state. The banner reloads itself every 30 seconds
 * through a self-posting runnable until destroyAdView cancels it. EventBus delivery is active only
 * between onResume and onPause, and fragments call back into the public open and drawer methods to
 * navigate.
 */
package cat.ereza.properbusbcn.ui.activities;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.transition.Transition;
import android.transition.TransitionInflater;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.splashscreen.SplashScreen;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import cat.ereza.properbusbcn.R;
import cat.ereza.properbusbcn.database.entities.Fare;
import cat.ereza.properbusbcn.database.entities.Line;
import cat.ereza.properbusbcn.database.entities.Stop;
import cat.ereza.properbusbcn.events.EventCloseActionView;
import cat.ereza.properbusbcn.events.EventSearchViewExpanded;
import cat.ereza.properbusbcn.events.EventStickyMustReloadRecents;
import cat.ereza.properbusbcn.ui.components.CustomActionBarDrawerToggle;
import cat.ereza.properbusbcn.ui.fragments.DonateDialogFragment;
import cat.ereza.properbusbcn.ui.fragments.FareFragment;
import cat.ereza.properbusbcn.ui.fragments.FaresFragment;
import cat.ereza.properbusbcn.ui.fragments.GoToFragment;
import cat.ereza.properbusbcn.ui.fragments.IncidentsFragment;
import cat.ereza.properbusbcn.ui.fragments.LineFragment;
import cat.ereza.properbusbcn.ui.fragments.LinesFragment;
import cat.ereza.properbusbcn.ui.fragments.MainFragment;
import cat.ereza.properbusbcn.ui.fragments.RateAppDialogFragment;
import cat.ereza.properbusbcn.ui.fragments.StopFragment;
import cat.ereza.properbusbcn.utils.AnalyticsHelper;
import cat.ereza.properbusbcn.utils.CaughtException;
import cat.ereza.properbusbcn.utils.ConsentUtils;
import cat.ereza.properbusbcn.utils.Constants;
import cat.ereza.properbusbcn.utils.CrashlyticsUtils;
import cat.ereza.properbusbcn.utils.SharedPreferencesUtils;
import cat.ereza.properbusbcn.utils.UIUtils;
import cat.ereza.properbusbcn.utils.WorkaroundNoopListener;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryProductDetailsResult;
import com.android.billingclient.api.QueryPurchasesParams;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.material.navigation.NavigationView;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MainActivity extends AppCompatActivity {

    private static final String TAG = "MainActivity";
    /**
     * Intent extra holding a serialized Stop; when it is present, checkIntent opens that stop and
     * records the stop widget as the analytics source.
     */
    public static final String EXTRA_OPEN_STOP = "open_stop";
    /**
     * Bundle keys under which onSaveInstanceState stores the toggle state and help layout flag;
     * onCreate reads them back on re-creation, so the two places must use the same keys.
     */
    private static final String STATE_DRAWER_TOGGLE_STATE = "drawerToggleState";
    private static final String STATE_DRAWER_SHOW_HELP_LAYOUT = "drawerShowHelpLayout";

    private DrawerLayout drawerLayout;
    private CustomActionBarDrawerToggle drawerToggle;
    private NavigationView navigationView;
    private ViewGroup adsLayout;
    private TextView noAdsView;
    private AdView adView;
    /**
     * Launch count at which the rate dialog starts appearing; onCreate compares the stored counter
     * against it on each fresh start.
     */
    public static final int NUMBER_OF_TIMES_FOR_RATING_DIALOG = 15;

    /**
     * True once the current AdView has loaded any ad. While true, later load failures leave the
     * last ad visible instead of switching to the fallback text; destroyAdView resets it for the
     * next banner.
     */
    private boolean hasAdLoaded = false;
    /**
     * Static so the ads SDK is initialised at most once per process, even when the activity is
     * re-created and the consent callbacks run again; getAndSet performs the check and the mark as
     * one atomic step.
     */
    private static final AtomicBoolean isMobileAdsInitializeCalled = new AtomicBoolean(false);
    private ConsentInformation consentInformation;
    private Handler refreshHandler;
    /**
     * Loads an ad and reschedules itself 30 seconds later. The chain ends when destroyAdView
     * removes the callbacks and nulls refreshHandler, or when ads may no longer be requested,
     * since the runnable then returns without posting again.
     */
    private Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            if (refreshHandler != null && consentInformation != null && consentInformation.canRequestAds()) {
                AdRequest.Builder adRequestBuilder = new AdRequest.Builder();

                Log.d(TAG, "Requesting new ad");
                AdRequest adRequest = adRequestBuilder.build();
                // The banner is made visible before every load; the ad listener switches back to
                // the fallback text only if this AdView has never loaded an ad.
                noAdsView.setVisibility(View.INVISIBLE);
                adView.setVisibility(View.VISIBLE);
                // A throwing load is logged and reported, and the refresh below is still
                // scheduled, so one failure does not end the chain.
                try {
                    adView.loadAd(adRequest);
                } catch (Throwable throwable) {
                    Log.e(TAG, "Throwable occurred loading ad!", throwable);
                    CrashlyticsUtils.logException(new CaughtException("Exception while loading ad into AdView", throwable));
                }
                refreshHandler.postDelayed(this, 30000L);
            }
        }
    };

    private BillingClient billingClient;

    /**
     * With refreshOnly true only the premium branch acts, so onResume can hide ads after a
     * purchase without creating a banner before consent allows it; only the consent callbacks pass
     * false. For a premium user the banner is torn down and the donate menu entry hidden;
     * otherwise createAdView does nothing if a banner already exists.
     */
    private void showOrHideAds(boolean refreshOnly) {
        if (UIUtils.isPremium()) {
            destroyAdView();
            adsLayout.setVisibility(View.GONE);
            navigationView.getMenu().findItem(R.id.menu_donate).setVisible(false);
        } else if (!refreshOnly) {
            adsLayout.setVisibility(View.VISIBLE);
            createAdView();
            navigationView.getMenu().findItem(R.id.menu_donate).setVisible(true);
        }
        // Insets are recomputed in every case because the banner area's visibility may just have
        // changed.
        UIUtils.forceReapplyInsets(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // installSplashScreen is called before super.onCreate, as the splash screen library
        // requires.
        SplashScreen.installSplashScreen(this);
        getWindow().getDecorView();
        super.onCreate(savedInstanceState);

        // The consent request completes asynchronously; both its success and failure callbacks
        // call showOrHideAds, which uses adsLayout and navigationView assigned further down in
        // onCreate.
        ConsentRequestParameters params = new ConsentRequestParameters.Builder().build();

        consentInformation = UserMessagingPlatform.getConsentInformation(this);
        consentInformation.requestConsentInfoUpdate(
                this,
                params,
                () -> UserMessagingPlatform.loadAndShowConsentFormIfRequired(
                        this,
                        (FormError formError) -> {
                            if (formError != null) {
                                Log.w("Consent", String.format("%s: %s", formError.getErrorCode(), formError.getMessage()));
                            }
                            // Consent has been gathered.
                            if (consentInformation.canRequestAds() && !UIUtils.isPremium()) {
                                // Only the first consent callback in the process initialises the
                                // SDK; later ones, such as after a rotation, go straight to
                                // showing ads.
                                if (!isMobileAdsInitializeCalled.getAndSet(true)) {
                                    MobileAds.initialize(this);
                                }
                                showOrHideAds(false);
                            }
                            // Privacy settings are applied whether or not ads may be requested,
                            // and also for premium users.
                            UIUtils.applyPrivacySettings();
                        }
                ),
                (FormError error) -> {
                    // A failed consent update still checks canRequestAds, so ads appear only if
                    // the consent information held by the SDK allows them, exactly as in the
                    // success path.
                    Log.w("Consent", String.format("%s: %s", error.getErrorCode(), error.getMessage()));
                    // Treat the error as a no-op.
                    if (consentInformation.canRequestAds() && !UIUtils.isPremium()) {
                        if (!isMobileAdsInitializeCalled.getAndSet(true)) {
                            MobileAds.initialize(this);
                        }
                        showOrHideAds(false);
                    }
                    UIUtils.applyPrivacySettings();
                }
        );

        setContentView(R.layout.activity_main);

        Toolbar toolbar = findViewById(R.id.toolbar);
        drawerLayout = findViewById(R.id.drawerLayout);
        navigationView = findViewById(R.id.navigation_view);
        adsLayout = findViewById(R.id.ads_layout);
        noAdsView = findViewById(R.id.no_ads_loaded_view);
        // The banner area is sized to the adaptive ad height before any ad exists, so the same
        // height applies to the fallback text and to the loaded banner.
        adsLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, getAdSize().getHeightInPixels(this)));
        // Tapping the fallback text shown when no ad has loaded opens the donate dialog.
        noAdsView.setOnClickListener(view -> showDonateDialog());

        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
        }

        View searchHelpLayout = findViewById(R.id.search_help_layout);
        // The toggle's current state and help-layout flag are set further down, after the fragment
        // decision, and saved in onSaveInstanceState.
        drawerToggle = new CustomActionBarDrawerToggle(this, drawerLayout, R.string.menu_drawer_open, R.string.menu_drawer_close, toolbar, searchHelpLayout);
        drawerLayout.addDrawerListener(drawerToggle);
        // ARGB colour string: alpha 0x80 over black, drawn over the content while the drawer is
        // open.
        drawerLayout.setScrimColor(Color.parseColor("#80000000"));

        UIUtils.applyWindowInsetsForEdgeToEdgeWithToolbar(this);
        UIUtils.applyHorizontalWindowInsetsToViewWithLeftRightPaddingAndNonAdBottom(searchHelpLayout, 0, 0, 0);
        UIUtils.applyWindowInsetsForNavigationDrawer(this);
        UIUtils.applyWindowInsetsForAds(this, adsLayout, noAdsView);

        // The listener returns false, so NavigationView never checks items itself; fragment
        // destinations are checked explicitly, which leaves the highlight unchanged when settings,
        // share, donate or help open something on top.
        navigationView.setNavigationItemSelectedListener(menuItem -> {
            // If selecting the current item, do not reload
            if (!menuItem.isChecked()) {

                // Clears the fade transitions that openStop or openFare may have set on this
                // fragment, so switching sections replaces it without animation.
                Fragment activeFragment = getSupportFragmentManager().findFragmentById(R.id.main_container);
                activeFragment.setExitTransition(null);
                activeFragment.setEnterTransition(null);

                int itemId = menuItem.getItemId();
                if (itemId == R.id.menu_main) {
                    navigationView.setCheckedItem(menuItem);
                    getSupportFragmentManager().beginTransaction().replace(
                            R.id.main_container, new MainFragment()).commit();
                } else if (itemId == R.id.menu_go_to) {
                    navigationView.setCheckedItem(menuItem);
                    getSupportFragmentManager().beginTransaction().replace(
                            R.id.main_container, new GoToFragment()).commit();
                } else if (itemId == R.id.menu_routes) {
                    navigationView.setCheckedItem(menuItem);
                    getSupportFragmentManager().beginTransaction().replace(
                            R.id.main_container, new LinesFragment()).commit();
                } else if (itemId == R.id.menu_incidents) {
                    navigationView.setCheckedItem(menuItem);
                    getSupportFragmentManager().beginTransaction().replace(
                            R.id.main_container, new IncidentsFragment()).commit();
                } else if (itemId == R.id.menu_fares) {
                    navigationView.setCheckedItem(menuItem);
                    getSupportFragmentManager().beginTransaction().replace(
                            R.id.main_container, new FaresFragment()).commit();
                } else if (itemId == R.id.menu_settings) {
                    showSettings();
                } else if (itemId == R.id.menu_share) {
                    showShare();
                } else if (itemId == R.id.menu_donate) {
                    showDonateDialog();
                } else if (itemId == R.id.menu_help) {
                    showHelp();
                }
            }
            // The drawer closes even when the already-checked item is tapped.
            drawerLayout.closeDrawers();
            return false;
        });

        // Handles both live purchase updates and, through the method reference below, the owned
        // purchases queried on connection. Only OK and ITEM_ALREADY_OWNED are acted on; any other
        // code, such as a cancelled purchase, leaves the stored flag untouched.
        PurchasesUpdatedListener purchasesUpdatedListener = (billingResult, purchases) -> {
            // If purchase was OK and the item is premium we have to update shared prefs
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
                // Premium becomes true only for a remove-ads purchase in the PURCHASED state, so
                // pending ones do not count. An OK result with no such purchase therefore writes
                // false, which lets the startup query clear the flag when the item is no longer
                // owned.
                boolean isPremium = false;
                for (Purchase purchase : purchases) {
                    // The !isPremium test limits acknowledgement to the first matching purchase in
                    // the list.
                    if (!isPremium && purchase.getProducts().contains(Constants.PURCHASE_REMOVE_ADS) && purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                        // Purchase done!!! Yay! We have to treat this purchase.
                        Log.d("Billing", "Premium has been purchased, treating!");

                        // An unacknowledged purchase is acknowledged here; if the client is not
                        // ready the step is skipped and the purchase is checked again the next
                        // time this listener receives it.
                        if (!purchase.isAcknowledged()) {
                            Log.d("Billing", "Premium is not acknowledged, acknowledging now");
                            AcknowledgePurchaseParams acknowledgePurchaseParams =
                                    AcknowledgePurchaseParams.newBuilder()
                                            .setPurchaseToken(purchase.getPurchaseToken())
                                            .build();
                            if (billingClient != null && billingClient.isReady()) {
                                billingClient.acknowledgePurchase(acknowledgePurchaseParams, result -> Log.d("Billing", "Premium has been acknowledged!"));
                            }
                        }

                        isPremium = true;
                    }
                }

                boolean oldIsPremium = SharedPreferencesUtils.getBoolean("is_premium", false);
                SharedPreferencesUtils.setBoolean("is_premium", isPremium);

                // The toast appears only on the false-to-true transition, so the startup query for
                // a user who already owns the item stays silent.
                if (isPremium && !oldIsPremium) {
                    runOnUiThread(() -> Toast.makeText(MainActivity.this, R.string.iab_purchase_finished, Toast.LENGTH_LONG).show());
                }

                // UI work is posted with runOnUiThread so it runs on the main thread whichever
                // thread delivers the billing callback.
                runOnUiThread(() -> showOrHideAds(true));
            } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
                boolean oldIsPremium = SharedPreferencesUtils.getBoolean("is_premium", false);
                SharedPreferencesUtils.setBoolean("is_premium", true);

                if (!oldIsPremium) {
                    runOnUiThread(() -> Toast.makeText(MainActivity.this, R.string.iab_purchase_finished, Toast.LENGTH_LONG).show());
                }
                runOnUiThread(() -> showOrHideAds(true));
            }
        };

        // With pending one-time purchases enabled, such purchases reach the listener in the
        // PENDING state and are not treated as premium until they become PURCHASED.
        PendingPurchasesParams pendingPurchasesParams = PendingPurchasesParams.newBuilder().enableOneTimeProducts().build();

        billingClient = BillingClient.newBuilder(this)
                .enablePendingPurchases(pendingPurchasesParams)
                .setListener(purchasesUpdatedListener)
                .build();
        // Once connected, the owned in-app purchases are queried and run through the same
        // listener, syncing the stored flag on each activity creation. Disconnects are ignored, so
        // no reconnection is attempted.
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingServiceDisconnected() {
                // Do nothing
            }

            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                // billingClient is nulled in onDestroy, so a setup result arriving after
                // destruction is dropped here.
                if (billingClient != null && billingClient.isReady() && billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    billingClient.queryPurchasesAsync(
                            QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build(),
                            purchasesUpdatedListener::onPurchasesUpdated
                    );
                }
            }
        });

        // On a fresh start MainFragment is placed and the toggle starts in menu state with the
        // help layout shown; on re-creation the fragment manager restores the fragments itself and
        // only the toggle state is read back from the bundle.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().replace(
                    R.id.main_container, new MainFragment()).commit();
            drawerToggle.setShowHelpLayout(true);
            drawerToggle.setCurrentState(CustomActionBarDrawerToggle.State.MENU);
        } else {
            drawerToggle.setShowHelpLayout(savedInstanceState.getBoolean(STATE_DRAWER_SHOW_HELP_LAYOUT));
            drawerToggle.setCurrentState(
                    (CustomActionBarDrawerToggle.State) savedInstanceState.getSerializable(STATE_DRAWER_TOGGLE_STATE));
        }

        // Intent handling and the launch counter run only on a fresh start, so a rotation neither
        // reopens the widget stop nor counts as a launch.
        if (savedInstanceState == null) {
            checkIntent(getIntent());

            // Show the rating dialog once the app has been opened enough times, unless disabled
            if (!SharedPreferencesUtils.getBoolean("rate_disabled", false)) {
                // Example: a stored count of 14 becomes 15, meets the threshold and the dialog is
                // shown; every later launch also shows it until rate_disabled becomes true.
                int numberOfTimes = SharedPreferencesUtils.getInt("rate_number_of_times", 0) + 1;
                SharedPreferencesUtils.setInt("rate_number_of_times", numberOfTimes);
                if (numberOfTimes >= NUMBER_OF_TIMES_FOR_RATING_DIALOG) {
                    new RateAppDialogFragment().show(getSupportFragmentManager(), "RateAppDialogFragment");
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Receive events while in the foreground
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        // Hide ads if the user has become premium
        showOrHideAds(true);

        // adView is null for premium users and before consent has allowed ads, so there may be
        // nothing to resume.
        if (adView != null) {
            adView.resume();
        }
    }


    @Override
    protected void onNewIntent(Intent intent) {
        // An instance that is already running receives new intents, such as one from the stop
        // widget, here rather than through onCreate.
        super.onNewIntent(intent);
        checkIntent(intent);
    }

    private void checkIntent(Intent intent) {
        if (intent.hasExtra(EXTRA_OPEN_STOP)) {
            // Posting to drawerLayout defers openStop until the queued UI work has run, giving the
            // container time to attach a fragment; openStop returns without effect if none is
            // attached yet.
            drawerLayout.post(() -> openStop((Stop) intent.getSerializableExtra(EXTRA_OPEN_STOP), AnalyticsHelper.VALUE_SOURCE_STOP_WIDGET));
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The enum state is stored as Serializable and cast back to
        // CustomActionBarDrawerToggle.State in onCreate.
        outState.putSerializable(STATE_DRAWER_TOGGLE_STATE, drawerToggle.getCurrentState());
        outState.putBoolean(STATE_DRAWER_SHOW_HELP_LAYOUT, drawerToggle.isShowHelpLayout());
    }

    @Override
    protected void onPause() {
        if (adView != null) {
            // Pausing before unregistering mirrors onResume, which resumes the banner after
            // registering.
            adView.pause();
        }

        // Stop receiving events while in the background
        EventBus.getDefault().unregister(this);

        super.onPause();
    }

    /**
     * Delivered on the main thread, and only while registered between onResume and onPause. When a
     * search collapses because a stop is being opened, the toggle is left alone since openStop
     * animates it to UP itself.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(EventSearchViewExpanded event) {
        if (event.isExpanded()) {
            drawerToggle.animateToState(CustomActionBarDrawerToggle.State.ACTIONVIEW_UP);
        } else if (!event.isOpeningStop()) {
            // Properly update the state when hiding search, if not opening the stop (as that will
            // result in event being fired again)
            drawerToggle.animateToState(CustomActionBarDrawerToggle.State.MENU);
        }
    }

    @Override
    protected void onDestroy() {
        // Removing the banner here also cancels the refresh chain, so no load is posted into a
        // destroyed activity.
        destroyAdView();
        // Destroy the billing client connection
        if (billingClient != null) {
            billingClient.endConnection();
            // Nulling the client makes billing callbacks that arrive later see it as gone through
            // their null checks.
            billingClient = null;
        }
        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        drawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toggle gets the first chance to consume toolbar item clicks, such as the home
        // button, before normal handling.
        return drawerToggle.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // If an action view is expanded, close it. Otherwise go back, returning to the main
        // fragment before leaving the app.
        if (drawerToggle.getCurrentState() == CustomActionBarDrawerToggle.State.ACTIONVIEW_UP) {
            // Closing is delegated, through an event, to whichever component owns the expanded
            // action view; no back navigation happens on this press.
            EventBus.getDefault().post(new EventCloseActionView());
        } else {
            // With exactly one back-stack entry, popping returns to a top-level section, so the
            // toggle goes back to the menu icon unless LinesFragment is found in the container.
            if (getSupportFragmentManager().getBackStackEntryCount() == 1) {
                // Going back to previous fragment, let's remember to set the right thing
                super.onBackPressed();
                if (!(getSupportFragmentManager().findFragmentById(R.id.main_container) instanceof LinesFragment)) {
                    drawerToggle.animateToState(CustomActionBarDrawerToggle.State.MENU);
                }
            } else if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
                // With an empty back stack, an open drawer closes first, any section other than
                // MainFragment is swapped back to MainFragment, and only from MainFragment does
                // the press leave the activity.
                if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
                    drawerLayout.closeDrawers();
                } else if (!(getSupportFragmentManager().findFragmentById(R.id.main_container) instanceof MainFragment)) {
                    Fragment activeFragment = getSupportFragmentManager().findFragmentById(R.id.main_container);
                    // Clears any fade left by a shared-element navigation so the swap back to the
                    // main section is not animated.
                    activeFragment.setExitTransition(null);
                    activeFragment.setEnterTransition(null);
                    getSupportFragmentManager().beginTransaction()
                            .replace(R.id.main_container, new MainFragment()).commit();
                    // The highlight is moved to the main entry by hand, since the navigation
                    // listener never checks items itself.
                    navigationView.setCheckedItem(R.id.menu_main);
                } else {
                    super.onBackPressed();
                }
            } else {
                // Deeper stacks, such as a line opened from a stop, pop one level and keep the up
                // arrow.
                super.onBackPressed();
            }
        }
    }

    /**
     * Public entry point letting other components return the toggle to its menu icon.
     */
    public void setDrawerToMenuState() {
        drawerToggle.animateToState(CustomActionBarDrawerToggle.State.MENU);
    }

    private void showSettings() {
        Intent myIntent = new Intent(this, SettingsActivity.class);
        startActivity(myIntent);
    }

    private void showShare() {
        // The share is tracked before the chooser opens, whether or not a target is then picked.
        AnalyticsHelper.trackEvent(AnalyticsHelper.ACTION_SHARE_APP);
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.share_title));
        sendIntent.putExtra(Intent.EXTRA_TEXT, Constants.SHARE_LINK);
        sendIntent.setType("text/plain");
        this.startActivity(Intent.createChooser(sendIntent, getString(R.string.share_chooser_title)));
    }

    private void showDonateDialog() {
        DonateDialogFragment donateDialogFragment = new DonateDialogFragment();
        donateDialogFragment.show(getSupportFragmentManager(), "DonateDialogFragment");
    }

    /**
     * Queries details for the remove-ads product and launches the purchase flow with the first
     * result. A client that is not ready, a failed query, an empty result or a refused launch all
     * show the same toast. The purchase outcome arrives later through the listener set in
     * onCreate.
     */
    public void showIabPurchaseDialog() {
        if (billingClient != null && billingClient.isReady()) {
            List<QueryProductDetailsParams.Product> productList = new ArrayList<>();
            productList.add(
                    QueryProductDetailsParams.Product.newBuilder()
                            .setProductId(Constants.PURCHASE_REMOVE_ADS)
                            .setProductType(BillingClient.ProductType.INAPP)
                            .build()
            );

            QueryProductDetailsParams queryProductDetailsParams =
                    QueryProductDetailsParams.newBuilder()
                            .setProductList(productList)
                            .build();

            billingClient.queryProductDetailsAsync(
                    queryProductDetailsParams,
                    new ProductDetailsResponseListener() {
                        @Override
                        public void onProductDetailsResponse(@NonNull BillingResult billingResult, @NonNull QueryProductDetailsResult queryProductDetailsResult) {
                            List<ProductDetails> productDetailsList = queryProductDetailsResult.getProductDetailsList();
                            // Both an OK code and a non-empty list are required, since get(0)
                            // below would fail on an empty list.
                            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && !productDetailsList.isEmpty()) {
                                ImmutableList<BillingFlowParams.ProductDetailsParams> productDetailsParamsList =
                                        ImmutableList.of(
                                                BillingFlowParams.ProductDetailsParams.newBuilder()
                                                        .setProductDetails(productDetailsList.get(0))
                                                        .build()
                                        );

                                BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                                        .setProductDetailsParamsList(productDetailsParamsList)
                                        .build();

                                // The flow runs in this activity; its result here only says
                                // whether it started, not whether the user paid.
                                BillingResult ret = billingClient.launchBillingFlow(MainActivity.this, billingFlowParams);
                                if (ret.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                                    Toast.makeText(MainActivity.this, R.string.iab_purchase_not_started, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(MainActivity.this, R.string.iab_purchase_not_started, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
            );
        } else {
            Toast.makeText(this, R.string.iab_purchase_not_started, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Creates and shows a new ad in bottom banner
     */
    protected void createAdView() {
        // Does nothing when a banner already exists, so repeated showOrHideAds(false) calls never
        // stack banners or start a second refresh chain.
        if (adView == null) {
            adView = new AdView(this);
            adView.setAdUnitId(Constants.ADMOB_KEY);
            adView.setAdSize(getAdSize());
            adsLayout.addView(adView);
            adView.setAdListener(new AdListener() {
                @Override
                public void onAdFailedToLoad(@NonNull LoadAdError error) {
                    // The fallback text replaces the banner only if this AdView has never shown an
                    // ad; once one has loaded, failed refreshes keep the old ad on screen.
                    if (adView != null && !hasAdLoaded) {
                        adView.setVisibility(View.INVISIBLE);
                        noAdsView.setVisibility(View.VISIBLE);
                        prepareNoAdsView();
                    }
                }

                @Override
                public void onAdLoaded() {
                    if (adView != null) {
                        // Marks this AdView as having loaded, which from now on keeps failures in
                        // onAdFailedToLoad from hiding it.
                        hasAdLoaded = true;
                        adView.setVisibility(View.VISIBLE);
                        noAdsView.setVisibility(View.INVISIBLE);
                    }
                }
            });

            // Start loading ads, refreshing them periodically.
            refreshHandler = new Handler();
            // The first run of the runnable performs the initial load as soon as the main queue
            // reaches it; it then reposts itself.
            refreshHandler.post(refreshRunnable);
        }
    }

    private void prepareNoAdsView() {
        if (!ConsentUtils.hasAdsConsent()) {
            noAdsView.setText(R.string.ads_failed_message);
            noAdsView.setOnClickListener(view -> showDonateDialog());
        } else {
            noAdsView.setText(R.string.ads_failed_message);
            noAdsView.setOnClickListener(view -> showDonateDialog());
        }
    }

    /**
     * Converts the display width from pixels to density-independent pixels, the unit the adaptive
     * banner API takes. Example: 1080 px at density 2.625 gives 411.4, truncated to 411 dp. The
     * height follows from that width and the orientation, and onCreate uses it to size adsLayout.
     */
    private AdSize getAdSize() {
        // Determine the screen width (less decorations) to use for the ad width.
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float widthPixels = outMetrics.widthPixels;
        float density = outMetrics.density;

        int adWidth = (int) (widthPixels / density);

        // Return an ad size with the specified width and the default height.
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
    }

    /**
     * Cleanly releases an {@link AdView} instance.
     */
    protected void destroyAdView() {
        if (adView != null) {
            // Resetting the flag lets a later banner fall back to the text on its first failure.
            hasAdLoaded = false;
            if (refreshHandler != null) {
                // Callbacks are removed before the view is destroyed, so a pending refresh cannot
                // load into it; nulling the handler also stops a runnable that is mid-run from
                // rescheduling.
                refreshHandler.removeCallbacks(refreshRunnable);
                refreshHandler = null;
            }
            adsLayout.removeView(adView);
            adView.destroy();
            // Nulling the field lets createAdView build a fresh banner if ads are shown again.
            adView = null;
        }
    }

    private void showHelp() {
        Intent myIntent = new Intent(this, HelpActivity.class);
        startActivity(myIntent);
    }

    public void openStop(Stop stop, String source) {
        // Without a shared element the stop opens with no transitions.
        openStop(stop, source, null);
    }

    public void openStop(Stop stop, String source, View sharedElement) {
        // The current fragment is needed both for the same-stop check and to carry the exit fade.
        Fragment originFragment = getSupportFragmentManager().findFragmentById(R.id.main_container);

        if (originFragment == null) {
            // No fragment attached yet, so there is nothing to replace
            return;
        }

        // Stops are compared by id, so reopening the stop already in front adds no duplicate
        // back-stack entry.
        if (originFragment instanceof StopFragment && originFragment.getArguments() != null) {
            Stop frontStop = (Stop) originFragment.getArguments().getSerializable(StopFragment.PARAM_STOP);
            if (frontStop != null && frontStop.getId() == stop.getId()) {
                // We're opening the same stop, do nothing
                return;
            }
        }

        // Tracked before the commit, so an open that later fails to commit is still counted.
        AnalyticsHelper.trackEvent(AnalyticsHelper.ACTION_OPEN_STOP, AnalyticsHelper.PARAM_SOURCE, source, AnalyticsHelper.PARAM_ID, stop.getId());
        Fragment fragment = new StopFragment();

        Bundle args = new Bundle();
        args.putSerializable(StopFragment.PARAM_STOP, stop);

        fragment.setArguments(args);

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

        // With a shared element, the origin fades while the tapped view moves into StopFragment
        // under the name stop_card; fragment shared-element transitions need reordering allowed.
        if (sharedElement != null) {
            Transition fade = TransitionInflater.from(this).inflateTransition(android.R.transition.fade);
            originFragment.setExitTransition(fade);
            originFragment.setEnterTransition(fade);

            Transition changeTransform = TransitionInflater.from(this).inflateTransition(R.transition.change_transform);
            fragment.setSharedElementEnterTransition(changeTransform);
            fragment.setSharedElementReturnTransition(changeTransform);

            transaction.setReorderingAllowed(true);
            transaction.addSharedElement(sharedElement, "stop_card");
        }

        try {
            // commit throws IllegalStateException once the activity state has been saved; then
            // nothing below runs, so the toggle and recents stay unchanged.
            transaction.replace(R.id.main_container, fragment, "stop_fragment").addToBackStack(null).commit();

            drawerToggle.animateToState(CustomActionBarDrawerToggle.State.UP);
            supportInvalidateOptionsMenu();

            // A stop opened from history does not mark recents for reload; any other source posts
            // a sticky event, which a subscriber registering later still receives.
            if (!AnalyticsHelper.VALUE_SOURCE_STOP_HISTORY.equals(source)) {
                EventBus.getDefault().postSticky(new EventStickyMustReloadRecents());
            }
        } catch (IllegalStateException e) {
            // Committing the fragment can fail, in which case we skip opening stop.
            Log.e(TAG, "Could not open stop due to commit failing on the fragment", e);
        }
    }

    public void openLine(Line line, Stop stop) {
        // stop may be null: with a stop the source is the stop detail, without one the lines list,
        // and the null is still stored in the arguments.
        AnalyticsHelper.trackEvent(AnalyticsHelper.ACTION_OPEN_LINE, AnalyticsHelper.PARAM_SOURCE, stop != null ? AnalyticsHelper.VALUE_SOURCE_LINE_STOP_DETAIL : AnalyticsHelper.VALUE_SOURCE_LINE_LINES, AnalyticsHelper.PARAM_ID, line.getId());
        Fragment fragment = new LineFragment();

        Bundle args = new Bundle();
        args.putSerializable(LineFragment.PARAM_STOP, stop);
        args.putSerializable(LineFragment.PARAM_LINE, line);

        fragment.setArguments(args);

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

        // The same fade is used for enter, exit, pop enter and pop exit, so going back mirrors the
        // forward animation.
        transaction.setCustomAnimations(R.anim.fade_in, R.anim.fade_out, R.anim.fade_in, R.anim.fade_out);
        try {
            transaction.replace(R.id.main_container, fragment, "line_fragment").addToBackStack(null).commit();

            drawerToggle.animateToState(CustomActionBarDrawerToggle.State.UP);
            supportInvalidateOptionsMenu();
        } catch (IllegalStateException e) {
            // Committing the fragment can fail, in which case we skip opening line.
            Log.e(TAG, "Could not open line due to commit failing on the fragment", e);
        }
    }

    /**
     * Expects the container to hold the fares list, which receives the fade; the tapped image
     * becomes the shared element named fare_image.
     */
    public void openFare(Fare fare, ImageView imageView) {
        AnalyticsHelper.trackEvent(AnalyticsHelper.ACTION_OPEN_FARE, AnalyticsHelper.PARAM_SOURCE, AnalyticsHelper.VALUE_SOURCE_FARE_FARES, AnalyticsHelper.PARAM_ID, String.valueOf(fare.getId()));
        Fragment fragment = FareFragment.newInstance(fare);

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

        Transition changeTransform = TransitionInflater.from(this).inflateTransition(R.transition.change_transform);
        Transition fade = TransitionInflater.from(this).inflateTransition(android.R.transition.fade);

        changeTransform.addListener(new WorkaroundNoopListener());

        // Whatever fragment is currently in the container gets the fade, so this method relies on
        // being called from the fares list.
        Fragment faresFragment = getSupportFragmentManager().findFragmentById(R.id.main_container);

        fragment.setSharedElementEnterTransition(changeTransform);
        fragment.setSharedElementReturnTransition(changeTransform);
        faresFragment.setExitTransition(fade);
        faresFragment.setEnterTransition(fade);

        transaction.setReorderingAllowed(true);
        transaction.addSharedElement(imageView, "fare_image");
        try {
            transaction.replace(R.id.main_container, fragment, "fare_fragment").addToBackStack(null).commit();

            drawerToggle.animateToState(CustomActionBarDrawerToggle.State.UP);
            supportInvalidateOptionsMenu();

            // Hide the original image while the shared element transition runs.
            imageView.setAlpha(0);
        } catch (IllegalStateException e) {
            // Committing the fragment can fail, in which case we skip opening a fare.
            Log.e(TAG, "Could not open fare due to commit failing on the fragment", e);
        }
    }

    /**
     * Passes the flag to the toggle; it is saved and restored with the toggle state across
     * re-creation.
     */
    public void setDrawerShowHelpLayout(boolean showHelpLayout) {
        drawerToggle.setShowHelpLayout(showHelpLayout);
    }
}
