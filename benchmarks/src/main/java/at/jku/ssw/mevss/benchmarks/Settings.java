/*
 * Holds the benchmark runner's configuration in final public fields. Each field has static short
 * and long option names and a default value next to it, for use by a command-line parser. The
 * constructor normalizes the raw inputs in order: it applies a parameter profile that can override
 * the min/max parameter bounds, and splits space-separated parameter, suite and benchmark strings
 * into tokens. It then converts timeouts from seconds to milliseconds, precomputes parameter
 * permutations through PermutationIterable, and sets the root java.util.logging level. toString
 * renders most settings plus the computed permutations for display.
 */
package at.jku.ssw.mevss.benchmarks;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;

public class Settings {

    // DEFAULT SETTINGS

    // output settings
    public final String outputLogDirectory;
    public final String outputDirectory;
    public static final String outputDirectoryShort = "-o";
    public static final String outputDirectoryLong = "--output-dir";
    /**
     * Computed once when the class loads, from the current time in the default-locale
     * SimpleDateFormat pattern. Slashes, spaces and colons become underscores so the formatted
     * timestamp can serve as a single directory name.
     */
    public static final String outputDirectoryDefault =
            ("benchmark_result_" + new SimpleDateFormat().format(new Date())).replace('/', '_').replace(' ', '_')
                    .replace(':', '_');

    public final boolean mergeOutput;
    public static final String mergeOutputShort = "-mo";
    public static final String mergeOutputLong = "--merge-output";
    public static final boolean mergeOutputDefault = true;

    // benchmark behavior settings
    public final boolean allowOOM;
    public static final String allowOOMShort = "-aoom";
    public static final String allowOOMLong = "--allow-oom";
    public static final boolean allowOOMDefault = true;

    // program settings
    public final String referenceExecutable;
    public static final String referenceExecutableShort = "-re";
    public static final String referenceExecutableLong = "--reference-executable";
    /**
     * A null reference executable is printed as "null" by toString.
     */
    public static final String referenceExecutableDefault = null;

    public final String executable;
    public static final String executableShort = "-e";
    public static final String executableLong = "--executable";
    public static final String executableDefault = "java";

    // benchmark tailor settings
    public final int maxParameters;
    public static final String maxParametersShort = "-ma";
    public static final String maxParametersLong = "--max-parameters";
    public static final int maxParametersDefault = 1;

    public final int minParameters;
    public static final String minParametersShort = "-mi";
    public static final String minParametersLong = "--min-parameters";
    public static final int minParametersDefault = -1;

    public final String parameterProfile;
    public static final String parameterProfileShort = "-pp";
    public static final String parameterProfileLong = "--parameter-profile";
    public static final String parameterProfileDefault = "";

    /**
     * The constructor keeps the set it is given rather than copying it, and the "single" profile
     * adds to it. The caller's set is therefore changed.
     */
    public final Set<Integer> includedPermutations;
    public static final String includedPermutationsShort = "-ip";
    public static final String includedPermutationsLong = "--included-permuations";
    /**
     * Static and shared: the constructor adds to the set it receives under the "single" profile,
     * so this instance changes if passed in as is.
     */
    public static final HashSet<Integer> includedPermutationsDefault = new HashSet<>();

    /**
     * Ownership: the constructor stores the list it is given and then appends the tokens split
     * from parameterInput to that same list.
     */
    public final List<String> parameter;
    public static final String parameterShort = "-p";
    public static final String parameterLong = "--parameter";
    public static final List<String> parameterDefault = new ArrayList<>();
    public static final String parametersShort = "-ps";
    public static final String parametersLong = "--parameters";
    public static final List<String> parametersDefault = new ArrayList<>();

    /**
     * Filled the same way as parameter: the passed list is kept and tokens from
     * fixedParameterInput are appended to it.
     */
    public final List<String> fixedParameter;
    public static final String fixedParameterShort = "-fp";
    public static final String fixedParameterLong = "--fixed-parameter";
    public static final List<String> fixedParameterDefault = new ArrayList<>();
    public static final String fixedParametersShort = "-fps";
    public static final String fixedParametersLong = "--fixed-parameters";
    public static final List<String> fixedParametersDefault = new ArrayList<>();

    public final List<BenchmarkSpecificParameters> specificParameters;
    public static final String memoryPressureShort = "-mp";
    public static final String memoryPressureLong = "--memory-pressure";
    public static final List<BenchmarkSpecificParameters> specificParametersDefault = new ArrayList<>();

    public final List<String> suite;
    public static final String suitesShort = "-ss";
    public static final String suitesLong = "--suites";
    public static final List<String> suitesDefault = new ArrayList<>();

    public final List<String> benchmark;
    public static final String benchmarksShort = "-bs";
    public static final String benchmarksLong = "--benchmarks";
    public static final List<String> benchmarksDefault = new ArrayList<>();

    // benchmark parameter settings
    public final long untilTime;
    public static final String untilTimeShort = "-u";
    public static final String untilTimeLong = "--until";
    public static final long untilTimeDefault = 0;

    public final int iterations;
    public static final String iterationsShort = "-i";
    public static final String iterationsLong = "--iterations";
    public static final int iterationsDefault = 3;

    public final int warmups;
    public static final String warmupsShort = "-w";
    public static final String warmupsLong = "--warmups";
    public static final int warmupsDefault = 2;

    // additional general settings
    public final boolean fast;
    public static final String fastShort = "-f";
    public static final String fastLong = "--fast";
    public static final boolean fastDefault = false;

    /**
     * Given in seconds but stored in milliseconds. The default of 60 * 60 = 3600 seconds becomes
     * 3,600,000.
     */
    public final long timeout;
    public static final String timeoutShort = "-t";
    public static final String timeoutLong = "--timeout";
    public static final long timeoutDefault = 60 * 60;

    // additional expert settings
    public final long testTimeout;
    public static final String testTimeoutShort = "-tt";
    public static final String testTimeoutLong = "--test-timeout";
    public static final long testTimeoutDefault = 60 * 60;

    /**
     * Stored in milliseconds like timeout. The default of 4 * 60 * 60 = 14,400 seconds becomes
     * 14,400,000.
     */
    public final long metricTimeout;
    public static final String metricTimeoutShort = "-mt";
    public static final String metricTimeoutLong = "--metric-timeout";
    public static final long metricTimeoutDefault = 4 * 60 * 60;

    /**
     * Each command is an argument array. A null default is printed as "null" by toString.
     */
    public final String[] testCommand;
    public static final String testCommandShort = "-tc";
    public static final String testCommandLong = "--test-command";
    public static final String[] testCommandDefault = null;

    public final String[] customCleanupCommand;
    public static final String customCleanupCommandShort = "-ccc";
    public static final String customCleanupCommandLong = "--custom-cleanup-command";
    public static final String[] customCleanupCommandDefault = null;

    /**
     * Holds one argument array per metric command, unlike the single testCommand array.
     */
    public final List<String[]> metricCommand;
    public static final String metricCommandShort = "-mc";
    public static final String metricCommandLong = "--metric-command";
    public static final List<String[]> metricCommandDefault = new ArrayList<>();


    // debug settings
    public final boolean forceLoudProcesses;
    public static final String forceLoudProcessesShort = "-flp";
    public static final String forceLoudProcessesLong = "--force-loud-processes";
    public static final boolean forceLoudProcessesDefault = false;

    /**
     * Matched case-insensitively against warning, info, fine, finer and finest. Any other value
     * leaves the logging configuration unchanged.
     */
    public final String logLevel;
    public static final String logLevelShort = "-ll";
    public static final String logLevelLong = "--log-level";
    public static final String logLevelDefault = "INFO";

    /**
     * Package-private and filled once by the constructor from the split parameter tokens. Null
     * entries produced by the iterable are left out.
     */
    List<String[]> parameterPermutations;

    /**
     * The parameters maxParameters and minParameters are local copies. The profile switch may
     * overwrite them before they are stored and used for the permutations. Timeouts arrive in
     * seconds.
     */
    public Settings(String outputDirectory, boolean mergeOutput,
            boolean allowOOM,
            String referenceExecutable,
            String executable,
            Set<Integer> includedPermutations,
            String parameterProfile,
            int maxParameters, int minParameters, List<String> parameter,
            List<String> parameterInput, List<String> fixedParameter,
            List<String> fixedParameterInput, List<String> suiteInput,
            List<String> benchmarkInput, List<BenchmarkSpecificParameters> specificParameters, long untilTime, int iterations, int warmups,
            boolean fast, long timeout, long testTimeout, long metricTimeout, String[] testCommand,
            String[] customCleanupCommand, List<String[]> metricCommand, boolean forceLoudProcesses, String logLevel) {
        this.outputDirectory = outputDirectory;
        this.mergeOutput = mergeOutput;
        this.allowOOM = allowOOM;

        this.referenceExecutable = referenceExecutable;
        this.executable = executable;
        this.includedPermutations = includedPermutations;

        this.parameterProfile = parameterProfile;
        // parameterProfile must not be null, since toLowerCase is called on it. The switch runs
        // before the bounds are assigned so a profile can replace the caller's values.
        switch (this.parameterProfile.toLowerCase()) {
            case "single":
                minParameters = -1;
                maxParameters = -1;
                // Requires includedPermutations to be non-null and modifiable. Permutation 1 is
                // added to the caller's set.
                includedPermutations.add(1);
                break;
            case "zerosingle":
                minParameters = -1;
                maxParameters = 1;
                break;
            case "zerosingleall":
                minParameters = 0;
                maxParameters = 1;
                break;
            // An empty profile keeps the caller's min/max bounds unchanged.
            case "":
                break;
            default:
                // With assertions enabled this throws an AssertionError first. Otherwise the
                // IllegalArgumentException below is thrown.
                assert false;
                throw new IllegalArgumentException(
                        "Unknown parameter profile specified. Use either single, zerosingle or zerosingleall");
        }
        this.maxParameters = maxParameters;
        this.minParameters = minParameters;
        this.parameter = parameter;
        // split(" ") breaks only on single spaces, so repeated spaces give empty strings. For
        // example, " -a  -b" yields "", "-a", "", "-b", and only the two non-empty tokens are
        // kept. Tabs are not separators and tokens are not trimmed here.
        for (String parameters : parameterInput) {
            for (String p : parameters.split(" ")) {
                if (p.length() > 0)
                    parameter.add(p);
            }
        }
        this.fixedParameter = fixedParameter;
        for (String parameters : fixedParameterInput) {
            for (String p : parameters.split(" ")) {
                if (p.length() > 0)
                    fixedParameter.add(p);
            }
        }
        this.specificParameters = specificParameters;
        // Unlike parameter and fixedParameter, suites go into a fresh list, so the input lists are
        // not modified.
        this.suite = new ArrayList<>();
        for (String s : suiteInput) {
            for (String ss : s.split(" ")) {
                // Trimming removes tabs or newlines at a token's ends, which split(" ") leaves in
                // place. A token that is only such whitespace is dropped.
                ss = ss.trim();
                if (ss.length() > 0)
                    suite.add(ss);
            }
        }
        this.benchmark = new ArrayList<>();
        for (String s : benchmarkInput) {
            for (String ss : s.split(" ")) {
                ss = ss.trim();
                if (ss.length() > 0)
                    benchmark.add(ss);
            }
        }
        this.untilTime = untilTime;
        this.iterations = iterations;
        this.warmups = warmups;
        this.fast = fast;
        // Seconds times 1000 gives milliseconds. testTimeout and metricTimeout are scaled the same
        // way.
        this.timeout = timeout * 1000;
        this.testTimeout = testTimeout * 1000;
        this.metricTimeout = metricTimeout * 1000;
        this.testCommand = testCommand;
        this.customCleanupCommand = customCleanupCommand;
        this.metricCommand = metricCommand;
        this.forceLoudProcesses = forceLoudProcesses;

        this.parameterPermutations = new ArrayList<>();
        // Must come after the parameter tokens are appended and the profile has adjusted the
        // bounds. The iterable sees the final token array and the local min/max, which equal the
        // stored fields.
        for (String[] permutation : new PermutationIterable<String>(parameter.toArray(new String[parameter.size()]),
                maxParameters, minParameters, includedPermutations)) {
            // Nulls yielded by the iterable are skipped, so parameterPermutations holds only real
            // permutations.
            if (permutation != null) {
                this.parameterPermutations.add(permutation);
            }
        }

        // Resolved to an absolute path, so a relative output directory is anchored at the
        // process's current working directory when the constructor runs.
        outputLogDirectory = new File(outputDirectory + "/.logs").getAbsolutePath();

        this.logLevel = logLevel;
        // The root logger, named "", is configured globally for the whole JVM. Its handlers filter
        // by their own level, so both must be set. Otherwise FINE records could pass the logger
        // but still be dropped by a handler left at INFO.
        Logger rootLogger = LogManager.getLogManager().getLogger("");
        switch (this.logLevel.toLowerCase()) {
            case "warning":
                rootLogger.setLevel(Level.WARNING);
                for (Handler h : rootLogger.getHandlers()) {
                    h.setLevel(Level.WARNING);
                }
                break;
            case "info":
                rootLogger.setLevel(Level.INFO);
                for (Handler h : rootLogger.getHandlers()) {
                    h.setLevel(Level.INFO);
                }
                break;
            case "fine":
                rootLogger.setLevel(Level.FINE);
                for (Handler h : rootLogger.getHandlers()) {
                    h.setLevel(Level.FINE);
                }
                break;
            case "finer":
                rootLogger.setLevel(Level.FINER);
                for (Handler h : rootLogger.getHandlers()) {
                    h.setLevel(Level.FINER);
                }
                break;
            case "finest":
                rootLogger.setLevel(Level.FINEST);
                for (Handler h : rootLogger.getHandlers()) {
                    h.setLevel(Level.FINEST);
                }
                break;
            // Names such as "severe" or "all" fall through here and keep the existing logger and
            // handler levels.
            default:
                break;
        }
    }

    @Override
    public String toString() {
        // Every list section is printed the same way: one indented entry per line, and the
        // trailing comma of the last entry removed.
        StringBuilder result = new StringBuilder();
        result.append("output directory = " + outputDirectory + "\n");
        result.append("merge output = " + mergeOutput + "\n");
        result.append("allow OOM = " + allowOOM + "\n");
        result.append("reference executable = " + (referenceExecutable == null ? "null" : referenceExecutable) + "\n");
        result.append("executable = " + (executable == null ? "null" : executable) + "\n");
        result.append("max parameters = " + maxParameters + "\n");
        result.append("min parameters = " + minParameters + "\n");
        result.append("parameter profile = " + (parameterProfile == null ? "null" : parameterProfile) + "\n");
        // reduce returns an Optional, so the set prints as "Optional[1, 2]" for elements 1 and 2,
        // or "Optional.empty" when the set is empty.
        result.append("included permutations = " + (includedPermutations == null ? "null" : includedPermutations
                .stream().map(Object::toString).reduce((p1, p2) -> p1 + ", " + p2)) + "\n");
        result.append("parameter = {\n");
        for (String p : parameter) {
            result.append("  ").append(p).append(",\n");
        }
        if (parameter.size() > 0) {
            // Removes the comma before the final newline. For example, "  a,\n" becomes "  a\n".
            // It is guarded by the size check so an empty list does not delete characters from the
            // header.
            result.deleteCharAt(result.length() - 2);
        }
        result.append("\n}\n");
        result.append("fixed parameter = {\n");
        for (String p : fixedParameter) {
            result.append("  ").append(p).append(",\n");
        }
        if (fixedParameter.size() > 0) {
            result.deleteCharAt(result.length() - 2);
        }
        result.append("\n}\n");
        result.append("specific parameters = {\n");
        // Relies on each BenchmarkSpecificParameters entry's own toString for its text.
        for (BenchmarkSpecificParameters p : specificParameters) {
            result.append("  ").append(p.toString()).append(",\n");
        }
        if (specificParameters.size() > 0) {
            result.deleteCharAt(result.length() - 2);
        }
        result.append("\n}\n");
        result.append("suite = {\n");
        for (String s : suite) {
            result.append("  ").append(s).append(",\n");
        }
        if (suite.size() > 0) {
            result.deleteCharAt(result.length() - 2);
        }
        result.append("\n}\n");
        result.append("benchmark = {\n");
        for (String b : benchmark) {
            result.append("  ").append(b).append(",\n");
        }
        if (benchmark.size() > 0) {
            result.deleteCharAt(result.length() - 2);
        }
        result.append("\n}\n");
        result.append("until time = " + untilTime + "\n");
        result.append("iterations = " + iterations + "\n");
        result.append("warmups = " + warmups + "\n");
        result.append("fast = " + fast + "\n");
        // Printed in milliseconds, because the constructor already scaled the value.
        result.append("timeout = " + timeout + "\n");
        result.append("logging level = " + logLevel + "\n");
        result.append("force loud processes = " + forceLoudProcesses + "\n");
        // Arrays.toString shows the argument array as "[arg1, arg2]" rather than an array identity
        // string.
        result.append("test command = " + (testCommand == null ? "null" : Arrays.toString(testCommand)) + "\n");
        result.append("custom cleanup command = " + (customCleanupCommand == null ? "null" : Arrays.toString(customCleanupCommand))
                + "\n");
        result.append("metric command = {\n");
        // Each metric command array is printed on its own line through Arrays.toString.
        for (String[] s : metricCommand) {
            result.append("  ").append(Arrays.toString(s)).append(",\n");
        }
        if (metricCommand.size() > 0) {
            result.deleteCharAt(result.length() - 2);
        }
        result.append("\n}\n");
        result.append("calculated parameter permutations = {\n");
        // Shows the permutations computed in the constructor, one argument array per line.
        for (String[] p : parameterPermutations) {
            result.append("  ").append(Arrays.toString(p)).append(",\n");
        }
        if (parameterPermutations.size() > 0) {
            result.deleteCharAt(result.length() - 2);
        }
        result.append("\n}\n");
        return result.toString();
    }

}
