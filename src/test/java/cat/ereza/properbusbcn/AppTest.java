package cat.ereza.properbusbcn;

import android.os.AsyncTask;
import android.os.Looper;

import cat.ereza.properbusbcn.database.DatabaseHelper;
import cat.ereza.properbusbcn.database.LocalDatabaseHelper;
import cat.ereza.properbusbcn.utils.SharedPreferencesUtils;

import com.google.firebase.FirebaseApp;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import host.ServerStandIn;
import host.SystemStart;

import static org.robolectric.Shadows.shadowOf;

/**
 * Robolectric has started NextBusApplication from the manifest before each test, and the
 * manifest's content providers are then created as the system would. What the app
 * keeps for the life of its process is cleared after each one, as a new process would have it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    private ServerStandIn server;
    private final List<Runnable> heldTasks = new ArrayList<>();

    @Before
    public void startProcess() throws Exception {
        SystemStart.installProviders(RuntimeEnvironment.getApplication());
    }

    /**
     * Starts the server stand-in and points the app's server setting at it.
     */
    protected void startServer() throws Exception {
        startServer("stubs/server/data.json");
    }

    protected void startServer(String dataFile) throws Exception {
        server = new ServerStandIn(dataFile);
        SharedPreferencesUtils.setString("server_url", server.getUrl());
    }

    protected void stopServer() throws Exception {
        server.stop();
        server = null;
    }

    /**
     * Runs the main thread until the condition holds, as background tasks post their results.
     */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // At most 400 rounds of 25 ms, about 10 s. On timeout it returns without failing, and the
        // test's own assertion then reports it.
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        // One last idle so results posted as the condition turned true are run too.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Holds back the background tasks started from now on, as a busy device would, until
     * runHeldTasks hands them on.
     */
    protected void holdTasks() {
        // Tasks are only collected here, in the order they were started.
        ShadowPausedAsyncTask.overrideExecutor(heldTasks::add);
    }

    protected void runHeldTasks() {
        // Restored first, so tasks started by the held ones run without being held.
        ShadowPausedAsyncTask.overrideExecutor(null);
        // They run on the real pool, so their results still need waitFor.
        heldTasks.forEach(AsyncTask.THREAD_POOL_EXECUTOR::execute);
        heldTasks.clear();
    }

    @After
    public void endProcess() throws Exception {
        // A test may have stopped the server itself; stopServer leaves it null.
        if (server != null) {
            stopServer();
        }
        // Closed so the next test opens its databases afresh.
        DatabaseHelper.getHelper().close();
        LocalDatabaseHelper.getHelper().close();
        // EventBus.getDefault keeps its instance in this static field; clearing it drops this
        // test's sticky events and subscribers.
        Field defaultBus = EventBus.class.getDeclaredField("defaultInstance");
        defaultBus.setAccessible(true);
        defaultBus.set(null, null);
        // Lets the next test's application start initialise Firebase again.
        FirebaseApp.clearInstancesForTest();
    }
}
