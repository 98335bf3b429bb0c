// Stand-in for Firebase Performance Monitoring (not served by the registry).
package com.google.firebase.perf;

/**
 * Nothing is collected here, so the collection setting changes nothing.
 */
public final class FirebasePerformance {
    private static FirebasePerformance instance;

    private FirebasePerformance() {
    }

    public static synchronized FirebasePerformance getInstance() {
        if (instance == null) {
            instance = new FirebasePerformance();
        }
        return instance;
    }

    /**
     * Does nothing; the real one switches collection.
     */
    public void setPerformanceCollectionEnabled(boolean enabled) {
    }
}
