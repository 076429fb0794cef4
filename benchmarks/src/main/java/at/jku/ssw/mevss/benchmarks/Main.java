/*
 * Turns the command line into a Settings object, runs the benchmark executor with it and prints a
 * summary for each configuration. parse reads args as flag/value pairs. The cursor index is shared
 * by value, booleanValue, longValue, untilValue and malformed, and each of them reads the value
 * that follows the current flag. Bad input raises IllegalArgumentException, which main prints as
 * one line before it exits with status 1, before any output directory exists.
 */
package at.jku.ssw.mevss.benchmarks;

import at.jku.ssw.mevss.benchmarks.specific.BenchmarkSpecificMemoryPressure;
import at.jku.ssw.mevss.benchmarks.specific.BenchmarkSpecificTmpDirectory;
import at.jku.ssw.mevss.benchmarks.specific.PredefinedBenchmarkSpecificMemoryPressure;

import java.io.File;
import java.io.IOException;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Starts the benchmark executor: every option of Settings is given by its short or long flag,
 * followed by exactly one value; absent options take the Settings defaults.
 */
public class Main {

    private final String[] args;
    /**
     * Position of the flag being parsed; its value sits at index + 1.
     */
    private int index;

    private Main(String[] args) {
        this.args = args;
    }

    public static void main(String[] args) throws IOException, InterruptedException {
        Settings settings;
        try {
            settings = new Main(args).parse();
        } catch (IllegalArgumentException e) {
            // Only the message is printed, and nothing has been created yet, because mkdirs runs
            // after parsing.
            System.err.println(e.getMessage());
            System.exit(1);
            // System.exit does not return; the return lets the compiler treat settings as assigned
            // below.
            return;
        }

        // Creates the log directory together with any missing parents; an existing directory is
        // left as it is.
        new File(settings.outputLogDirectory).mkdirs();
        System.out.println(settings);

        BenchmarkExecutor executor = new BenchmarkExecutor(settings);
        executor.execute();
        printSummary(executor.results);
    }

    private Settings parse() {
        String outputDirectory = Settings.outputDirectoryDefault;
        boolean mergeOutput = Settings.mergeOutputDefault;
        boolean allowOOM = Settings.allowOOMDefault;
        String referenceExecutable = Settings.referenceExecutableDefault;
        String executable = Settings.executableDefault;
        // Collection defaults are copied, so adding flag values never changes the shared defaults
        // in Settings.
        Set<Integer> includedPermutations = new HashSet<>(Settings.includedPermutationsDefault);
        String parameterProfile = Settings.parameterProfileDefault;
        int maxParameters = Settings.maxParametersDefault;
        int minParameters = Settings.minParametersDefault;
        List<String> parameter = new ArrayList<>(Settings.parameterDefault);
        List<String> parameterInput = new ArrayList<>(Settings.parametersDefault);
        List<String> fixedParameter = new ArrayList<>(Settings.fixedParameterDefault);
        List<String> fixedParameterInput = new ArrayList<>(Settings.fixedParametersDefault);
        List<BenchmarkSpecificParameters> specificParameters = new ArrayList<>(Settings.specificParametersDefault);
        // The temporary-directory parameters come first, ahead of the defaults and of any -mp
        // entries.
        specificParameters.add(0, new BenchmarkSpecificTmpDirectory());
        List<String> suiteInput = new ArrayList<>(Settings.suitesDefault);
        List<String> benchmarkInput = new ArrayList<>(Settings.benchmarksDefault);
        long untilTime = Settings.untilTimeDefault;
        int iterations = Settings.iterationsDefault;
        int warmups = Settings.warmupsDefault;
        boolean fast = Settings.fastDefault;
        long timeout = Settings.timeoutDefault;
        long testTimeout = Settings.testTimeoutDefault;
        long metricTimeout = Settings.metricTimeoutDefault;
        // Array defaults are not copied, because their flags assign a new array rather than
        // changing this one.
        String[] testCommand = Settings.testCommandDefault;
        String[] customCleanupCommand = Settings.customCleanupCommandDefault;
        List<String[]> metricCommand = new ArrayList<>(Settings.metricCommandDefault);
        boolean forceLoudProcesses = Settings.forceLoudProcessesDefault;
        String logLevel = Settings.logLevelDefault;

        // Every flag consumes exactly one value, so the cursor steps by two; a last flag with no
        // value fails in value().
        for (index = 0; index < args.length; index += 2) {
            String flag = args[index];
            if (is(flag, Settings.outputDirectoryShort, Settings.outputDirectoryLong)) {
                // A scalar option keeps the value of its last occurrence.
                outputDirectory = value();
            } else if (is(flag, Settings.mergeOutputShort, Settings.mergeOutputLong)) {
                mergeOutput = booleanValue();
            } else if (is(flag, Settings.allowOOMShort, Settings.allowOOMLong)) {
                allowOOM = booleanValue();
            } else if (is(flag, Settings.referenceExecutableShort, Settings.referenceExecutableLong)) {
                referenceExecutable = value();
            } else if (is(flag, Settings.executableShort, Settings.executableLong)) {
                executable = value();
            } else if (is(flag, Settings.includedPermutationsShort, Settings.includedPermutationsLong)) {
                // Repeatable: each occurrence adds one subset size, so -ip 2 -ip 3 adds {2, 3} to
                // the defaults.
                includedPermutations.add((int) longValue());
            } else if (is(flag, Settings.parameterProfileShort, Settings.parameterProfileLong)) {
                parameterProfile = value();
            } else if (is(flag, Settings.maxParametersShort, Settings.maxParametersLong)) {
                maxParameters = (int) longValue();
            } else if (is(flag, Settings.minParametersShort, Settings.minParametersLong)) {
                minParameters = (int) longValue();
            } else if (is(flag, Settings.parameterShort, Settings.parameterLong)) {
                // Each occurrence of a repeatable list option appends one entry after the
                // defaults.
                parameter.add(value());
            } else if (is(flag, Settings.parametersShort, Settings.parametersLong)) {
                parameterInput.add(value());
            } else if (is(flag, Settings.fixedParameterShort, Settings.fixedParameterLong)) {
                fixedParameter.add(value());
            } else if (is(flag, Settings.fixedParametersShort, Settings.fixedParametersLong)) {
                fixedParameterInput.add(value());
            } else if (is(flag, Settings.memoryPressureShort, Settings.memoryPressureLong)) {
                specificParameters.add(memoryPressure(value()));
            } else if (is(flag, Settings.suitesShort, Settings.suitesLong)) {
                suiteInput.add(value());
            } else if (is(flag, Settings.benchmarksShort, Settings.benchmarksLong)) {
                benchmarkInput.add(value());
            } else if (is(flag, Settings.untilTimeShort, Settings.untilTimeLong)) {
                untilTime = untilValue();
            } else if (is(flag, Settings.iterationsShort, Settings.iterationsLong)) {
                iterations = (int) longValue();
            } else if (is(flag, Settings.warmupsShort, Settings.warmupsLong)) {
                warmups = (int) longValue();
            } else if (is(flag, Settings.fastShort, Settings.fastLong)) {
                fast = booleanValue();
            } else if (is(flag, Settings.timeoutShort, Settings.timeoutLong)) {
                timeout = longValue();
            } else if (is(flag, Settings.testTimeoutShort, Settings.testTimeoutLong)) {
                testTimeout = longValue();
            } else if (is(flag, Settings.metricTimeoutShort, Settings.metricTimeoutLong)) {
                metricTimeout = longValue();
            } else if (is(flag, Settings.testCommandShort, Settings.testCommandLong)) {
                // Split on single spaces with no quoting, so "bash cmd.sh test" becomes three
                // arguments.
                testCommand = value().split(" ");
            } else if (is(flag, Settings.customCleanupCommandShort, Settings.customCleanupCommandLong)) {
                customCleanupCommand = value().split(" ");
            } else if (is(flag, Settings.metricCommandShort, Settings.metricCommandLong)) {
                // Each -mc adds one whole command, so several metric commands can be given.
                metricCommand.add(value().split(" "));
            } else if (is(flag, Settings.forceLoudProcessesShort, Settings.forceLoudProcessesLong)) {
                forceLoudProcesses = booleanValue();
            } else if (is(flag, Settings.logLevelShort, Settings.logLevelLong)) {
                logLevel = value();
            } else {
                // Any token that is not a known flag ends parsing, a stray value included.
                throw new IllegalArgumentException("Unknown option: " + flag);
            }
        }

        return new Settings(outputDirectory, mergeOutput, allowOOM, referenceExecutable, executable, includedPermutations,
                parameterProfile, maxParameters, minParameters, parameter, parameterInput, fixedParameter, fixedParameterInput,
                suiteInput, benchmarkInput, specificParameters, untilTime, iterations, warmups, fast, timeout, testTimeout,
                metricTimeout, testCommand, customCleanupCommand, metricCommand, forceLoudProcesses, logLevel);
    }

    private static boolean is(String flag, String shortFlag, String longFlag) {
        // Both forms must match exactly, so a prefix or a flag joined to its value counts as an
        // unknown option.
        return flag.equals(shortFlag) || flag.equals(longFlag);
    }

    private String value() {
        if (index + 1 >= args.length) {
            throw new IllegalArgumentException("Missing value for option " + args[index]);
        }
        return args[index + 1];
    }

    private IllegalArgumentException malformed() {
        // Reads the value again for the message; every caller has already passed the bounds check
        // in value().
        return new IllegalArgumentException("Malformed value for option " + args[index] + ": " + value());
    }

    private boolean booleanValue() {
        String value = value();
        // Only the exact lowercase words are accepted, because Boolean.parseBoolean would turn
        // "yes" into false without complaint.
        if (!value.equals("true") && !value.equals("false")) {
            throw malformed();
        }
        return Boolean.parseBoolean(value);
    }

    private long longValue() {
        try {
            // A non-number such as "x" becomes a malformed-value error instead of a
            // NumberFormatException.
            return Long.parseLong(value());
        } catch (NumberFormatException e) {
            throw malformed();
        }
    }

    private long untilValue() {
        try {
            // An ISO local date-time is read in the system time zone, so 2000-01-01T00:00 becomes
            // the epoch milliseconds of that local midnight.
            return LocalDateTime.parse(value()).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
        } catch (RuntimeException e) {
            throw malformed();
        }
    }

    /**
     * FACTOR[,FILE]: a FILE that exists holds the sizes to use; one that does not exist yet gets
     * the calibrated sizes.
     */
    private BenchmarkSpecificParameters memoryPressure(String value) {
        // The limit of 2 keeps any further commas in the file name: 1.5,a,b gives factor 1.5 and
        // file a,b.
        String[] parts = value.split(",", 2);
        double factor;
        try {
            factor = Double.parseDouble(parts[0]);
        } catch (NumberFormatException e) {
            throw malformed();
        }
        // Only a factor was given, so the parameter has no file.
        if (parts.length == 1) {
            return new BenchmarkSpecificMemoryPressure(factor, null);
        }
        File file = new File(parts[1]);
        // Existence is checked while parsing, so a sizes file written by one run is read by the
        // next run.
        return file.exists() ? new PredefinedBenchmarkSpecificMemoryPressure(factor, file) : new BenchmarkSpecificMemoryPressure(factor, file);
    }

    private static void printSummary(Results results) {
        System.out.println("Summary:\n==========");
        for (Map<String, Benchmark> benchmarks : results.benchmarks.values()) {
            for (Benchmark benchmark : benchmarks.values()) {
                List<BenchmarkConfiguration> configurations = new ArrayList<>(benchmark.getConfigurations());
                // Sorted by id, so the summary lists #0, #1 and so on in order.
                configurations.sort(Comparator.comparingInt(BenchmarkConfiguration::getId));
                for (BenchmarkConfiguration configuration : configurations) {
                    // A reference configuration shows the word reference in place of its
                    // parameters.
                    System.out.println(benchmark.getSuiteName() + "." + benchmark.getName() + " #" + configuration.getId() + " ["
                            + (configuration.isReference() ? "reference" : configuration.getParamsString()) + "] runs="
                            + configuration.getRunCount());
                    // results.metrics is a sorted set of every metric seen, so lines appear in
                    // name order, and a metric with no average for this configuration is skipped.
                    for (String metric : results.metrics) {
                        Double average = configuration.getMetricAverage(metric);
                        if (average != null) {
                            System.out.println("  " + metric + "=" + average);
                        }
                    }
                }
            }
        }
    }

}
