// Stand-in for the app maker's log reporter library, written from the app's call.
package cat.ereza.logcatreporter;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * Sends the app's recent log along with the crash report.
 */
public final class LogcatReporter {
    private LogcatReporter() {
    }

    /**
     * Wraps the default uncaught-exception handler: on a crash, each line of the app's last 500
     * log lines goes to the crash report's log, the crash is reported, then the previous handler
     * runs.
     */
    public static void install() {
        final Thread.UncaughtExceptionHandler previousHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> {
            try {
                FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
                for (String line : readLog()) {
                    crashlytics.log(line);
                }
                // The crash screen takes the crash over from here, so its report is made now
                crashlytics.recordException(throwable);
            } finally {
                if (previousHandler != null) {
                    previousHandler.uncaughtException(thread, throwable);
                }
            }
        });
    }

    /**
     * This process's last 500 log lines; none when logcat cannot be run.
     */
    private static List<String> readLog() {
        List<String> lines = new ArrayList<>();
        try {
            Process process = Runtime.getRuntime().exec(new String[]{"logcat", "-d", "-t", "500",
                    "--pid=" + android.os.Process.myPid()});
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(process.getInputStream()))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    lines.add(line);
                }
            }
        } catch (IOException e) {
            lines.clear();
        }
        return lines;
    }
}
