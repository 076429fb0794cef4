/*
 * Describes the SPECjvm2008 suite: a fixed list of benchmark names, all run through the harness
 * Launch class from one jar. The iteration count and the agent's analyzer class are passed as
 * harness arguments.
 */
package at.jku.ssw.mevss.benchmarks.suites;

import at.jku.ssw.mevss.benchmarks.AbstractBenchmarkSuite;
import at.jku.ssw.mevss.benchmarks.BenchmarkSuite;
import at.jku.ssw.mevss.benchmarks.Settings;

import java.io.File;

public class SPECjvmBenchmarkSuite extends AbstractBenchmarkSuite implements BenchmarkSuite {

    /**
     * getDirectory() is concatenated directly in front of this path, and no separator is added
     * here.
     */
    private static final String JAR_NAME = "SPECjvm2008" + File.separator + "SPECjvm2008.jar";

    /**
     * Availability is checked only for the jar, never for single benchmarks.
     */
    private static final String[] BENCHMARKS = {
            "compiler.compiler", "compiler.sunflow", "compress", "crypto.aes", "crypto.rsa", "crypto.signverify", "derby",
            "mpegaudio", "scimark.fft.large", "scimark.fft.small", "scimark.lu.large", "scimark.lu.small", "scimark.monte_carlo",
            "scimark.sor.large", "scimark.sor.small", "scimark.sparse.large", "scimark.sparse.small", "serial", "sunflow",
            "xml.transform", "xml.validation"
    };

    public SPECjvmBenchmarkSuite(String directory, boolean fast, Settings settings) {
        super(directory, fast, settings);
    }

    private String getJarPath() {
        return getDirectory() + JAR_NAME;
    }

    @Override
    public String getName() {
        return "SPECjvm";
    }

    @Override
    public String[] getBenchmarks() {
        // A copy, so callers cannot change the shared array.
        return BENCHMARKS.clone();
    }

    @Override
    public boolean isAvailable() {
        return new File(getJarPath()).exists();
    }

    @Override
    public String[] getPrepareCommand(String benchmark, int iterationCount) {
        // No prepare command for any benchmark; the iteration count is not used here.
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
    public String[] getClassPath() {
        return new String[] { getJarPath() };
    }

    @Override
    public String getMainClass() {
        return "spec.harness.Launch";
    }

    @Override
    public String[] getParameters(String benchmark, int iterationCount) {
        // The analyzer is loaded from the spec.harness.analyzer package, where the agent is
        // re-exposed under its full name. One extra iteration is requested on top of the count.
        String iterations = String.valueOf(iterationCount + 1);
        // For an iterationCount of 3, both -mi and -ma get 4, and the benchmark name comes last,
        // after the options.
        return new String[] { "-ikv", "-ict", "-mi", iterations, "-ma", iterations, "-a", "at.jku.ssw.mevss.benchmarks.agent.suites.SPECjvmManagedAgent", benchmark };
    }

}
