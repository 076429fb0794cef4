/*
 * Runs IdentityHashCodeBenchmark from the IdentityHashCode class directory in two variants,
 * generate and map. A property tells the deployed agent to use run_ plus the benchmark name as one
 * iteration. The program gets the iteration count, an input size and the benchmark name.
 */
package at.jku.ssw.mevss.benchmarks.suites;

import at.jku.ssw.mevss.benchmarks.AbstractBenchmarkSuite;
import at.jku.ssw.mevss.benchmarks.BenchmarkSuite;
import at.jku.ssw.mevss.benchmarks.Settings;

import java.io.File;

public class IdentityHashCodeBenchmarkSuite extends AbstractBenchmarkSuite implements BenchmarkSuite {

    private static final int SIZE = 10000000,
                             SIZE_FAST = 10000;

    public IdentityHashCodeBenchmarkSuite(String directory, boolean fast, Settings settings) {
        super(directory, fast, settings);
    }

    @Override
    public String getName() {
        return "IdentityHashCode";
    }

    @Override
    public String[] getBenchmarks() {
        return new String[] { "generate", "map" };
    }

    @Override
    public boolean isAvailable() {
        return true;
    }

    @Override
    public String[] getPrepareCommand(String benchmark, int iterationCount) {
        return null;
    }

    @Override
    public String[] getCleanupCommand(String benchmark) {
        return null;
    }

    @Override
    public boolean isLauncher() {
        return false;
    }

    @Override
    public boolean deploysCallback() {
        return true;
    }

    @Override
    public String[] getSystemProperties(String benchmark) {
        // The method name is built from the benchmark name, so "map" selects
        // IdentityHashCodeBenchmark.run_map.
        return new String[] { "-Dbenchmarkexecutor.agent.iterationimplementation=IdentityHashCodeBenchmark.run_" + benchmark };
    }

    @Override
    public String[] getClassPath() {
        return new String[] { getDirectory() + File.separator + "IdentityHashCode" + File.separator };
    }

    @Override
    public String getMainClass() {
        return "IdentityHashCodeBenchmark";
    }

    @Override
    public String[] getParameters(String benchmark, int iterationCount) {
        // Arguments are the requested count plus one, then 10,000 in fast mode or 10,000,000
        // otherwise, then the name. For example, 5 iterations of map outside fast mode give "6",
        // "10000000", "map".
        return new String[] { String.valueOf(iterationCount + 1), String.valueOf(isFast() ? SIZE_FAST : SIZE), benchmark };
    }

}
