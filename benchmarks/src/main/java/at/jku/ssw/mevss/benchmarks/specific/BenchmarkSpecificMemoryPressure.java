/*
 * Finds a heap limit for each benchmark by running it in child JVMs, and returns it as JVM
 * arguments scaled by a factor. On the first request for a benchmark, get samples the live heap
 * through an agent-driven searcher. It then checks that sample with runs at a slightly reduced
 * size and at the full size. If sampling yields nothing or the check fails, it falls back to a
 * bisection search over heap sizes. Results, including 0 for failure, are cached per suite and
 * benchmark, so each benchmark is calibrated once. get is synchronized, so calibrations and cache
 * access happen one at a time.
 */
package at.jku.ssw.mevss.benchmarks.specific;

import at.jku.ssw.mevss.benchmarks.ArraysUtil;
import at.jku.ssw.mevss.benchmarks.BenchmarkAgent;
import at.jku.ssw.mevss.benchmarks.BenchmarkSpecificParameters;
import at.jku.ssw.mevss.benchmarks.BenchmarkSuite;
import at.jku.ssw.mevss.benchmarks.FileUtil;
import at.jku.ssw.mevss.benchmarks.ProcessExecutor;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class BenchmarkSpecificMemoryPressure implements BenchmarkSpecificParameters {

    private static final boolean SAMPLING = true;

    /**
     * Binary units: K is 1024 bytes, M is 1024 K and G is 1024 M, so DEFAULT_MAX_SIZE is 64 GiB.
     */
    private static final long FACTOR = 1024L;
    private static final long B = 1;
    private static final long K = FACTOR * B;
    private static final long M = FACTOR * K;
    private static final long G = FACTOR * M;

    private static final long DEFAULT_MIN_SIZE = 0 * K;
    private static final long DEFAULT_MAX_SIZE = 64 * G;
    private static final long DEFAULT_START_SIZE = 2 * G;

    /**
     * The search stops once the range is at most 8 MiB wide or at most 1% of its upper bound.
     */
    private static final long PRECISION_ABSOLUTE = 8 * M;
    private static final double PRECISION_RELATIVE = 0.01;

    /**
     * Number of child runs per sampling or per heap-size trial.
     */
    private static final int TRIES = 3;

    /**
     * Substrings searched for in a child's stdout and stderr; any match marks the run as a memory
     * failure.
     */
    private static final String[] ERROR_INDICATORS = {
        "java.lang.OutOfMemoryError:",
        "Error occurred during initialization of VM"
    };

    /**
     * HotSpot runs this command on an OutOfMemoryError, with %p replaced by the child's pid, so a
     * failing child is killed at once.
     */
    private static final String FIXED_PARAMETER = "-XX:OnOutOfMemoryError=kill -9 %p";
    private static final Logger LOGGER = Logger.getLogger(BenchmarkSpecificMemoryPressure.class.getName());

    /**
     * Multiplier applied to the calibrated size in getParameters; 0 disables calibration entirely.
     */
    private final double factor;
    private final File output;
    /**
     * Suite to benchmark to calibrated size in bytes; a stored 0 means calibration failed.
     */
    private final Map<BenchmarkSuite, Map<String, Long>> sizes;

    public BenchmarkSpecificMemoryPressure() {
        // Scales the size by 1 and writes no calibration file.
        this(1, null);
    }

    public BenchmarkSpecificMemoryPressure(double factor, File output) {
        this.factor = factor;
        this.output = output;
        this.sizes = new HashMap<>();
    }

    @Override
    public synchronized String[] get(String javaCommand, BenchmarkSuite suite, String benchmarkName, String[] jvmArguments, long timeout, boolean forceLoudProcesses) throws InterruptedException, IOException {
        // With factor 0, no child runs happen and only the OOM kill option is returned.
        if (factor != 0) {
            Long liveSize = getLiveSize(suite, benchmarkName);
            if (liveSize == null) {
                LOGGER.log(Level.INFO, "calibrating memory pressure for " + suite.getName() + "." + benchmarkName);
                liveSize = SAMPLING ? sampleLiveSize(javaCommand, suite, benchmarkName, jvmArguments, timeout, forceLoudProcesses) : 0;
                if (liveSize == 0) {
                    liveSize = searchLiveSize(javaCommand, suite, benchmarkName, jvmArguments, timeout, 0L, forceLoudProcesses);
                } else {
                    LOGGER.log(Level.FINE, "verifying sampling result");
                    // Example: a sampled 100 MiB gives 1% ≈ 1 MiB, so the 8 MiB floor wins and the
                    // reduced trial uses 92 MiB. A sampled 2 GiB gives about 20.5 MiB.
                    long margin = Math.max((long) (liveSize * PRECISION_RELATIVE), PRECISION_ABSOLUTE);
                    long reducedSize = Math.max(liveSize - margin, 1);
                    // If even the reduced size succeeds, the sample overestimates the need, so the
                    // search runs below reducedSize, starting halfway.
                    if (tryExecuteWithHeapSize(javaCommand, suite, benchmarkName, jvmArguments, timeout, reducedSize, forceLoudProcesses) > 0) {
                        LOGGER.log(Level.FINE, "sampling failed because error is too big, falling back to searching");
                        liveSize = searchLiveSize(javaCommand, suite, benchmarkName, jvmArguments, timeout, reducedSize / 2L, 0, reducedSize, forceLoudProcesses);
                    } else if (tryExecuteWithHeapSize(javaCommand, suite, benchmarkName, jvmArguments, timeout, liveSize, forceLoudProcesses) == 0) {
                        LOGGER.log(Level.FINE, "sampling failed because size is too small, falling back to searching");
                        liveSize = searchLiveSize(javaCommand, suite, benchmarkName, jvmArguments, timeout, liveSize * 3L / 2L, liveSize, DEFAULT_MAX_SIZE, forceLoudProcesses);
                    }
                }
                if (liveSize != 0) {
                    LOGGER.log(Level.INFO, "calibration of memory pressure for " + suite.getName() + "." + benchmarkName + " (" + liveSize + "b)");
                } else {
                    LOGGER.log(Level.WARNING, "could not determine memory pressure for " + suite.getName() + "." + benchmarkName);
                }
                // The inner map exists because getLiveSize created it. A 0 is cached too, so a
                // failed calibration is not retried.
                sizes.get(suite).put(benchmarkName, liveSize);
                // Dumped once, when calibrated, so each benchmark adds one line.
                if (output != null) {
                    dump(suite, benchmarkName, liveSize);
                }
            }
            assert liveSize != null;
            return getParameters(liveSize);
        } else {
            return getParameters(0);
        }
    }

    /**
     * Creates the suite's inner map on first use and returns null while the benchmark is
     * uncalibrated.
     */
    private Long getLiveSize(BenchmarkSuite suite, String benchmarkName) {
        Map<String, Long> sizesOfSuite = sizes.get(suite);
        if (sizesOfSuite == null) {
            sizesOfSuite = new HashMap<>();
            sizes.put(suite, sizesOfSuite);
        }
        return sizesOfSuite.get(benchmarkName);
    }

    /**
     * Runs the benchmark TRIES times with LiveMemorySearcher as main class; the suite's main class
     * and arguments follow it. Each run writes one live-size sample per line. Returns the largest
     * sample over all tries, or 0 if no try produced one.
     */
    private long sampleLiveSize(String javaCommand, BenchmarkSuite suite, String benchmarkName, String[] jvmArguments, long timeout, boolean forceLoudProcesses) throws InterruptedException, IOException {
        LOGGER.log(Level.FINE, "sampling live size");
        final File resultFile = File.createTempFile(getClass().getName(), ".result");
        File liveSizesFile = File.createTempFile(getClass().getName(), ".livesizes");
        // Both temp files are reused across tries. The agent marks the result file with "valid" on
        // success, and its other two outputs are discarded to /dev/null.
        final String[] command = ArraysUtil.merge(String.class,
                new String[][]{new String[]{javaCommand}, jvmArguments,
                    BenchmarkAgent.getAgentParameterString(new File("/dev/null"), new File("/dev/null"), resultFile, !suite.deploysCallback(), 0),
                    new String[]{"-classpath", ArraysUtil.toString(':', suite.getClassPath())},
                    suite.getSystemProperties(benchmarkName),
                    new String[]{"at.jku.ssw.mevss.benchmarks.agent.livememory.LiveMemorySearcher",
                        String.valueOf(0), liveSizesFile.getAbsolutePath()},
                    new String[]{suite.getMainClass()},
                    suite.getParameters(benchmarkName, 0)});
        // A local array that shadows the field; tries that fail keep the default 0.
        final long[] sizes = new long[TRIES];
        for (int i = 0; i < TRIES; i++) {
            LOGGER.log(Level.FINEST, "sampling live size (" + i + ")");
            ProcessExecutor.execute(!forceLoudProcesses, suite.getPrepareCommand(benchmarkName, 0));
            ProcessExecutor.execute(false, ".", timeout, null, null, command);
            ProcessExecutor.execute(!forceLoudProcesses, suite.getCleanupCommand(benchmarkName));
            // Waits the suite's configured time, in seconds, after cleanup before the next step.
            Thread.sleep(suite.getWaitTime(benchmarkName) * 1000L);
            if (resultFile.exists() && FileUtil.readAll(resultFile).equals("valid")) {
                try (BufferedReader reader = new BufferedReader(new FileReader(liveSizesFile))) {
                    ParseLiveSizeResult parsed = parseLiveSize(reader);
                    LOGGER.log(Level.FINEST, "sampled live size (" + parsed.samples + " samples -> " + parsed.liveSize + "b)");
                    sizes[i] = parsed.liveSize;
                } catch (IOException ex) {
                    LOGGER.log(Level.WARNING, "could not read sampling file", ex);
                    sizes[i] = 0;
                }
            } else {
                LOGGER.log(Level.WARNING, "sampling live size failed");
            }
            // Deleting both files after each try makes a stale "valid" marker or stale samples
            // impossible in the next try.
            liveSizesFile.delete();
            resultFile.delete();
        }
        // The minimum is only used to log the spread between tries.
        long maxSize = sizes[0];
        long minSize = sizes[0];
        for (long size : sizes) {
            maxSize = Math.max(maxSize, size);
            minSize = Math.min(minSize, size);
        }
        LOGGER.log(Level.FINE, "sampling finished (" + maxSize + "b, error " + (maxSize - minSize) + "b)");
        return maxSize;
    }

    /**
     * Each line must be a decimal long. An empty file yields 0 samples and size 0.
     */
    private ParseLiveSizeResult parseLiveSize(BufferedReader reader) throws IOException {
        long maxSize = 0;
        long count = 0;
        for (String line = reader.readLine(); line != null; line = reader.readLine()) {
            maxSize = Math.max(maxSize, Long.parseLong(line));
            count++;
        }
        return new ParseLiveSizeResult(count, maxSize);
    }

    /**
     * Pairs the number of samples read with their maximum.
     */
    private static class ParseLiveSizeResult {

        public final long samples;
        public final long liveSize;

        public ParseLiveSizeResult(long samples, long liveSize) {
            this.samples = samples;
            this.liveSize = liveSize;
        }
    }

    /**
     * Searches the full range from 0 to 64 GiB; an initialGuess of 0 makes the search start at 2
     * GiB.
     */
    private long searchLiveSize(String javaCommand, BenchmarkSuite suite, String benchmarkName, String[] jvmArguments, long timeout, long initialGuess, boolean forceLoudProcesses) throws InterruptedException, IOException {
        return searchLiveSize(javaCommand, suite, benchmarkName, jvmArguments, timeout, initialGuess, DEFAULT_MIN_SIZE, DEFAULT_MAX_SIZE, forceLoudProcesses);
    }

    // Bisects the heap size range until it is precise enough; returns 0 if no run ever succeeded.
    private long searchLiveSize(String javaCommand, BenchmarkSuite suite, String benchmarkName, String[] jvmArguments, long timeout, long initialGuess, long lowerBound, long upperBound, boolean forceLoudProcesses) throws InterruptedException, IOException {
        LOGGER.log(Level.FINE, "searching live size (" + initialGuess + "b e ]" + lowerBound + "b, " + upperBound + "b])");
        boolean found = false;
        long heapSize = initialGuess > 0 ? initialGuess : DEFAULT_START_SIZE;
        // Both the absolute and the relative gap must exceed their thresholds to keep bisecting.
        while (upperBound - lowerBound > PRECISION_ABSOLUTE && upperBound - lowerBound > upperBound * PRECISION_RELATIVE) {
            long peakUsage = tryExecuteWithHeapSize(javaCommand, suite, benchmarkName, jvmArguments, timeout, heapSize, forceLoudProcesses);
            if (peakUsage > 0) {
                LOGGER.log(Level.FINER, "decreasing upper bound of heap size range");
                // A success can report a peak below the heap size, which narrows the range faster.
                // If the peak is not above the failing lower bound, heapSize is used so the range
                // stays non-empty. A peak of Long.MAX_VALUE, meaning none was reported, reduces to
                // heapSize.
                long newUpper = Math.min(heapSize, peakUsage);
                if (newUpper > lowerBound) {
                    upperBound = newUpper;
                } else {
                    upperBound = heapSize;
                }
                found = true;
            } else {
                LOGGER.log(Level.FINER, "increasing lower bound of heap size range");
                lowerBound = heapSize;
            }
            // Example: in the range 0 to 64 GiB, a failure at 2 GiB sets lower to 2 GiB, so the
            // next try is 2 + (64 − 2) / 2 = 33 GiB. A success at 2 GiB with a peak of 1.5 GiB
            // makes the next try 0.75 GiB.
            heapSize = lowerBound + ((upperBound - lowerBound) / 2L);
        }
        // The upper bound is either a size that succeeded or a peak reported by a successful run.
        long result = found ? upperBound : 0;
        LOGGER.log(Level.FINE, "searching finished (" + result + "b)");
        return result;
    }

    // Returns the lowest observed peak heap usage, or 0 if any run failed.
    private long tryExecuteWithHeapSize(String javaCommand, BenchmarkSuite suite, String benchmarkName, String[] jvmArguments, long timeout, long heapSize, boolean forceLoudProcesses) throws InterruptedException, IOException {
        LOGGER.log(Level.FINER, "trying heap size " + heapSize + "b");
        final File resultFile = File.createTempFile(getClass().getName(), ".result");
        final File allResultsFile = File.createTempFile(getClass().getName(), ".result.all");
        // The heap limit and the OOM kill option come before the caller's JVM arguments.
        final String[] command = ArraysUtil.merge(String.class,
                new String[][]{new String[]{javaCommand, FIXED_PARAMETER, getSizeParameter(heapSize)}, jvmArguments,
                    BenchmarkAgent.getAgentParameterString(new File("/dev/null"), allResultsFile, resultFile, !suite.deploysCallback(), 0),
                    suite.getSystemProperties(benchmarkName),
                    new String[]{"-classpath", ArraysUtil.toString(':', suite.getClassPath())},
                    new String[]{suite.getMainClass()},
                    suite.getParameters(benchmarkName, 0)});
        // Starting at Long.MAX_VALUE lets each successful try lower the value through
        // parsePeakMemoryUsage.
        long peakMemory = Long.MAX_VALUE;
        // The loop ends early at the first failure, since peakMemory becomes 0.
        for (int i = 0; i < TRIES && peakMemory > 0; i++) {
            LOGGER.log(Level.FINEST, "trying heap size " + heapSize + "b (" + i + ")");
            ProcessExecutor.execute(!forceLoudProcesses, suite.getPrepareCommand(benchmarkName, 0));
            ProcessExecutor.Result result = ProcessExecutor.execute(false, ".", timeout, null, null, command);
            ProcessExecutor.execute(!forceLoudProcesses, suite.getCleanupCommand(benchmarkName));
            Thread.sleep(suite.getWaitTime(benchmarkName) * 1000L);
            // A timeout counts as a memory failure just like an OOM message.
            if (result.timeout || FileUtil.contains(new File[]{result.out, result.err}, ERROR_INDICATORS)) {
                LOGGER.log(Level.FINEST, "execution failed with memory error");
                peakMemory = 0;
            } else {
                if (resultFile.exists() && FileUtil.readAll(resultFile).equals("valid")) {
                    LOGGER.log(Level.FINEST, "execution succeeded");
                    peakMemory = parsePeakMemoryUsage(allResultsFile, peakMemory);
                } else {
                    LOGGER.log(Level.WARNING, "execution failed");
                    peakMemory = 0;
                }
            }
            resultFile.delete();
            allResultsFile.delete();
        }
        return peakMemory;
    }

    /**
     * Reads key=value lines and skips those starting with #. For peak_memory_usage_heap, the value
     * is a semicolon-separated list and its largest entry is used. Example: "300;512;480" with a
     * default of Long.MAX_VALUE gives 512; a later try reporting 600 then keeps 512. A read error
     * returns 0, which the caller treats as a failure.
     */
    private long parsePeakMemoryUsage(File resultFile, long defaultValue) {
        try (BufferedReader reader = new BufferedReader(new FileReader(resultFile))) {
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                if (!line.trim().startsWith("#")) {
                    int separator = line.indexOf('=');
                    if (line.substring(0, separator).equals("peak_memory_usage_heap")) {
                        String value = line.substring(separator + 1);
                        long maxPeak = 0;
                        for (String part : value.split(";")) {
                            maxPeak = Math.max(maxPeak, Long.parseLong(part));
                        }
                        // A non-positive peak or a missing key leaves the running minimum
                        // unchanged.
                        return maxPeak > 0 ? Math.min(defaultValue, maxPeak) : defaultValue;
                    }
                }
            }
        } catch (IOException ex) {
            LOGGER.log(Level.WARNING, "an error occured when reading properties", ex);
            return 0;
        }
        return defaultValue;
    }

    /**
     * Also used by PredefinedBenchmarkSpecificMemoryPressure for sizes read from a file. Example:
     * 100000000 bytes with factor 1.5 gives -Xmx150000000, a byte count since there is no unit
     * suffix.
     */
    public String[] getParameters(long heapSize) {
        if (heapSize == 0) {
            return new String[]{
                FIXED_PARAMETER
            };
        } else {
            return new String[]{
                FIXED_PARAMETER,
                getSizeParameter((long) Math.ceil(heapSize * factor))
            };
        }
    }

    private static String getSizeParameter(long heapSize) {
        return heapSize != 0 ? "-Xmx" + heapSize : null;
    }

    /**
     * Appends one "suite.benchmark=bytes" line, the format
     * PredefinedBenchmarkSpecificMemoryPressure reads. Write errors are only logged.
     */
    private void dump(BenchmarkSuite suite, String benchmarkName, Long liveSize) {
        try (BufferedWriter writer = new BufferedWriter(new FileWriter(output, true))) {
            writer.append(suite.getName()).append(".").append(benchmarkName).append("=").append(String.valueOf(liveSize)).append("\n");
        } catch (IOException ex) {
            LOGGER.log(Level.WARNING, "an error occured when writing size to a file", ex);
        }
    }
}
