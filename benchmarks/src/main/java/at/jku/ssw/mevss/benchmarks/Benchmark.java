/*
 * A benchmark identified by suite and name that holds its configurations keyed by an integer id.
 * getConfiguration creates a configuration on the first request for an id and returns the same
 * object afterwards, so results added to it accumulate across calls.
 */
package at.jku.ssw.mevss.benchmarks;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class Benchmark implements Comparable<Benchmark> {

    private final String suite;

    private final String name;

    private final Map<Integer, BenchmarkConfiguration> configurations;

    public Benchmark(String suite, String name) {
        this.suite = suite;
        this.name = name;

        this.configurations = new HashMap<>();
    }

    public String getSuiteName() {
        return suite;
    }

    public String getName() {
        return name;
    }

    public Collection<BenchmarkConfiguration> getConfigurations() {
        // The view is read-only and backed by the map, so configurations created later still show
        // up in it.
        return Collections.unmodifiableMap(configurations).values();
    }

    public BenchmarkConfiguration getConfiguration(int id, String[] params, boolean reference) {
        BenchmarkConfiguration c = configurations.get(id);

        if (c == null) {
            c = new BenchmarkConfiguration(id, params, reference);
            configurations.put(id, c);
        } else {
            // With assertions enabled, a repeated id must come with the same params and reference
            // flag as the first request.
            assert (Arrays.equals(c.getParams(), params));
            assert (c.isReference() == reference);
        }

        return c;
    }

    @Override
    public int compareTo(Benchmark o) {
        int a = suite.compareTo(o.suite);
        if (a != 0) return a;

        return name.compareTo(o.name);
    }

    @Override
    public boolean equals(Object other) {
        // Equality follows compareTo, so only suite and name count and configurations are ignored;
        // an instance of a subclass is never equal.
        return other != null
                && Benchmark.class.equals(other.getClass())
                && compareTo((Benchmark) other) == 0;
    }

    @Override
    public int hashCode() {
        return suite.hashCode() ^ name.hashCode();
    }

}
