package at.jku.ssw.mevss.benchmarks;

import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Everything measured in one execution: the benchmarks by suite and name, and the names of all
 * metrics seen, both sorted by name.
 */
public class Results {

    public final Map<String, Map<String, Benchmark>> benchmarks = new TreeMap<>();

    public final Set<String> metrics = new TreeSet<>();

}
