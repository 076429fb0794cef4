/*
 * Outcome of one benchmark run: a success flag fixed at construction and a mutable map from metric
 * name to number. The map is filled through setMetricValue, and a later value for the same name
 * replaces the earlier one.
 */
package at.jku.ssw.mevss.benchmarks;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class BenchmarkResult {

    private final boolean succeeded;

    private final Map<String, Number> metrics;

    public BenchmarkResult(boolean succeeded) {
        this.succeeded = succeeded;

        this.metrics = new HashMap<>();
    }

    public boolean succeeded() {
        return succeeded;
    }

    public Collection<String> getMetrics() {
        return Collections.unmodifiableSet(metrics.keySet());
    }

    public Number getMetricValue(String metricName) {
        return metrics.get(metricName);
    }

    public void setMetricValue(String metricName, Number value) {
        metrics.put(metricName, value);
    }

}
