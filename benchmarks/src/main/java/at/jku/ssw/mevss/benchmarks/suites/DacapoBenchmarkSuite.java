/*
 * Runs DaCapo benchmarks through the harness jar, each at the largest input size found to pass.
 * getBenchmarks asks the jar for its list. getParameters gets a size index from
 * getBenchmarkBiggestInput, which probes sizes by running the jar and caches the answer per
 * benchmark, and then scales the iteration count to that size. Prepare and cleanup run the same rm
 * command on the scratch directories. Subclasses change the jar and the scratch set through
 * getJarName and getScratchDirectories.
 */
package at.jku.ssw.mevss.benchmarks.suites;

import at.jku.ssw.mevss.benchmarks.AbstractBenchmarkSuite;
import at.jku.ssw.mevss.benchmarks.BenchmarkSuite;
import at.jku.ssw.mevss.benchmarks.FileUtil;
import at.jku.ssw.mevss.benchmarks.ProcessExecutor;
import at.jku.ssw.mevss.benchmarks.Settings;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class DacapoBenchmarkSuite extends AbstractBenchmarkSuite implements BenchmarkSuite {

    private static final String  JAR_NAME = "DaCapo" + File.separator + "dacapo-9.12-bach.jar";

    /**
     * Ordered from largest to smallest input, so a lower index means a bigger input; the index
     * constants below point into this array.
     */
    private static final String[] SIZES = { "gargantuan", "huge", "large", "default", "small", "tiny" };
    private static final int LARGE_SIZE_INDEX = 0,
                             DEFAULT_SIZE_INDEX = 2,
                             FAST_SIZE_INDEX = 4;

    private final Map<String, Integer> sizes = new HashMap<>();
    private final String executable;

    public DacapoBenchmarkSuite(String directory, String executable, boolean fast, Settings settings) {
        super(directory, fast, settings);
        this.executable = executable;
    }

    protected String getJarName() {
        return JAR_NAME;
    }

    private String getJarPath() {
        return getDirectory() + getJarName();
    }

    private int getBenchmarkBiggestInput(String benchmark) {
        return getBenchmarkBiggestInput(benchmark, 1);
    }

    /**
     * Tries sizes from gargantuan (or from small in fast mode) towards tiny, running the harness
     * for two iterations at each. The first size whose stderr contains PASSED, or whose run times
     * out, is cached and returned. FAILED waits five seconds and retries the same size while
     * attempts remain, and any other outcome or caught exception moves on to the next size. With
     * no size found, attempts is lowered, and reaching zero throws; with one attempt that happens
     * after the first full pass.
     */
    private synchronized int getBenchmarkBiggestInput(String benchmark, int attempts) {
        Integer ret = sizes.get(benchmark);
        if (ret == null) {
            for (int i = (isFast() ? FAST_SIZE_INDEX : LARGE_SIZE_INDEX); ret == null && i < SIZES.length; ++i) {
                try {
                    for (int j = 0; j < attempts; ++j) {
                        final ProcessExecutor.Result result = ProcessExecutor.execute(!getSettings().forceLoudProcesses, ".", 900000, null, null, executable, "-jar", getJarPath(), "--iterations", "2", "--size", SIZES[i], benchmark);
                        if (FileUtil.contains(new File[] { result.err }, "PASSED") || result.timeout) {
                            ret = i;
                            break;
                        }
                        if (FileUtil.contains(new File[] { result.err }, "FAILED")) {
                            Thread.sleep(5000);
                            continue;
                        }
                        break;
                    }
                } catch (InterruptedException | IOException e) {
                    e.printStackTrace(System.err);
                }
            }
            if (ret == null) {
                if (--attempts <= 0) {
                    throw new IllegalArgumentException("No valid size for benchmark '" + benchmark + "'!");
                }
                // wait a minute before probing all sizes again
                try {
                    Thread.sleep(60000);
                } catch (InterruptedException e) {
                }
                return getBenchmarkBiggestInput(benchmark, attempts);
            }
            sizes.put(benchmark, ret);
        }
        return ret;
    }

    @Override
    public String getName() {
        return "DaCapo";
    }

    @Override
    public String[] getExclusiveResources(String benchmark) {
        switch (benchmark) {
            case "tomcat":
            case "tradebeans":
            case "tradesoap":
                return new String[] { "networking" };
            default:
                return super.getExclusiveResources(benchmark);
        }
    }

    @Override
    public String[] getBenchmarks() {
        try {
            // The -l output holds space-separated names, and trim removes the trailing newline
            // from the last one. A failed run is printed and yields no benchmarks instead of
            // throwing.
            String[] ret = FileUtil.readAll(ProcessExecutor.execute(!getSettings().forceLoudProcesses, ".", 10000, null, null, executable, "-jar", getJarPath(), "-l").out).split(" ");
            for (int i = 0; i < ret.length; ++i) {
                ret[i] = ret[i].trim();
            }
            Arrays.sort(ret);
            return ret;
        } catch (InterruptedException | IOException e) {
            e.printStackTrace(System.err);
            return new String[0];
        }
    }

    @Override
    public String[] getSystemProperties(String benchmark) {
        // lusearch sets the agent's invalidate_on property to Lucene's AlreadyClosedException.
        // batik gets DaCapoPatches/batik appended to the boot class path.
        if (benchmark.equals("lusearch")) {
            return new String[] { "-Dbenchmarkexecutor.agent.invalidate_on=org.apache.lucene.store.AlreadyClosedException" };
        }
        if (benchmark.equals("batik")) {
            return new String[] { "-Xbootclasspath/a:" + getDirectory() + File.separator + "DaCapoPatches" + File.separator + "batik" };
        }
        return new String[0];
    }

    @Override
    public String[] getClassPath() {
        return new String[] { getJarPath() };
    }

    @Override
    public String getMainClass() {
        return "Harness";
    }

    @Override
    public String[] getParameters(String benchmark, int iterationCount) {
        int benchmarkBiggestInput;
        try {
            // When no size passes, the index becomes -1, which selects the "default" size and
            // skips the scaling below.
            benchmarkBiggestInput = getBenchmarkBiggestInput(benchmark);
        } catch (IllegalArgumentException ex) {
            benchmarkBiggestInput = -1;
        }

        if (benchmarkBiggestInput >= 0 && !isFast()) {
            // Outside fast mode the count doubles once per step below "default" and halves once
            // per step above it, never going under 1. For example, 10 becomes 40 for small (index
            // 4) and 10/2/2 = 2 for gargantuan (index 0). The harness then gets one more iteration
            // than that count.
            for (int i = benchmarkBiggestInput; i > DEFAULT_SIZE_INDEX; --i) {
                iterationCount *= 2;
            }
            for (int i = benchmarkBiggestInput; i < DEFAULT_SIZE_INDEX && iterationCount > 1; ++i) {
                iterationCount /= 2;
            }
        }
        return new String[] { "--callback", "at.jku.ssw.mevss.benchmarks.agent.suites.DacapoManagedAgent", "--iterations", String.valueOf(iterationCount + 1), "--size", benchmarkBiggestInput >= 0 ? SIZES[benchmarkBiggestInput] : "default", benchmark };
    }

    @Override
    public String[] getPrepareCommand(String benchmark, int iterationCount) {
        return getCleanupCommand(benchmark);
    }

    @Override
    public long getWaitTime(String benchmark) {
        // Benchmarks whose names start with "trade" wait 15 * 60 = 900 outside fast mode; all
        // others use the inherited value.
        if (benchmark.startsWith("trade") && !isFast()) {
            return 15 * 60;
        }
        return super.getWaitTime(benchmark);
    }

    @Override
    public String[] getCleanupCommand(String benchmark) {
        // Joins the scratch names with spaces, giving "rm -r scratch" here. getPrepareCommand
        // returns this same command, so a run starts with earlier leftovers removed.
        return new String[] { "bash", "-c", "rm -r " + Arrays.stream(getScratchDirectories()).reduce((first, second) -> first + " " + second).orElse("") };
    }

    protected String[] getScratchDirectories() {
        return new String[] { "scratch" };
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
    public boolean isAvailable() {
        return new File(getJarPath()).exists();
    }

}
