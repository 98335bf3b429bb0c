/*
 * Collects static helpers that the app's screens call for display work. They turn an update
 * timestamp, an arrival time or a price into localized text, paint text and map markers in a
 * line's foreground and background colors, show or hide the soft keyboard, and open links in a
 * custom tab. Much of the file installs window-inset listeners that pad views or set their margins
 * so content clears the system bars and display cutouts once edge-to-edge drawing is on. Several
 * listeners read isPremium() on every inset dispatch, so the bottom space they reserve follows the
 * stored flag, and forceReapplyInsets starts a new dispatch so they run again.
 */
package cat.ereza.properbusbcn.utils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.MarginLayoutParams;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.RemoteViews;
import android.widget.TextView;
import android.widget.Toast;

import androidx.browser.customtabs.CustomTabColorSchemeParams;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

import cat.ereza.properbusbcn.NextBusApplication;
import cat.ereza.properbusbcn.R;
import cat.ereza.properbusbcn.database.entities.Line;

import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.perf.FirebasePerformance;

import java.text.Normalizer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * This class provides utilities for UI related operations, such as formatting the 'last update'
 * text, or formatting a color of a text view according to a line object.
 */
public class UIUtils {

    /**
     * Builds the 'last updated' text from the whole seconds elapsed since lastUpdate, choosing
     * seconds, minutes, minutes and seconds, or a fixed 'more minutes' phrase. A null lastUpdate
     * counts as 0 seconds ago, and any difference under 60, negative ones included, uses the
     * seconds form. Examples: 45 s gives seconds, 60 s gives 1 minute, 125 s gives 2 minutes 5
     * seconds, 180 s gives 3 minutes, 3600 s gives 60 minutes, and 3601 s gives the fixed phrase.
     */
    public static String getLastUpdateText(Date lastUpdate, Context context) {
        // Without a context no string resources can be read, so an empty string is returned.
        if (context == null) {
            return "";
        }

        long diffSeconds = 0;
        if (lastUpdate != null) {
            // Integer division drops the leftover milliseconds, so 59.9 s counts as 59.
            diffSeconds = (new Date().getTime() - lastUpdate.getTime()) / 1000;
        }
        if (diffSeconds < 60) {
            return context.getString(R.string.last_updated, context.getString(R.string.last_updated_seconds_ago, diffSeconds));
        } else if (diffSeconds < 120) {
            if (diffSeconds == 60) {
                return context.getString(R.string.last_updated, context.getString(R.string.last_updated_minutes_ago, diffSeconds / 60));
            } else {
                return context.getString(R.string.last_updated, context.getString(R.string.last_updated_minutes_seconds_ago, diffSeconds / 60, diffSeconds % 60));
            }
        } else if (diffSeconds <= 3600) {
            // Whole minutes leave out the seconds part, so 180 s reads as 3 minutes rather than 3
            // minutes 0 seconds.
            if (diffSeconds % 60 == 0) {
                return context.getString(R.string.last_updated, context.getString(R.string.last_updated_minutes_ago, diffSeconds / 60));
            } else {
                return context.getString(R.string.last_updated, context.getString(R.string.last_updated_minutes_seconds_ago, diffSeconds / 60, diffSeconds % 60));
            }
        } else {
            return context.getString(R.string.last_updated, context.getString(R.string.last_updated_more_minutes_ago));
        }
    }

    /**
     * Formats a time value split into units of 60. A value of 0 gives the imminent text, any
     * negative value gives the no-data text, 60 and over gives hours plus the remainder (135 gives
     * 2 and 15), and 1 to 59 gives the plain minutes text. The context must not be null.
     */
    public static String formatTime(int time, Context context) {
        final Resources resources = context.getResources();
        if (time == 0) {
            return resources.getString(R.string.time_imminent);
        } else if (time < 0) {
            return resources.getString(R.string.time_no_data);
        } else if (time >= 60) {
            return resources.getString(R.string.time_hours_and_minutes, time / 60, time % 60);
        } else {
            return resources.getString(R.string.time_minutes, time);
        }
    }

    /**
     * Shows the line id in the line's colors. Both color strings must be parseable by
     * Color.parseColor, which throws IllegalArgumentException otherwise, and the view must already
     * have a background drawable.
     */
    public static void formatViewAccordingToLine(TextView textView, Line line) {
        textView.setText(line.getId());
        textView.setTextColor(Color.parseColor(line.getFgColor()));
        // SRC_ATOP tints the background only where it is already drawn, so its shape and
        // transparency are kept.
        textView.getBackground().setColorFilter(Color.parseColor(line.getBgColor()), PorterDuff.Mode.SRC_ATOP);
    }

    /**
     * Widget counterpart of formatViewAccordingToLine; textView and backgroundImageView are view
     * ids in the remote layout, and setters are named by string because RemoteViews applies them
     * later in the host process.
     */
    public static void formatRemoteViewAccordingToLine(RemoteViews remoteViews, int textView, int backgroundImageView, Line line) {
        remoteViews.setTextViewText(textView, line.getId());
        remoteViews.setInt(textView, "setTextColor", Color.parseColor(line.getFgColor()));
        // The background image is set before its color filter so the filter applies to the line
        // background drawable.
        remoteViews.setImageViewResource(backgroundImageView, R.drawable.background_line);
        remoteViews.setInt(backgroundImageView, "setColorFilter", Color.parseColor(line.getBgColor()));
    }

    public static void requestFocusAndShowKeyboard(View view) {
        view.requestFocus();
        // Delay posting of showing the keyboard so that the views can settle down first
        view.post(() -> {
            InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            // getSystemService may return null, in which case the keyboard is simply not shown.
            if (imm != null) {
                imm.showSoftInput(view, 0);
            }
        });
    }

    public static void hideKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            // Hides the keyboard for the window the view belongs to, found through the view's
            // window token.
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Approximates the east-west width of the bounds in meters by measuring from the center to the
     * west edge along the center latitude and doubling it. The int cast applies before the
     * doubling, so a half-width of 1234.7 m becomes 1234 and the result is 2468.
     */
    public static int getDistanceOfLatLngBounds(LatLngBounds latLngBounds) {
        Location locationLeft = new Location("");
        locationLeft.setLatitude(latLngBounds.getCenter().latitude);
        locationLeft.setLongitude(latLngBounds.southwest.longitude);
        Location locationCenter = new Location("");
        locationCenter.setLatitude(latLngBounds.getCenter().latitude);
        locationCenter.setLongitude(latLngBounds.getCenter().longitude);
        return (int) locationCenter.distanceTo(locationLeft) * 2;
    }

    /**
     * A null price shows 'not available', a positive price uses the euro format, and zero or a
     * negative price shows the 'free' text.
     */
    public static void formatPriceInTextView(TextView textView, Double price) {
        if (price != null) {
            if (price > 0) {
                textView.setText(textView.getContext().getString(R.string.fares_price_in_euros, price));
            } else
                textView.setText(R.string.fares_price_free);
        } else {
            textView.setText(R.string.fares_price_not_available);
        }
    }

    /**
     * Draws a vector resource into a square ARGB bitmap of sizeInPixels per side for use as a map
     * marker, and when a line is given recolors it in that line's colors. Color.parseColor throws
     * on an unparseable color string.
     */
    public static BitmapDescriptor getBitmapDescriptorFromVector(Context context, int vectorDrawableResourceId, int sizeInPixels, Line line) {
        Drawable vectorDrawable = ResourcesCompat.getDrawable(context.getResources(), vectorDrawableResourceId, null);
        vectorDrawable.setBounds(0, 0, sizeInPixels, sizeInPixels);
        Bitmap bitmap = Bitmap.createBitmap(sizeInPixels, sizeInPixels, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        vectorDrawable.draw(canvas);

        if (line != null) {
            int bgColor = Color.parseColor(line.getBgColor());
            int fgColor = Color.parseColor(line.getFgColor());
            int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
            bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
            // Light pixels take the foreground color, the rest the background color, keeping alpha
            for (int pos = 0; pos < pixels.length; pos++) {
                // A pixel counts as light only when each of red, green and blue is at least 0x80.
                // For example, 0xFFC0C0C0 takes the foreground color, while 0xFFC0C000 fails on
                // blue and takes the background color. Fully transparent pixels also get a color
                // but stay invisible because alpha is kept.
                if ((0xff0000 & pixels[pos]) >= 0x800000 && (0x00ff00 & pixels[pos]) >= 0x008000 && (0x0000ff & pixels[pos]) >= 0x000080) {
                    pixels[pos] = (pixels[pos] & 0xff000000) | (fgColor & 0x00ffffff);
                } else {
                    pixels[pos] = (pixels[pos] & 0xff000000) | (bgColor & 0x00ffffff);
                }
            }
            // The recolored pixels must be written back, since getPixels copied them out of the
            // bitmap.
            bitmap.setPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        }

        return BitmapDescriptorFactory.fromBitmap(bitmap);
    }

    /**
     * Produces a form for accent- and case-insensitive comparison. NFD splits each accented letter
     * into its base letter plus combining marks, the regex deletes the marks, and lowercasing uses
     * Locale.US so the result does not depend on the device language. A null input gives an empty
     * string, and 'Plaça Àngel' gives 'placa angel'.
     */
    public static String removeAccentsAndLowercase(String original) {
        if (original == null) original = "";
        String temp = Normalizer.normalize(original, Normalizer.Form.NFD);
        Pattern pattern = Pattern.compile("[\\p{InCombiningDiacriticalMarks}]");
        return pattern.matcher(temp).replaceAll("").toLowerCase(Locale.US);
    }

    /**
     * Opens the URL in a Custom Tab whose toolbar and navigation bar take the app's toolbar and
     * background colors.
     */
    public static void openExternalUrl(Context context, String url) {
        CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
        builder.setDefaultColorSchemeParams(new CustomTabColorSchemeParams.Builder()
                .setToolbarColor(ContextCompat.getColor(context, R.color.toolbar_normal_bg_color))
                .setNavigationBarColor(ContextCompat.getColor(context, R.color.app_background))
                .build());
        CustomTabsIntent customTabsIntent = builder.build();
        // Any exception from launching, for example when no app can handle the URL, becomes a
        // short toast instead of a crash.
        try {
            customTabsIntent.launchUrl(context, Uri.parse(url));
        } catch (Exception e) {
            Toast.makeText(context, R.string.error_link_cannot_be_opened, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Reads the stored premium flag, which is false when never written. The inset listeners below
     * query it on each dispatch to decide whether to reserve bottom space.
     */
    public static boolean isPremium() {
        return SharedPreferencesUtils.getBoolean("is_premium", false);
    }

    /**
     * Builds a multi-line plain-text report of the app version, device, OS, Play Services version,
     * sync and data timestamps, and the premium flag. Timestamps use a fixed pattern in the
     * device's default time zone.
     */
    public static String getDebugInfo(Context context) {
        String debugInfo = "";
        SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        debugInfo += "App version: " + getVersionName(context) + " \n";
        debugInfo += "Device: " + getDeviceModelName() + " \n";
        debugInfo += "OS version: " + "Android " + Build.VERSION.RELEASE + " (SDK " + Build.VERSION.SDK_INT + ") \n";
        debugInfo += "Play Services version: " + GoogleApiAvailability.getInstance().getApkVersion(context) + " \n";
        // last_sync_time is formatted as milliseconds directly; an unset value defaults to 0 and
        // shows as the epoch.
        debugInfo += "Last sync date: " + inputFormat.format(SharedPreferencesUtils.getLong("last_sync_time", 0L)) + " \n";
        // cached_data_version is read as seconds and multiplied by 1000 to give the milliseconds
        // the formatter expects.
        debugInfo += "Data version: " + inputFormat.format(SharedPreferencesUtils.getLong("cached_data_version", 0L) * 1000L) + " \n";
        debugInfo += "Premium: " + isPremium() + " \n";
        return debugInfo;
    }

    /**
     * Returns the installed version name, or 'Unknown' if the package lookup throws.
     */
    private static String getVersionName(Context context) {
        String versionName = "Unknown";
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
            versionName = pi.versionName;
        } catch (Exception ignored) {
        }
        return versionName;
    }

    /**
     * Avoids repeating the maker. When the model string already starts with the manufacturer
     * (case-sensitive), only the capitalized model is used; otherwise the capitalized manufacturer
     * goes in front, so manufacturer 'acme' with model 'X1' gives 'Acme X1'.
     */
    private static String getDeviceModelName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.startsWith(manufacturer)) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }

    /**
     * Upper-cases only the first character and leaves the rest as it is; null or empty input gives
     * an empty string.
     */
    private static String capitalize(String s) {
        if (s == null || s.length() == 0) {
            return "";
        }
        char first = s.charAt(0);
        if (Character.isUpperCase(first)) {
            return s;
        } else {
            return Character.toUpperCase(first) + s.substring(1);
        }
    }

    /**
     * Applies the single analytics-consent answer to crash reporting, performance monitoring and
     * analytics collection alike, then sends the tracked properties. It needs calling again after
     * the consent changes so all three follow it.
     */
    public static void applyPrivacySettings() {
        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(ConsentUtils.hasAnalyticsConsent());
        FirebasePerformance.getInstance().setPerformanceCollectionEnabled(ConsentUtils.hasAnalyticsConsent());
        FirebaseAnalytics.getInstance(NextBusApplication.getInstance()).setAnalyticsCollectionEnabled(ConsentUtils.hasAnalyticsConsent());
        AnalyticsHelper.trackProperties();
    }

    /**
     * Prepares an activity whose action bar sits in action_bar_container for edge-to-edge drawing.
     * It lets the window extend into display cutouts, and from API 31 on it stops the decor
     * fitting system windows and makes the navigation bar transparent; on older versions the
     * navigation bar gets the app background color instead. It then installs a listener on the
     * content view that pads it below the status bar.
     */
    public static void applyWindowInsetsForEdgeToEdgeWithActionBar(Activity activity) {
        // Apply padding to the root content view in order to fix the layout of the app in edge-to-edge mode
        WindowManager.LayoutParams attrs = activity.getWindow().getAttributes();
        // Configure how the window is laid out around display cutouts
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // From API 30 the window may extend into cutouts on every edge; before that, only
            // short edges are allowed.
            attrs.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS;
        } else {
            attrs.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        }
        // The edited attributes take effect only after being set back on the window.
        activity.getWindow().setAttributes(attrs);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // Enable edge-to-edge
            WindowCompat.setDecorFitsSystemWindows(activity.getWindow(), false);
            // Set navigation bar to transparent, to ensure edge-to-edge
            activity.getWindow().setNavigationBarColor(ContextCompat.getColor(activity, android.R.color.transparent));
        } else {
            // Edge-to-edge is only enabled from Android 12 on
            activity.getWindow().setNavigationBarColor(ContextCompat.getColor(activity, R.color.app_background));
        }
        // Draw the window background directly
        activity.getWindow().setBackgroundDrawable(
                new ColorDrawable(ContextCompat.getColor(activity, R.color.window_background)));

        // setNavigationBarContrastEnforced exists only from API 29, hence the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Disable enforced navigation bar contrast, so no darker background is added to the navigation bar
            activity.getWindow().setNavigationBarContrastEnforced(false);
        }

        // Assume actionBar is set on action_bar
        ViewCompat.setOnApplyWindowInsetsListener(activity.findViewById(android.R.id.content), (v, windowInsets) -> {
            // The insets cover system bars and display cutouts together, so the top value clears a
            // status bar or a camera notch.
            Insets statusBarInsets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
            // Apply top padding to prevent overlapping under the status bar
            v.setPadding(0, statusBarInsets.top, 0, 0);
            // The app bar container is expanded to go under the camera edge
            View actionBarContainer = activity.findViewById(R.id.action_bar_container);
            // The container must use MarginLayoutParams, or this cast fails; its side margins are
            // zeroed so it spans the whole width.
            MarginLayoutParams layoutParams = (MarginLayoutParams) actionBarContainer.getLayoutParams();
            layoutParams.leftMargin = 0;
            layoutParams.rightMargin = 0;
            actionBarContainer.setLayoutParams(layoutParams);
            // Remove the default elevation of the app bar
            actionBarContainer.setElevation(0);
            // Apply horizontal padding to avoid overlapping under the camera edge
            activity.findViewById(R.id.action_bar).setPadding(statusBarInsets.left, 0, statusBarInsets.right, 0);
            // The relayout is posted so it runs after the current inset dispatch finishes.
            actionBarContainer.post(actionBarContainer::requestLayout);
            // The insets are returned unconsumed, so listeners on descendant views, such as those
            // installed by the other methods here, still receive them.
            return windowInsets;
        });
    }

    /**
     * Same window setup as applyWindowInsetsForEdgeToEdgeWithActionBar, for layouts with their own
     * toolbar. The listener goes on main_view instead of the content view and pads the toolbar, so
     * the activity layout must contain both the main_view and toolbar ids.
     */
    public static void applyWindowInsetsForEdgeToEdgeWithToolbar(Activity activity) {
        // Apply padding to the root content view in order to fix the layout of the app in edge-to-edge mode
        WindowManager.LayoutParams attrs = activity.getWindow().getAttributes();
        // Configure how the window is laid out around display cutouts
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            attrs.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS;
        } else {
            attrs.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        }
        activity.getWindow().setAttributes(attrs);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // Enable edge-to-edge
            WindowCompat.setDecorFitsSystemWindows(activity.getWindow(), false);
            // Set navigation bar to transparent, to ensure edge-to-edge
            activity.getWindow().setNavigationBarColor(ContextCompat.getColor(activity, android.R.color.transparent));
        } else {
            // Edge-to-edge is only enabled from Android 12 on
            activity.getWindow().setNavigationBarColor(ContextCompat.getColor(activity, R.color.app_background));
        }
        // Draw the window background directly
        activity.getWindow().setBackgroundDrawable(
                new ColorDrawable(ContextCompat.getColor(activity, R.color.window_background)));

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Disable enforced navigation bar contrast, so no darker background is added to the navigation bar
            activity.getWindow().setNavigationBarContrastEnforced(false);
        }

        // Assume actionBar is set on toolbar
        ViewCompat.setOnApplyWindowInsetsListener(activity.findViewById(R.id.main_view), (v, windowInsets) -> {
            // The insets are read afresh on every dispatch, so new values replace the old padding
            // rather than adding to it.
            Insets statusBarInsets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
            // Apply top padding to prevent overlapping under the status bar
            v.setPadding(0, statusBarInsets.top, 0, 0);
            View toolbar = activity.findViewById(R.id.toolbar);
            // Apply horizontal padding to avoid overlapping under the camera edge
            toolbar.setPadding(statusBarInsets.left, 0, statusBarInsets.right, 0);
            // Remove the elevation of the toolbar
            toolbar.setElevation(0);
            // Unconsumed, so child views' own inset listeners still run.
            return windowInsets;
        });
    }

    /**
     * Keeps a view clear of the side insets with extra dp padding on each side, and adds bottom
     * padding only for premium users. Paddings are recomputed from the dp arguments on each
     * dispatch, so repeated dispatches do not stack. Top padding keeps its current value, and so
     * does bottom padding for non-premium users.
     */
    public static void applyHorizontalWindowInsetsToViewWithLeftRightPaddingAndNonAdBottom(View view, int paddingLeft, int paddingRight, int paddingBottom) {
        ViewCompat.setOnApplyWindowInsetsListener(view, (v, windowInsets) -> {
            Insets statusBarInsets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
            // Apply padding to avoid overlapping on left and right edges, especially when a camera
            // cutout is present.
            int padding_left_px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, paddingLeft, v.getResources().getDisplayMetrics());
            int padding_right_px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, paddingRight, v.getResources().getDisplayMetrics());

            int padding_bottom_px = 0;
            if (isPremium()) {
                padding_bottom_px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, paddingBottom, v.getResources().getDisplayMetrics());
            }

            // Example: paddingLeft 16 dp at density 2.0 is 32 px, and with a 24 px left inset the
            // left padding becomes 56 px.
            v.setPadding(
                    padding_left_px + statusBarInsets.left,
                    v.getPaddingTop(),
                    padding_right_px + statusBarInsets.right,
                    // The bottom inset is only applied when no ad is shown (premium)
                    isPremium() ? padding_bottom_px + statusBarInsets.bottom : v.getPaddingBottom());

            // CONSUMED stops the insets from reaching the view's children, so they do not pad
            // themselves a second time.
            return WindowInsetsCompat.CONSUMED;
        });
    }

    /**
     * Same as the method above without any bottom handling, so the bottom padding stays as it is.
     */
    public static void applyHorizontalWindowInsetsToViewWithLeftRightPadding(View view, int paddingLeft, int paddingRight) {
        ViewCompat.setOnApplyWindowInsetsListener(view, (v, windowInsets) -> {
            Insets statusBarInsets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
            // Apply padding to avoid overlapping on left and right edges, especially when a camera
            // cutout is present.
            int padding_left_px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, paddingLeft, v.getResources().getDisplayMetrics());
            int padding_right_px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, paddingRight, v.getResources().getDisplayMetrics());
            v.setPadding(
                    padding_left_px + statusBarInsets.left,
                    v.getPaddingTop(),
                    padding_right_px + statusBarInsets.right,
                    v.getPaddingBottom());
            return WindowInsetsCompat.CONSUMED;
        });
    }

    /**
     * Positions a floating button with margins rather than padding. The right margin is the right
     * inset plus padding dp, and for premium users the bottom margin is the bottom inset plus the
     * same dp value; for other users the existing bottom margin is left untouched. The view's
     * layout params must be MarginLayoutParams.
     */
    public static void applyRightWindowInsetsToFabAndNonAdBottom(View fab, int padding) {
        ViewCompat.setOnApplyWindowInsetsListener(fab, (v, windowInsets) -> {
            Insets statusBarInsets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
            // Apply margins to avoid overlapping on the right edge, especially when a camera
            // cutout is present.
            MarginLayoutParams layoutParams = (MarginLayoutParams) v.getLayoutParams();

            int padding_right_px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, padding, v.getResources().getDisplayMetrics());
            layoutParams.rightMargin = statusBarInsets.right + padding_right_px;
            int padding_bottom_px = 0;
            if (isPremium()) {
                padding_bottom_px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, padding, v.getResources().getDisplayMetrics());
                layoutParams.bottomMargin = statusBarInsets.bottom + padding_bottom_px;
            }

            // Setting the params back triggers a new layout with the changed margins.
            v.setLayoutParams(layoutParams);

            return WindowInsetsCompat.CONSUMED;
        });
    }

    /**
     * Right-margin-only variant of the method above; the bottom margin is never changed.
     */
    public static void applyRightWindowInsetsToFab(View fab, int padding) {
        ViewCompat.setOnApplyWindowInsetsListener(fab, (v, windowInsets) -> {
            Insets statusBarInsets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
            // Apply margins to avoid overlapping on the right edge, especially when a camera
            // cutout is present.
            MarginLayoutParams layoutParams = (MarginLayoutParams) v.getLayoutParams();

            int padding_right_px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, padding, v.getResources().getDisplayMetrics());
            layoutParams.rightMargin = statusBarInsets.right + padding_right_px;

            v.setLayoutParams(layoutParams);

            return WindowInsetsCompat.CONSUMED;
        });
    }

    /**
     * Like the left-right padding variant, but it always adds the bottom padding plus the bottom
     * inset, whatever the premium flag.
     */
    public static void applyHorizontalAndBottomWindowInsetsToViewWithLeftRightBottomPadding(View view, int paddingLeft, int paddingRight, int paddingBottom) {
        ViewCompat.setOnApplyWindowInsetsListener(view, (v, windowInsets) -> {
            Insets statusBarInsets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
            // Apply padding to avoid overlapping on left and right edges, especially when a camera
            // cutout is present.
            int padding_left_px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, paddingLeft, v.getResources().getDisplayMetrics());
            int padding_right_px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, paddingRight, v.getResources().getDisplayMetrics());
            int padding_bottom_px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, paddingBottom, v.getResources().getDisplayMetrics());
            v.setPadding(padding_left_px + statusBarInsets.left, v.getPaddingTop(), padding_right_px + statusBarInsets.right, padding_bottom_px + statusBarInsets.bottom);
            return WindowInsetsCompat.CONSUMED;
        });
    }

    /**
     * Lifts the snackbar off the screen edges with an 8 dp margin plus the side insets. The bottom
     * inset is added only for premium users; otherwise the bottom margin is just 8 dp. Example at
     * density 3.0 with a 48 px bottom inset: premium gives 72 px, otherwise 24 px.
     */
    public static void applyWindowInsetsForSnackbar(Snackbar snackbar) {
        ViewCompat.setOnApplyWindowInsetsListener(snackbar.getView(), (v, windowInsets) -> {
            Insets insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());

            MarginLayoutParams layoutParams = (MarginLayoutParams) v.getLayoutParams();
            int sideMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, v.getResources().getDisplayMetrics());
            layoutParams.leftMargin = insets.left + sideMargin;
            layoutParams.rightMargin = insets.right + sideMargin;
            layoutParams.bottomMargin = isPremium() ? insets.bottom + sideMargin : sideMargin;
            v.setLayoutParams(layoutParams);

            // Returning CONSUMED so the window insets are not passed down to descendant views.
            return WindowInsetsCompat.CONSUMED;
        });
    }

    /**
     * Fits the navigation drawer to edge-to-edge drawing. The top bar takes the status bar height,
     * the drawer grows by the left inset, the menu list is padded by the left and bottom insets,
     * and the header is pulled back and re-padded so its background reaches the edge while its
     * content clears the inset. The layout needs drawer_side_menu, nav_top_bar, navigation_view
     * and a header view at index 0.
     */
    public static void applyWindowInsetsForNavigationDrawer(Activity activity) {
        // Handle insets in the navigation drawer
        ViewCompat.setOnApplyWindowInsetsListener(activity.findViewById(R.id.drawer_side_menu), (v, windowInsets) -> {
            Insets insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());

            // Handle status bar: the top bar takes the height of the status bar
            View topGuidelineView = v.findViewById(R.id.nav_top_bar);
            MarginLayoutParams topGuidelineLayoutParams = (MarginLayoutParams) topGuidelineView.getLayoutParams();
            topGuidelineLayoutParams.height = insets.top;
            topGuidelineView.setLayoutParams(topGuidelineLayoutParams);

            // Handle the width, widening the drawer by the left inset
            MarginLayoutParams layoutParams = (MarginLayoutParams) v.getLayoutParams();
            // The drawer is 320 dp plus the left inset, so at density 2.0 with a 40 px inset it is
            // 680 px wide and the menu keeps its 640 px of usable width.
            int drawerWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 320, activity.getResources().getDisplayMetrics());
            drawerWidth += insets.left;
            layoutParams.width = drawerWidth;
            v.setLayoutParams(layoutParams);

            // Pad the internal menu list of the navigation view by the left and bottom insets
            NavigationView navigationView = v.findViewById(R.id.navigation_view);
            // Posted so it runs after the current pass. It looks up the navigation view's internal
            // menu list by the Material library id design_navigation_view and pads its bottom by
            // the inset plus 8 dp.
            navigationView.post(() -> {
                ViewGroup navigationViewInternal = navigationView.findViewById(R.id.design_navigation_view);
                navigationViewInternal.setPadding(insets.left, navigationViewInternal.getPaddingTop(),
                        navigationViewInternal.getPaddingRight(), insets.bottom +
                                (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, activity.getResources().getDisplayMetrics()));
            });

            // Pull the header's parent back over the left inset
            View headerView = navigationView.getHeaderView(0);
            ViewGroup headerViewParent = (ViewGroup) headerView.getParent();
            MarginLayoutParams headerLayoutParams = (MarginLayoutParams) headerViewParent.getLayoutParams();
            // A negative margin equal to the left inset moves the header's parent back to the
            // screen edge, and header padding of the inset plus 16 dp moves its content out again.
            // With a 40 px inset at density 2.0, that gives -40 px and 72 px.
            headerLayoutParams.leftMargin = -insets.left;
            headerViewParent.setLayoutParams(headerLayoutParams);
            // Pad the header contents so they start after the left inset
            headerView.setPadding(insets.left + (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, activity.getResources().getDisplayMetrics()),
                    headerView.getPaddingTop(), headerView.getPaddingRight(), headerView.getPaddingBottom());

            // Returning CONSUMED so the window insets are not passed down to descendant views.
            return WindowInsetsCompat.CONSUMED;
        });
    }

    /**
     * Lifts the ad container above the bottom inset with a bottom margin, and gives the ad view 4
     * dp plus the side insets as horizontal padding, keeping the ad's own top and bottom padding.
     */
    public static void applyWindowInsetsForAds(Activity activity, View adContainerView, View adView) {
        ViewCompat.setOnApplyWindowInsetsListener(adContainerView, (v, windowInsets) -> {
            // Handle ad padding in edge-to-edge
            Insets insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());

            MarginLayoutParams layoutParams = (MarginLayoutParams) v.getLayoutParams();
            layoutParams.bottomMargin = insets.bottom;
            v.setLayoutParams(layoutParams);

            // Also apply horizontal padding
            adView.setPadding(
                    insets.left + (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, activity.getResources().getDisplayMetrics()),
                    adView.getPaddingTop(),
                    insets.right + (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, activity.getResources().getDisplayMetrics()),
                    adView.getPaddingBottom());

            // The insets are not consumed, so they keep being passed down
            return windowInsets;
        });
    }

    /**
     * Asks the root view to dispatch insets again, so the inset listeners in this window run once
     * more and re-read isPremium().
     */
    public static void forceReapplyInsets(Activity activity) {
        // Retrigger applying the insets
        Log.d("UIUtils", "Forcing a reapply of all insets");
        activity.getWindow().getDecorView().getRootView().requestApplyInsets();
    }

    /**
     * Masks uiMode down to its night bits and compares them with UI_MODE_NIGHT_YES, so an
     * undefined night mode counts as not night.
     */
    public static boolean isNightMode(Context context) {
        return (context.getResources().getConfiguration().uiMode &
                Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
    }

    /**
     * Maps one of seven stored hex strings to a favorite color resource. Matching is exact and
     * case-sensitive, so '#aaaaff' and any unknown value fall back to favorite_color_1. A null
     * string makes the switch throw NullPointerException.
     */
    public static int convertFavoriteColor(Context context, String colorString) {
        int colorResourceId;
        switch (colorString) {
            case "#AAAAFF":
                colorResourceId = R.color.favorite_color_4;
                break;
            case "#AAFFFF":
                colorResourceId = R.color.favorite_color_6;
                break;
            case "#AAFFAA":
                colorResourceId = R.color.favorite_color_3;
                break;
            case "#AAAAAA":
                colorResourceId = R.color.favorite_color_8;
                break;
            case "#FFAAFF":
                colorResourceId = R.color.favorite_color_7;
                break;
            case "#FFFFAA":
                colorResourceId = R.color.favorite_color_5;
                break;
            case "#FFAAAA":
                colorResourceId = R.color.favorite_color_2;
                break;
            default:
                colorResourceId = R.color.favorite_color_1;
        }
        return ContextCompat.getColor(context, colorResourceId);
    }
}
