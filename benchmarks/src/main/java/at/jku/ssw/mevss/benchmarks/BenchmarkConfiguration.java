/*
 * One parameter set of a benchmark, identified by id and flagged as reference or not. It collects
 * the results of its runs and averages a named metric over them.
 */
package at.jku.ssw.mevss.benchmarks;

import java.util.ArrayList;
import java.util.List;

public class BenchmarkConfiguration {

    private final int id;

    private final String[] params;

    private final boolean isReference;

    private final List<BenchmarkResult> results;

    public BenchmarkConfiguration(int id, String[] params, boolean isReference) {
        this.id = id;
        this.params = params;
        this.isReference = isReference;

        this.results = new ArrayList<>();
    }

    public int getId() {
        return id;
    }

    public String[] getParams() {
        // Returns a copy so that callers cannot change the stored array through it.
        return params.clone();
    }

    public String getParamsString() {
        StringBuilder sb = new StringBuilder();
        for (String s : params) {
            sb.append(s).append(' ');
        }

        return sb.toString().trim();
    }

    public boolean isReference() {
        return isReference;
    }

    public void addExecution(BenchmarkResult execution) {
        this.results.add(execution);
    }

    public int getRunCount() {
        return results.size();
    }

    /**
     * Averages only the runs that report the metric, whether or not they succeeded. Values 2 and
     * 4, with one run lacking the metric, give 3.0; the result is null when no run has it.
     */
    public Double getMetricAverage(String metricName) {
        double sum = 0.0;
        int count = 0;
        for (BenchmarkResult e : this.results) {
            Number measurement = e.getMetricValue(metricName);
            if (measurement != null) {
                sum += measurement.doubleValue();
                count += 1;
            }
        }

        return count > 0 ? sum / count : null;
    }

}
