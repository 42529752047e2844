/* Stand-in for Firebase Performance's Trace: keeps its attributes and metrics and logs them on stop. */
package com.google.firebase.perf.metrics;

import android.os.SystemClock;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * Unlike Firebase, nothing is uploaded: stop only logs the name, elapsed milliseconds, attributes
 * and metrics.
 */
public class Trace {
    private final String name;
    private final Map<String, String> attributes = new HashMap<>();
    private final Map<String, Long> metrics = new HashMap<>();
    private long startedAt;

    public Trace(String name) {
        this.name = name;
    }

    public void start() {
        startedAt = SystemClock.elapsedRealtime();
    }

    public void putAttribute(String attribute, String value) {
        attributes.put(attribute, value);
    }

    public void putMetric(String metric, long value) {
        metrics.put(metric, value);
    }

    public void stop() {
        Log.d("Trace", name + " " + (SystemClock.elapsedRealtime() - startedAt) + " ms " + attributes + " " + metrics);
    }
}
