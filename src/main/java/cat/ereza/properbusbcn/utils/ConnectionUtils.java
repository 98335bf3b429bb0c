/*
 * Tells whether the active network uses Wi-Fi. Before API 23 it checks the type of the active
 * NetworkInfo, and from API 23 on it checks the transports of the active network's capabilities.
 */
package cat.ereza.properbusbcn.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;

import cat.ereza.properbusbcn.NextBusApplication;

/**
 * Network state checks.
 */
public class ConnectionUtils {

    /**
     * @return true if the active network goes over Wi-Fi
     */
    public static boolean isConnectedToWifi() {
        ConnectivityManager connectivityManager = (ConnectivityManager) NextBusApplication.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing connectivity service counts as not on Wi-Fi.
        if (connectivityManager == null) {
            return false;
        }
        // getActiveNetwork exists only from API 23, so older devices take the NetworkInfo path.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            return networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_WIFI;
        }
        NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(connectivityManager.getActiveNetwork());
        // With no active network the capabilities are null, which gives false.
        return capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
    }
}
