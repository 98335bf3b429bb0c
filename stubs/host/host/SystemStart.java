// Host stand-in: the system's part of an app's start that Robolectric leaves out.
package host;

import android.content.ContentProvider;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;

import org.robolectric.Robolectric;

public class SystemStart {

    /**
     * Creates the content providers the manifest declares, as the system does when it starts the
     * app's process.
     */
    @SuppressWarnings("unchecked")
    public static void installProviders(Context context) throws Exception {
        ProviderInfo[] providers = context.getPackageManager()
                .getPackageInfo(context.getPackageName(), PackageManager.GET_PROVIDERS).providers;
        for (ProviderInfo provider : providers) {
            Robolectric.setupContentProvider((Class<ContentProvider>) Class.forName(provider.name), provider.authority);
        }
    }
}
