/*
 * Runs a single DuckTracks benchmark, testRuntime, from classes in the Ducktracks directory. A
 * system property tells the deployed agent which method to run as one iteration, and the program
 * gets only the iteration count. Availability is always reported, and there is no prepare or
 * cleanup command.
 */
package at.jku.ssw.mevss.benchmarks.suites;

import at.jku.ssw.mevss.benchmarks.AbstractBenchmarkSuite;
import at.jku.ssw.mevss.benchmarks.BenchmarkSuite;
import at.jku.ssw.mevss.benchmarks.Settings;

import java.io.File;

public class DuckTracksSuite extends AbstractBenchmarkSuite implements BenchmarkSuite {

    public DuckTracksSuite(String directory, boolean fast, Settings settings) {
        super(directory, fast, settings);
    }

    @Override
    public String getName() {
        return "DuckTracks";
    }

    @Override
    public String[] getBenchmarks() {
        // The one name here matches the method named in the system property. getParameters does
        // not pass it on.
        return new String[] { "testRuntime" };
    }

    @Override
    public boolean isAvailable() {
        return true; //TODO: Check if all libraries are available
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
        // Since deploysCallback is true, the agent reads this property to find the iteration
        // method. The value is the same whatever benchmark name is given.
        return new String[] { "-Dbenchmarkexecutor.agent.iterationimplementation=benchmark.DucktracksBenchmark.testRuntime" };
    }

    @Override
    public String[] getClassPath() {
        return new String[] { getDirectory() + File.separator + "Ducktracks" + File.separator };
    }

    @Override
    public String getMainClass() {
        return "benchmark.DucktracksBenchmark";
    }

    @Override
    public String[] getParameters(String benchmark, int iterationCount) {
        // The iteration count plus one (the measured iteration) is passed as the single argument;
        // the benchmark name is not, since there is only one.
        return new String[] { "" + (iterationCount + 1) };
    }

}
