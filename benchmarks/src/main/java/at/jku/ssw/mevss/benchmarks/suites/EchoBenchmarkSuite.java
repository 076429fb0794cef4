/*
 * Runs the Echo class with its single benchmark name, Hello_world, as the argument, and judges a
 * run by whether that name appears in its output. Fast mode is always off, and there is no prepare
 * or cleanup command.
 */
package at.jku.ssw.mevss.benchmarks.suites;

import at.jku.ssw.mevss.benchmarks.AbstractBenchmarkSuite;
import at.jku.ssw.mevss.benchmarks.BenchmarkResult;
import at.jku.ssw.mevss.benchmarks.BenchmarkSuite;
import at.jku.ssw.mevss.benchmarks.FileUtil;
import at.jku.ssw.mevss.benchmarks.Settings;

import java.io.File;
import java.io.IOException;

public class EchoBenchmarkSuite extends AbstractBenchmarkSuite implements BenchmarkSuite {

    public EchoBenchmarkSuite(String directory, Settings settings) {
        super(directory, false, settings);
    }

    @Override
    public String getName() {
        return "Echo";
    }

    @Override
    public String[] getBenchmarks() {
        return new String[] { "Hello_world" };
    }

    @Override
    public boolean isAvailable() {
        return true;
    }

    @Override
    public String[] getPrepareCommand(String benchmark, int iterationCount) {
        return getCleanupCommand(benchmark);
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
        return false;
    }

    @Override
    public String[] getClassPath() {
        return new String[] { getDirectory() + File.separator + "Echo" + File.separator };
    }

    @Override
    public String getMainClass() {
        return "Echo";
    }

    @Override
    public String[] getParameters(String benchmark, int iterationCount) {
        return new String[] { benchmark };
    }

    public BenchmarkResult parseResult(File out, File err) throws IOException {
        // Passes both output files and the whole benchmark name list to FileUtil.contains and
        // wraps its answer. The result therefore depends only on the text found in the files.
        return new BenchmarkResult(FileUtil.contains(new File[] { out, err }, getBenchmarks()));
    }

}
