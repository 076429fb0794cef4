/*
 * Starts the dynaTrace server or collector through a bash script rather than a Java main class, so
 * the suite reports itself as a launcher with an empty class path. Every path resolves under a
 * dynaTrace subdirectory through the overridden getDirectory. The operations in
 * operation_definitions.ini go to the agent as one comma-separated property. The suite counts as
 * available only on Linux when is_available.sh exits with 0.
 */
package at.jku.ssw.mevss.benchmarks.suites;

import at.jku.ssw.mevss.benchmarks.AbstractBenchmarkSuite;
import at.jku.ssw.mevss.benchmarks.BenchmarkSuite;
import at.jku.ssw.mevss.benchmarks.ProcessExecutor;
import at.jku.ssw.mevss.benchmarks.Settings;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

public class DynaTraceBenchmarkSuite extends AbstractBenchmarkSuite implements BenchmarkSuite {


    public DynaTraceBenchmarkSuite(String directory, boolean fast, Settings settings) {
        super(directory, fast, settings);
    }

    @Override
    protected String getDirectory() {
        return super.getDirectory() + File.separator + "dynaTrace";
    }

    @Override
    public String getName() {
        return "dynaTrace";
    }

    @Override
    public String[] getBenchmarks() {
        return new String[] { "server", "collector" };
    }

    @Override
    public String[] getExclusiveResources(String benchmark) {
        // Both benchmarks claim "networking" and "dynatrace", whatever the name.
        return new String[] { "networking", "dynatrace" };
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
        return true;
    }

    @Override
    public boolean deploysCallback() {
        return false;
    }

    @Override
    public String[] getSystemProperties(String benchmark) {
        return new String[] { "-Dbenchmarkexecutor.agent.operationimplementation=" + readOperations() };
    }

    /**
     * Joins all lines with newlines, trims the result and turns the remaining line breaks into
     * commas, so lines "a" and "b" give "a,b". A missing or unreadable file gives an empty string,
     * and the property is then set with no value.
     */
    private String readOperations() {
        try (final BufferedReader reader = new BufferedReader(new FileReader(getDirectory() + File.separator + "operation_definitions.ini"))) {
            final StringBuilder builder = new StringBuilder();
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                builder.append(line);
                builder.append('\n');
            }
            return builder.toString().trim().replace('\n', ',');
        } catch (IOException e) {
            return "";
        }
    }

    @Override
    public String[] getClassPath() {
        return new String[0];
    }

    @Override
    public String getMainClass() {
        return "bash";
    }

    @Override
    public String[] getParameters(String benchmark, int iterationCount) {
        // Arguments are the run script, the benchmark name and 5 or 30 times 60, i.e. 300 in fast
        // mode and 1800 otherwise. The iteration count is not used.
        return new String[] { getDirectory() + File.separator + "run.sh", benchmark, String.valueOf((isFast() ? 5 : 30) * 60) };
    }

    @Override
    public boolean isAvailable() {
        try {
            // The os.name check comes first, so the script is only executed on Linux. Any
            // exception, including one from a null os.name, is printed and reported as
            // unavailable.
            return System.getProperty("os.name").toLowerCase().contains("linux") && ProcessExecutor.execute(!getSettings().forceLoudProcesses, "bash", getDirectory() + File.separator + "is_available.sh").exitValue == 0;
        } catch (Exception e) {
            e.printStackTrace(System.err);
        }
        return false;
    }

}
