// Host stand-in: the system's part of a sync, which Robolectric does not run.
package host;

import android.accounts.Account;
import android.content.Context;
import android.content.ISyncAdapter;
import android.content.ISyncContext;
import android.content.Intent;
import android.content.SyncResult;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.os.Process;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowContentResolver;

import static org.robolectric.Shadows.shadowOf;

/**
 * Runs a sync the way the sync manager does: binds the app's sync adapter service from its
 * manifest entry and starts the sync on its binder, then waits for the adapter to finish.
 */
public class SystemSync {

    public static SyncResult run(Context context, Account account, String authority) throws Exception {
        ShadowContentResolver.Status request = ShadowContentResolver.getStatus(account, authority);
        Bundle extras = request != null && request.syncExtras != null ? request.syncExtras : new Bundle();
        Intent intent = new Intent("android.content.SyncAdapter").setPackage(context.getPackageName());
        ResolveInfo service = context.getPackageManager().queryIntentServices(intent, 0).get(0);
        @SuppressWarnings("unchecked")
        ServiceController<?> controller = Robolectric.buildService(
                (Class) Class.forName(service.serviceInfo.name), intent).create();
        IBinder binder = controller.get().onBind(intent);

        CountDownLatch finished = new CountDownLatch(1);
        SyncResult[] result = new SyncResult[1];
        // The adapter takes start requests from the system only.
        ShadowBinder.setCallingUid(Process.SYSTEM_UID);
        ISyncAdapter.Stub.asInterface(binder).startSync(new ISyncContext.Stub() {
            @Override
            public void sendHeartbeat() {
            }

            @Override
            public void onFinished(SyncResult syncResult) {
                result[0] = syncResult;
                finished.countDown();
            }
        }, authority, account, extras);
        ShadowBinder.reset();
        // The adapter's thread may need the main thread, as on a device: keep it running.
        for (int i = 0; !finished.await(50, TimeUnit.MILLISECONDS); i++) {
            if (i == 1200) {
                throw new IllegalStateException("Sync did not finish");
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
        controller.destroy();
        return result[0];
    }
}
