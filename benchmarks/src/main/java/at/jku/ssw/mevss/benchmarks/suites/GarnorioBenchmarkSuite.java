/*
 * Describes a suite that runs one jar once per instance file. The benchmarks are the file names
 * found in the instances directory, sorted, and each benchmark passes its full path as the only
 * program argument. There is no prepare or cleanup command.
 */
package at.jku.ssw.mevss.benchmarks.suites;

import at.jku.ssw.mevss.benchmarks.AbstractBenchmarkSuite;
import at.jku.ssw.mevss.benchmarks.BenchmarkSuite;
import at.jku.ssw.mevss.benchmarks.Settings;

import java.io.File;
import java.util.Arrays;

public class GarnorioBenchmarkSuite extends AbstractBenchmarkSuite implements BenchmarkSuite {

    /**
     * getDirectory() is concatenated directly in front of these paths, and no separator is added
     * here.
     */
    private static final String SUB_DIR = "Garnorio",
                                INSTANCES_SUB_DIR = SUB_DIR + File.separator + "instances";

    public GarnorioBenchmarkSuite(String directory, boolean fast, Settings settings) {
        super(directory, fast, settings);
    }

    private String getJarPath() {
        return getDirectory() + SUB_DIR + File.separator + "garnorio.jar";
    }

    @Override
    public String getName() {
        return "Garnorio";
    }

    @Override
    public String[] getBenchmarks() {
        // Each benchmark is a DIMACS instance file; the names are sorted for a stable order.
        String[] ret = new File(getDirectory() + INSTANCES_SUB_DIR).list();
        // File.list returns null when the directory is missing or unreadable, so the suite then
        // has no benchmarks instead of failing.
        if (ret == null) {
            ret = new String[0];
        }
        Arrays.sort(ret);
        return ret;
    }

    @Override
    public boolean isAvailable() {
        // Only the jar decides availability, so a jar with no instances gives an available suite
        // with an empty benchmark list.
        return new File(getJarPath()).exists();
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
        // The solver has no callback, so the whole run is measured.
        return false;
    }

    @Override
    public String[] getClassPath() {
        return new String[] { getJarPath() };
    }

    @Override
    public String getMainClass() {
        return "at.garnorio.Main";
    }

    @Override
    public String[] getParameters(String benchmark, int iterationCount) {
        // The iteration count is ignored: sat-chain.cnf becomes the directory followed by
        // Garnorio/instances/sat-chain.cnf.
        return new String[] { getDirectory() + INSTANCES_SUB_DIR + File.separator + benchmark };
    }

}
