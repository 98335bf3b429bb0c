/*
 * Shows the privacy settings screen, used both as the last step of the first-run walkthrough and
 * from settings, and saves the choices through UIUtils.applyPrivacySettings. onCreate sets the
 * starting switch states from the launch extra, the has_run_walkthrough preference and the consent
 * SDK, then either shows a save button (walkthrough) or attaches an autosave listener (settings).
 * It also refreshes consent info and connects a BillingClient whose purchases listener rewrites
 * the is_premium preference, after which showHidePremium updates the personalized-ads section.
 * Several steps write the personalized-ads switch in turn, and showHidePremium runs last in
 * onCreate and after every billing update, so it decides the state shown.
 */
package cat.ereza.properbusbcn.ui.activities;

import android.app.FragmentManager;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.SwitchCompat;

import cat.ereza.properbusbcn.NextBusApplication;
import cat.ereza.properbusbcn.R;
import cat.ereza.properbusbcn.ui.fragments.ConsentDetailsDialogFragment;
import cat.ereza.properbusbcn.utils.AnalyticsHelper;
import cat.ereza.properbusbcn.utils.Constants;
import cat.ereza.properbusbcn.utils.SharedPreferencesUtils;
import cat.ereza.properbusbcn.utils.SyncUtils;
import cat.ereza.properbusbcn.utils.UIUtils;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetailsParams;
import com.google.ads.consent.ConsentInfoUpdateListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;

import java.util.ArrayList;
import java.util.List;

/**
 * Activity with Privacy settings
 */
public class PrivacyActivity extends LocalizableAppCompatActivity {
  /**
   * When true, the screen runs as the walkthrough step: the save button is shown and switch
   * changes are not saved on their own. When the extra is absent it reads as false, which means
   * settings mode.
   */
  public static final String EXTRA_DISABLE_AUTOSAVE = "disableAutosave";
  private TextView appPrivacyPolicyLink;
  private TextView googleMapsLink;
  private TextView crashlyticsLink;
  private TextView performanceLink;
  private TextView analyticsLink;
  private TextView personalizedAdsDescription;
  private TextView personalizedAdsLink;
  private View premiumNotPurchased;
  private Button premiumButton;
  private SwitchCompat crashlyticsSwitch;
  private SwitchCompat performanceSwitch;
  private SwitchCompat analyticsSwitch;
  private SwitchCompat personalizedAdsSwitch;
  private Button saveButton;
  private View saveButtonDivider;

  /**
   * Built and connected in onCreate, but the connection completes asynchronously, so every use
   * below checks isReady first.
   */
  private BillingClient billingClient;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.activity_privacy);

    setTitle(R.string.privacy_title);

    // The action bar can be null if the theme has none; when present, its up arrow is handled in
    // onOptionsItemSelected as a Back press.
    ActionBar actionBar = getSupportActionBar();
    if (actionBar != null) {
      actionBar.setDisplayHomeAsUpEnabled(true);
      actionBar.setHomeActionContentDescription(R.string.menu_drawer_close);
    }

    // Get references to Views
    appPrivacyPolicyLink = findViewById(R.id.privacy_app_privacy_policy_link);
    googleMapsLink = findViewById(R.id.privacy_google_maps_link);
    crashlyticsLink = findViewById(R.id.privacy_crashlytics_link);
    performanceLink = findViewById(R.id.privacy_performance_link);
    analyticsLink = findViewById(R.id.privacy_analytics_link);
    personalizedAdsLink = findViewById(R.id.privacy_personalized_ads_link);
    personalizedAdsDescription = findViewById(R.id.privacy_personalized_ads_description);
    premiumNotPurchased = findViewById(R.id.privacy_personalized_ads_premium_layout);
    premiumButton = findViewById(R.id.privacy_personalized_ads_premium_button);
    crashlyticsSwitch = findViewById(R.id.privacy_crashlytics_switch);
    performanceSwitch = findViewById(R.id.privacy_performance_switch);
    analyticsSwitch = findViewById(R.id.privacy_analytics_switch);
    personalizedAdsSwitch = findViewById(R.id.privacy_personalized_ads_switch);
    saveButton = findViewById(R.id.privacy_save_button);
    saveButtonDivider = findViewById(R.id.privacy_save_button_divider);

    appPrivacyPolicyLink.setOnClickListener(v -> UIUtils.openExternalUrl(PrivacyActivity.this, getString(R.string.app_privacy_policy_url)));
    googleMapsLink.setOnClickListener(v -> UIUtils.openExternalUrl(PrivacyActivity.this, getString(R.string.google_maps_privacy_policy_url)));
    crashlyticsLink.setOnClickListener(v -> UIUtils.openExternalUrl(PrivacyActivity.this, getString(R.string.crashlytics_privacy_policy_url)));
    performanceLink.setOnClickListener(v -> UIUtils.openExternalUrl(PrivacyActivity.this, getString(R.string.performance_privacy_policy_url)));
    analyticsLink.setOnClickListener(v -> UIUtils.openExternalUrl(PrivacyActivity.this, getString(R.string.analytics_privacy_policy_url)));
    // Unlike the other links, which open a URL, this one shows the ad-consent details in a dialog.
    personalizedAdsLink.setOnClickListener(v -> {
      FragmentManager fm = getFragmentManager();
      if (fm != null) {
        ConsentDetailsDialogFragment consentDetailsDialogFragment = new ConsentDetailsDialogFragment();
        Bundle arguments = new Bundle();
        // Do not show our own privacy policy in the dialog, it is listed here so it's redundant
        arguments.putBoolean(ConsentDetailsDialogFragment.ARG_HIDE_OWN_PRIVACY_POLICY, true);
        consentDetailsDialogFragment.setArguments(arguments);
        consentDetailsDialogFragment.show(getSupportFragmentManager(), "ConsentDetailsDialogFragment");
      }
    });
    premiumButton.setOnClickListener(v -> showIabPurchaseDialog());
    // Writes all four switches in one call, then leaves for MainActivity. NEW_TASK together with
    // CLEAR_TASK empties the task, so Back from MainActivity does not return to this screen or the
    // walkthrough.
    saveButton.setOnClickListener(v -> {
      // Save privacy settings
      UIUtils.applyPrivacySettings(crashlyticsSwitch.isChecked(),
          performanceSwitch.isChecked(),
          analyticsSwitch.isChecked(),
          personalizedAdsSwitch.isChecked());
      // Proceed to main activity
      if (!SharedPreferencesUtils.getBoolean("has_run_walkthrough", false)) {
        // Walkthrough is about to be completed, start a synchronization
        SharedPreferencesUtils.setBoolean("has_run_walkthrough", true);
        // The flag is set before the sync starts, so a second tap on save sees it as true and does
        // not start another sync.
        SyncUtils.startSyncro(false);
      }

      Intent intent = new Intent(this, MainActivity.class);
      intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
      startActivity(intent);
    });

    // First run or settings
    if (getIntent().getBooleanExtra(EXTRA_DISABLE_AUTOSAVE, false)) {
      // We're launched from the welcome screen, ask that particular question
      saveButton.setVisibility(View.VISIBLE);
      saveButtonDivider.setVisibility(View.VISIBLE);
      // For first run, ad personalization defaults to on
      personalizedAdsSwitch.setChecked(true);
    } else {
      // Settings mode hides the save button because the listeners attached below save on every
      // change. The ad switch mirrors the consent SDK's stored status, so any status other than
      // PERSONALIZED shows as off.
      saveButton.setVisibility(View.GONE);
      saveButtonDivider.setVisibility(View.GONE);

      // Read consent values from consent SDK and set them to the switch
      personalizedAdsSwitch.setChecked(ConsentInformation.getInstance(NextBusApplication.getInstance()).getConsentStatus() == ConsentStatus.PERSONALIZED);
    }

    // Until the walkthrough is done, all three telemetry switches start on and no listeners are
    // attached, so nothing autosaves in that case whatever the extra says. Otherwise the stored
    // preferences are loaded, with missing keys showing as off. The listeners are attached only
    // after these setChecked calls, so loading the stored values does not trigger a save.
    if (!SharedPreferencesUtils.getBoolean("has_run_walkthrough", false)) {
      // On first run, these switches default to enabled
      crashlyticsSwitch.setChecked(true);
      performanceSwitch.setChecked(true);
      analyticsSwitch.setChecked(true);
    } else {
      // This activity is being called from settings, preferences should be used to set the values
      crashlyticsSwitch.setChecked(SharedPreferencesUtils.getBoolean("privacy_crashlytics_enabled", false));
      performanceSwitch.setChecked(SharedPreferencesUtils.getBoolean("privacy_performance_enabled", false));
      analyticsSwitch.setChecked(SharedPreferencesUtils.getBoolean("privacy_analytics_enabled", false));

      // Listen to checked state changes in the switches, so we can save changes automatically
      crashlyticsSwitch.setOnCheckedChangeListener(onCheckedChangeListener);
      performanceSwitch.setOnCheckedChangeListener(onCheckedChangeListener);
      analyticsSwitch.setOnCheckedChangeListener(onCheckedChangeListener);
      personalizedAdsSwitch.setOnCheckedChangeListener(onCheckedChangeListener);
    }

    // Refresh consent information
    String[] publisherIds = {"pub-0000000000000000"};
    // The refresh is asynchronous. On success it only logs and re-sends analytics properties; the
    // switch is not updated from the new status here.
    ConsentInformation.getInstance(NextBusApplication.getInstance()).requestConsentInfoUpdate(publisherIds, new ConsentInfoUpdateListener() {
      @Override
      public void onConsentInfoUpdated(ConsentStatus consentStatus) {
        // User's consent status successfully updated.
        Log.d("Consent", "Consent info updated, status is: " + consentStatus.name() + ", in EU: " + ConsentInformation.getInstance(NextBusApplication.getInstance()).isRequestLocationInEeaOrUnknown());
        AnalyticsHelper.trackProperties();
      }

      @Override
      public void onFailedToUpdateConsentInfo(String errorDescription) {
        // User's consent status failed to update.
        Log.d("Consent", "Consent info FAILED TO UPDATE, error: " + errorDescription);
      }
    });

    // Init billing API
    PurchasesUpdatedListener purchasesUpdatedListener = (billingResult, list) -> {
      // Handles both purchase-flow results and the startup query below. With OK and a list,
      // premium is true only if some item has the remove-ads SKU and is PURCHASED. For example, a
      // list holding only a PENDING remove-ads purchase leaves hasPremium false, so is_premium is
      // written false even if it was true. The !hasPremium guard means only the first matching
      // purchase is acknowledged.
      if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && list != null) {
        boolean hasPremium = false;
        for (Purchase item : list) {
          if (!hasPremium && item.getSku().equals(Constants.PURCHASE_REMOVE_ADS) && item.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            Log.d("Billing", "Premium has been purchased, treating!");
            // User has premium, and it's not in pending state, set the preference
            hasPremium = true;

            // Treat acknowledgement
            if (!item.isAcknowledged()) {
              Log.d("Billing", "Premium is not acknowledged, acknowledging now");
              AcknowledgePurchaseParams.Builder acknowledgePurchaseParamsBuilder = AcknowledgePurchaseParams.newBuilder();
              acknowledgePurchaseParamsBuilder.setPurchaseToken(item.getPurchaseToken());
              AcknowledgePurchaseParams acknowledgePurchaseParams = acknowledgePurchaseParamsBuilder.build();
              // If the client is not connected, acknowledgement is skipped; the purchase stays
              // unacknowledged until a later run of this listener finds it again, such as the
              // query made on the next connection.
              if (billingClient != null && billingClient.isReady()) {
                billingClient.acknowledgePurchase(acknowledgePurchaseParams, acknowledgeResult -> Log.d("Billing", "Premium has been acknowledged!"));
              }
            }
          }
        }

        // The old value is read before it is overwritten, so the toast appears only on a change
        // from false to true, not each time an existing buyer opens the screen.
        boolean wasPremium = SharedPreferencesUtils.getBoolean("is_premium", false);

        // Update the premium preference
        SharedPreferencesUtils.setBoolean("is_premium", hasPremium);

        if (hasPremium && !wasPremium) {
          // Premium wasn't purchased before but is purchased now, let the user know it has been done
          Toast.makeText(this, R.string.iab_purchase_finished, Toast.LENGTH_LONG).show();
        }

        // Show or hide purchase forms
        showHidePremium();
      } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
        // This branch ignores the list and sets premium to true directly. Other response codes,
        // such as a cancelled purchase or an error, leave the preference and the UI as they are.
        boolean wasPremium = SharedPreferencesUtils.getBoolean("is_premium", false);

        // Update the premium preference
        SharedPreferencesUtils.setBoolean("is_premium", true);

        if (!wasPremium) {
          // Premium wasn't purchased before but is purchased now, let the user know it has been done
          Toast.makeText(this, R.string.iab_purchase_finished, Toast.LENGTH_LONG).show();
        }

        // Show or hide purchase forms
        showHidePremium();
      }
    };
    // Pending purchases are enabled on the builder before build, and they reach the listener with
    // a state other than PURCHASED, so the check above does not count them.
    BillingClient.Builder billingClientBuilder = BillingClient.newBuilder(this);
    billingClientBuilder.enablePendingPurchases();
    billingClientBuilder.setListener(purchasesUpdatedListener);

    billingClient = billingClientBuilder.build();
    // Once the connection is ready, the in-app purchases already owned are queried and fed through
    // the same listener. It passes the setup result, which is OK at that point, so the listener's
    // main branch runs. A disconnect is not handled, so later purchase attempts find the client
    // not ready and show the not-started toast.
    billingClient.startConnection(new BillingClientStateListener() {
      @Override
      public void onBillingSetupFinished(BillingResult billingResult) {
        // Query purchased items
        if (billingClient == null || !billingClient.isReady()) {
          return;
        }
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
          Purchase.PurchasesResult purchasesResult = billingClient.queryPurchases(BillingClient.SkuType.INAPP);
          purchasesUpdatedListener.onPurchasesUpdated(billingResult, purchasesResult.getPurchasesList());
        }
      }

      @Override
      public void onBillingServiceDisconnected() {

      }
    });

    // Show or hide purchase forms
    showHidePremium();
  }

  @Override
  protected void onResume() {
    super.onResume();

    // Runs on every resume, so returning from the purchase flow or the consent dialog logs the
    // screen again.
    AnalyticsHelper.trackEnterView(this, "Privacy settings");
  }

  /**
   * The home arrow acts like Back, returning to whatever launched this screen.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case android.R.id.home:
        onBackPressed();
        return true;
    }

    return super.onOptionsItemSelected(item);
  }

  /**
   * Field initializers run before onCreate, so this listener already exists when onCreate attaches
   * it, even though it is declared further down. Each change saves all four switches, not just the
   * one toggled, and the extra check stops walkthrough mode from saving here.
   */
  private CompoundButton.OnCheckedChangeListener onCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
      if (!getIntent().getBooleanExtra(EXTRA_DISABLE_AUTOSAVE, false)) {
        // Save privacy settings
        UIUtils.applyPrivacySettings(crashlyticsSwitch.isChecked(),
            performanceSwitch.isChecked(),
            analyticsSwitch.isChecked(),
            personalizedAdsSwitch.isChecked());
      }
    }
  };

  /**
   * For a premium user, hides the purchase form and consent link and locks the ad switch off.
   * Otherwise it sets the switch again: from the consent SDK only when the walkthrough is done and
   * the extra is absent, else on. In settings mode the autosave listener is already attached, so a
   * setChecked here that changes the state also saves; for example, premium turning a checked
   * switch off stores personalized ads as off.
   */
  private void showHidePremium() {
    boolean isPremium = UIUtils.isPremium();
    if (isPremium) {
      premiumNotPurchased.setVisibility(View.GONE);
      personalizedAdsDescription.setText(R.string.privacy_personalized_ads_premium_purchased);
      personalizedAdsLink.setVisibility(View.GONE);
      personalizedAdsSwitch.setEnabled(false);
      personalizedAdsSwitch.setChecked(false);
    } else {
      premiumNotPurchased.setVisibility(View.VISIBLE);
      personalizedAdsDescription.setText(R.string.privacy_personalized_ads_description);
      personalizedAdsLink.setVisibility(View.VISIBLE);
      personalizedAdsSwitch.setEnabled(true);
      if (SharedPreferencesUtils.getBoolean("has_run_walkthrough", false) &&
          !getIntent().getBooleanExtra(EXTRA_DISABLE_AUTOSAVE, false)) {
        // This activity is being called from settings, the consent SDK is used to set the value
        personalizedAdsSwitch.setChecked(ConsentInformation.getInstance(NextBusApplication.getInstance()).getConsentStatus() == ConsentStatus.PERSONALIZED);
      } else {
        // On first run, ad personalization defaults to enabled
        personalizedAdsSwitch.setChecked(true);
      }
    }
  }

  /**
   * Stops with the not-started toast if the client is not connected. Otherwise it requests details
   * for the single remove-ads SKU and starts the purchase flow with the first entry returned. The
   * purchase result comes back through the purchases listener set in onCreate, not here; a failed
   * query or launch only shows the not-started toast.
   */
  public void showIabPurchaseDialog() {
    if (billingClient == null || !billingClient.isReady()) {
      Toast.makeText(this, R.string.iab_purchase_not_started, Toast.LENGTH_LONG).show();
      return;
    }
    SkuDetailsParams.Builder skuDetailsParams = SkuDetailsParams.newBuilder();
    List<String> skuList = new ArrayList<>();
    skuList.add(Constants.PURCHASE_REMOVE_ADS);
    skuDetailsParams.setSkusList(skuList);
    skuDetailsParams.setType(BillingClient.SkuType.INAPP);
    billingClient.querySkuDetailsAsync(skuDetailsParams.build(), (billingResult, list) -> {
      if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && list != null && !list.isEmpty()) {
        // Purchase can proceed
        BillingFlowParams.Builder billingFlowParamsBuilder = BillingFlowParams.newBuilder();
        billingFlowParamsBuilder.setSkuDetails(list.get(0));
        BillingFlowParams billingFlowParams = billingFlowParamsBuilder.build();
        BillingResult launchBillingFlowResult = billingClient.launchBillingFlow(PrivacyActivity.this, billingFlowParams);
        if (launchBillingFlowResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
          Toast.makeText(PrivacyActivity.this, R.string.iab_purchase_not_started, Toast.LENGTH_LONG).show();
        }
      } else {
        // Purchase can't proceed, warn the user
        Toast.makeText(PrivacyActivity.this, R.string.iab_purchase_not_started, Toast.LENGTH_LONG).show();
      }
    });
  }
}
