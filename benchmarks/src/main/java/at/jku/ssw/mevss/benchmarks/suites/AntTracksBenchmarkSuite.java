/*
 * Runs the AntTracks trace parser from AntTracks/AntTracks.jar, and each file under
 * AntTracks/traces counts as one benchmark. The benchmark list comes from that directory, and
 * availability depends only on the jar. The trace's full path is the only program argument, and
 * there is no prepare or cleanup command.
 */
package at.jku.ssw.mevss.benchmarks.suites;

import at.jku.ssw.mevss.benchmarks.AbstractBenchmarkSuite;
import at.jku.ssw.mevss.benchmarks.BenchmarkSuite;
import at.jku.ssw.mevss.benchmarks.Settings;

import java.io.File;
import java.util.Arrays;

public class AntTracksBenchmarkSuite extends AbstractBenchmarkSuite implements BenchmarkSuite {

    private static final String SUB_DIR = "AntTracks",
                                TRACES_SUB_DIR = SUB_DIR + File.separator + "traces";

    public AntTracksBenchmarkSuite(String directory, boolean fast, Settings settings) {
        super(directory, fast, settings);
    }

    private String getJarPath() {
        return getDirectory() + File.separator + SUB_DIR + File.separator + "AntTracks.jar";
    }

    @Override
    public String getName() {
        return "AntTracks";
    }

    @Override
    public String[] getBenchmarks() {
        // File.list returns null when the traces directory is missing or unreadable, so that case
        // gives an empty benchmark list. Sorting gives a stable order whatever order the file
        // system lists the names in.
        String[] ret = new File(getDirectory() + File.separator + TRACES_SUB_DIR).list();
        if (ret == null) {
            ret = new String[0];
        }
        Arrays.sort(ret);
        return ret;
    }

    @Override
    public boolean isAvailable() {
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
        return false;
    }

    @Override
    public String[] getClassPath() {
        return new String[] { getJarPath() };
    }

    @Override
    public String getMainClass() {
        return "at.jku.mevss.trace.parser.main.Main";
    }

    @Override
    public String[] getParameters(String benchmark, int iterationCount) {
        // The benchmark name is a bare file name from getBenchmarks, so it is joined back onto the
        // traces directory. The iteration count is not passed on.
        return new String[] { getDirectory() + File.separator + TRACES_SUB_DIR + File.separator + benchmark };
    }

}
