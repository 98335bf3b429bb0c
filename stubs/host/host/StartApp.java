// Host stand-in: starts the app under Robolectric as Android would, for the README's start command.
package host;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;

import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import static org.robolectric.Shadows.shadowOf;

/**
 * Robolectric has already created the Application named in the manifest. This creates the
 * manifest's content providers as the system would, points the app at
 * the server stand-in, runs the sync its sync account asks for, launches the activity of the
 * MAIN/LAUNCHER intent and saves what the screen shows as target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        SystemStart.installProviders(context);
        ServerStandIn server = new ServerStandIn("stubs/server/data.json");
        try {
            PreferenceManager.getDefaultSharedPreferences(context).edit()
                    .putString("server_url", server.getUrl()).commit();
            for (Account account : AccountManager.get(context).getAccounts()) {
                SystemSync.run(context, account, "cat.ereza.properbusbcn.syncadapter");
            }

            Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            @SuppressWarnings("unchecked")
            Activity activity = Robolectric.buildActivity(
                    (Class<Activity>) Class.forName(launch.getComponent().getClassName()), launch).setup().get();
            for (int i = 0; i < 40; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(50);
            }

            View screen = activity.getWindow().getDecorView();
            Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));
            try (OutputStream out = new FileOutputStream("target/start.png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Started " + launch.getComponent().getClassName() + ", screen saved to target/start.png");
        } finally {
            server.stop();
        }
    }
}
