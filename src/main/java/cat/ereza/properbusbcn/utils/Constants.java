/*
 * Fixed values shared across the app: share, e-mail and developer links, the ad unit key, default
 * map zoom levels and coordinates, Play Services identifiers and the ad-removal purchase id.
 */
package cat.ereza.properbusbcn.utils;

public class Constants {
    
    // Shared link
    public static final String SHARE_LINK = "https://share.example/";
    
    // Place to send suggestions
    public static final String EMAIL_SUGGESTIONS = "suggestions@mail.example";
    
    // Developer webpage
    public static final String DEVELOPER_URL = "https://developer.example/";
    
    // AdMob
    public static final String ADMOB_KEY = "ca-app-pub-0000000000000000/0000000000";

    // Map defaults
    public static final float DEFAULT_ZOOM_LOCATION = 17;
    /**
     * A larger zoom value means a closer view, so the route default of 15.5 shows a wider area
     * than the location default of 17.
     */
    public static final float DEFAULT_ZOOM_LOCATION_ON_ROUTE = 15.5f;
    /**
     * At 11, this is the widest of the three zoom defaults.
     */
    public static final float DEFAULT_ZOOM_NO_LOCATION = 11;
    /**
     * Stored as float, so each coordinate keeps only about seven significant digits.
     */
    public static final float BARCELONA_LATITUDE = (float) 41.38701;
    public static final float BARCELONA_LONGITUDE = (float) 2.170047;

    // Google Play Services
    public static final String GOOGLE_PLAY_SERVICES_PACKAGE = "com.google.android.gms";
    /**
     * Play Store page for the same package named in the constant above.
     */
    public static final String GOOGLE_PLAY_SERVICES_MARKET_LINK = "https://play.google.com/store/apps/details?id=com.google.android.gms";

    // Removing ads
    public static final String PURCHASE_REMOVE_ADS = "remove_ads";

}
