/*
 * Adds a User-Agent header to each outgoing OkHttp request, built from the app's version name and
 * the platform's http.agent property, then passes the rewritten request down the chain.
 */
package cat.ereza.properbusbcn.utils;

import android.content.pm.PackageManager;

import cat.ereza.properbusbcn.NextBusApplication;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public class UserAgentHeaderInterceptor implements Interceptor {

    @Override
    public Response intercept(Chain chain) throws IOException {
        // Falls back to 'unknown' when the package lookup fails; the lookup runs again for every
        // request.
        String appVersionName = "unknown";
        try {
            appVersionName = NextBusApplication.getInstance().getPackageManager().getPackageInfo(NextBusApplication.getInstance().getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        Request originalRequest = chain.request();
        // header() replaces any existing User-Agent value rather than adding a second one.
        Request requestWithUserAgent = originalRequest.newBuilder()
                .header("User-Agent", "NextBusBCN/Android/" + appVersionName + " [" + System.getProperty("http.agent") + "]")
                .build();
        return chain.proceed(requestWithUserAgent);
    }
}
