/*
 * Runs SPECjbb from its jar and check jar under the SPECjbb directory, configured by
 * SPECjbb.props. The prepare script gets the directory, a level range from 1 to the processor
 * count, and ramp-up and ramp-down times; the cleanup script gets only the directory. A property
 * names the managed agent class the deployed agent should use.
 */
package at.jku.ssw.mevss.benchmarks.suites;

import at.jku.ssw.mevss.benchmarks.AbstractBenchmarkSuite;
import at.jku.ssw.mevss.benchmarks.BenchmarkSuite;
import at.jku.ssw.mevss.benchmarks.Settings;

import java.io.File;

public class SPECjbbBenchmarkSuite extends AbstractBenchmarkSuite implements BenchmarkSuite {


    public SPECjbbBenchmarkSuite(String directory, boolean fast, Settings settings) {
        super(directory, fast, settings);
    }

    @Override
    public String getName() {
        return "SPECjbb";
    }

    @Override
    public String[] getBenchmarks() {
        // The only benchmark is named after the processor count, e.g. "8" on an eight-processor
        // machine, so the name differs between machines.
        return new String[] { String.valueOf(getLevel()) };
    }

    @Override
    public String[] getPrepareCommand(String benchmark, int iterationCount) {
        final int firstLevel = 1;
        final int lastLevel = getLevel();
        // Fast mode cuts ramp-up from 30 to 5 seconds and ramp-down from 240 to 10. On eight
        // processors the script gets levels 1 and 8.
        final long rampUpSeconds = isFast() ? 5 : 30;
        final long rampDownSeconds = isFast() ? 10 : 4 * 60;
        return new String[] { "bash", getDirectory() + File.separator + "SPECjbb" + File.separator + "prepare.sh", getDirectory() + File.separator + "SPECjbb" + File.separator, String.valueOf(firstLevel), String.valueOf(lastLevel), String.valueOf(rampUpSeconds), String.valueOf(rampDownSeconds) };
    }

    @Override
    public String[] getCleanupCommand(String benchmark) {
        return new String[] { "bash", getDirectory() + File.separator + "SPECjbb" + File.separator + "cleanup.sh", getDirectory() + File.separator + "SPECjbb" + File.separator };
    }

    @Override
    public String[] getExclusiveResources(String benchmark) {
        return new String[] { "networking" };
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
        return new String[] { "-Dbenchmarkexecutor.agent.class=at.jku.ssw.mevss.benchmarks.agent.suites.SPECjbbManagedAgent" };
    }

    @Override
    public String[] getClassPath() {
        return new String[] { getDirectory() + File.separator + "SPECjbb" + File.separator + "jbb.jar", getDirectory() + File.separator + "SPECjbb" + File.separator + "check.jar" };
    }

    @Override
    public String getMainClass() {
        return "spec.jbb.JBBmain";
    }

    @Override
    public String[] getParameters(String benchmark, int iterationCount) {
        // Neither the benchmark name nor the iteration count is passed; the run is configured
        // through the property file.
        return new String[] { "-propfile", getDirectory() + File.separator + "SPECjbb" + File.separator + "SPECjbb.props" };
    }

    @Override
    public boolean isAvailable() {
        return new File(getDirectory() + File.separator + "SPECjbb").exists();
    }

    private int getLevel() {
        // Read afresh on each call, so getBenchmarks and getPrepareCommand both use the processor
        // count reported at call time.
        return Runtime.getRuntime().availableProcessors();
    }

}
