/*
 * Measures time elapsed since construction and logs it in seconds, at debug level, under the
 * "Chrono" tag.
 */
package cat.ereza.properbusbcn.utils;

import android.util.Log;

import java.util.Formatter;

public class Chrono {

    private Long startTime;

    public Chrono() {
        startTime = System.nanoTime();
    }

    public void print (String message) {
        final long endTime = System.nanoTime();
        final Formatter formatter = new Formatter();
        Log.d("Chrono", message + ": "
                + formatter.format("%.4f", ((double) (endTime - startTime)) / 1000000000).toString());
        formatter.close();
    }
}
