/*
 * Contract a benchmark suite fulfils: its name, settings, benchmark list and availability, plus
 * per-benchmark commands, properties, class path and parameters for launching.
 * AbstractBenchmarkSuite supplies defaults for several of these.
 */
package at.jku.ssw.mevss.benchmarks;

public interface BenchmarkSuite {

    Settings getSettings();

    String getName();

    String[] getBenchmarks();

    boolean isAvailable();

    String[] getPrepareCommand(String benchmark, int iteration);

    long getWaitTime(String benchmark);

    String[] getCleanupCommand(String benchmark);

    String[] getExclusiveResources(String benchmark);

    boolean isLauncher();

    boolean deploysCallback();

    String[] getSystemProperties(String benchmark);

    String[] getClassPath();

    String getMainClass();

    String[] getParameters(String benchmark, int iteration);

}
