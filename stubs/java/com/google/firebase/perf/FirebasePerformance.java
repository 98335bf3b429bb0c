// Stand-in for Firebase Performance Monitoring (not served by the registry).
package com.google.firebase.perf;

/**
 * Keeps whether performance data may be collected; nothing is collected here.
 */
public final class FirebasePerformance {
    private static FirebasePerformance instance;

    private boolean performanceCollectionEnabled = true;

    private FirebasePerformance() {
    }

    public static synchronized FirebasePerformance getInstance() {
        if (instance == null) {
            instance = new FirebasePerformance();
        }
        return instance;
    }

    public void setPerformanceCollectionEnabled(boolean enabled) {
        performanceCollectionEnabled = enabled;
    }
}
