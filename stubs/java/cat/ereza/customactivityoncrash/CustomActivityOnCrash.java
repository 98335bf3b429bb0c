// Stand-in for the crash-screen library's CustomActivityOnCrash, written from the app's calls.
package cat.ereza.customactivityoncrash;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import java.io.PrintWriter;
import java.io.Serializable;
import java.io.StringWriter;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import cat.ereza.customactivityoncrash.config.CaocConfig;

/**
 * On an uncaught exception, shows the configured error activity instead of the system's crash
 * dialog, and lets it restart or close the app.
 */
public final class CustomActivityOnCrash {
    private static final String TAG = "CustomActivityOnCrash";
    private static final String EXTRA_CONFIG = "cat.ereza.customactivityoncrash.EXTRA_CONFIG";
    private static final String EXTRA_STACK_TRACE = "cat.ereza.customactivityoncrash.EXTRA_STACK_TRACE";
    private static final String EXTRA_CRASH_DATE = "cat.ereza.customactivityoncrash.EXTRA_CRASH_DATE";

    private static WeakReference<Activity> lastActivity = new WeakReference<>(null);

    private CustomActivityOnCrash() {
    }

    /**
     * Told when the error activity is shown and when the user leaves it. It travels inside the
     * config, so it must be serializable.
     */
    public interface EventListener extends Serializable {
        void onLaunchErrorActivity();

        void onRestartAppFromErrorActivity();

        void onCloseAppFromErrorActivity();
    }

    /**
     * Called by {@link CaocConfig.Builder#apply()}: sets the restart activity to the launcher
     * activity when none was given, keeps track of the current activity and installs the default
     * uncaught-exception handler. A crash in the error activity itself goes to the previous handler.
     */
    public static void install(CaocConfig config) {
        Application application = currentApplication();
        if (application == null) {
            Log.e(TAG, "No application yet, the crash handler is not installed");
            return;
        }
        if (config.getRestartActivityClass() == null) {
            config.setRestartActivityClass(getLauncherActivity(application));
        }
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                lastActivity = new WeakReference<>(activity);
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
                lastActivity = new WeakReference<>(activity);
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                if (lastActivity.get() == activity) {
                    lastActivity = new WeakReference<>(null);
                }
            }
        });

        final Thread.UncaughtExceptionHandler previousHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> {
            Activity crashedActivity = lastActivity.get();
            Class<? extends Activity> errorActivityClass = config.getErrorActivityClass();
            // The library also hands a crash to the previous handler when the app crashed again
            // within its configured minimum time between crashes; this stub has no such check.
            if (errorActivityClass == null || errorActivityClass.isInstance(crashedActivity)) {
                if (previousHandler != null) {
                    previousHandler.uncaughtException(thread, throwable);
                }
                return;
            }
            Log.e(TAG, "The app has crashed, starting the error activity", throwable);
            StringWriter stackTrace = new StringWriter();
            throwable.printStackTrace(new PrintWriter(stackTrace));

            Intent intent = new Intent(application, errorActivityClass);
            intent.putExtra(EXTRA_CONFIG, config);
            // The library cuts a stack trace longer than about 128 KB before putting it in the
            // intent; this stub puts it in whole.
            intent.putExtra(EXTRA_STACK_TRACE, stackTrace.toString());
            intent.putExtra(EXTRA_CRASH_DATE, System.currentTimeMillis());
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            if (config.getEventListener() != null) {
                config.getEventListener().onLaunchErrorActivity();
            }
            // After starting the error activity, the library also kills the current process; this
            // stub leaves the process running.
            application.startActivity(intent);
            if (crashedActivity != null) {
                crashedActivity.finish();
            }
        });
    }

    public static CaocConfig getConfigFromIntent(Intent intent) {
        return (CaocConfig) intent.getSerializableExtra(EXTRA_CONFIG);
    }

    /**
     * The app version, the date of the crash, the device and the stack trace, as plain text.
     */
    public static String getAllErrorDetailsFromIntent(Context context, Intent intent) {
        String versionName = "Unknown";
        try {
            versionName = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        String crashDate = dateFormat.format(new Date(
                intent.getLongExtra(EXTRA_CRASH_DATE, System.currentTimeMillis())));
        String stackTrace = intent.getStringExtra(EXTRA_STACK_TRACE);

        return "Build version: " + versionName + " \n"
                + "Crash date: " + crashDate + " \n"
                + "Device: " + Build.MANUFACTURER + " " + Build.MODEL + " \n"
                + "OS version: Android " + Build.VERSION.RELEASE + " (SDK " + Build.VERSION.SDK_INT + ") \n"
                + " \n"
                + "Stack trace:  \n"
                + (stackTrace != null ? stackTrace : "");
    }

    /**
     * Starts the restart activity in a new task and finishes the error activity.
     */
    public static void restartApplication(Activity activity, CaocConfig config) {
        Intent intent = new Intent(activity, config.getRestartActivityClass());
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        if (config.getEventListener() != null) {
            config.getEventListener().onRestartAppFromErrorActivity();
        }
        activity.finish();
        // The library kills the current process after starting the restart activity; here the
        // process stays alive.
        activity.startActivity(intent);
    }

    /**
     * Finishes the error activity.
     */
    public static void closeApplication(Activity activity, CaocConfig config) {
        if (config.getEventListener() != null) {
            config.getEventListener().onCloseAppFromErrorActivity();
        }
        // The library's closeApplication also kills the current process after finishing the
        // activity; this stub only finishes the activity.
        activity.finish();
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> getLauncherActivity(Context context) {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (intent != null && intent.getComponent() != null) {
            try {
                return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            } catch (ClassNotFoundException e) {
                Log.e(TAG, "The launcher activity class was not found", e);
            }
        }
        return null;
    }

    /**
     * The running application; the config's apply() gets no context.
     */
    @SuppressLint("PrivateApi")
    private static Application currentApplication() {
        try {
            return (Application) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
        } catch (ReflectiveOperationException e) {
            return null;
        }
    }
}
