/*
 * Runs the DaCapo Scala benchmarks with the inherited harness logic, size probing and iteration
 * scaling, but swaps in the Scala jar and adds extra scratch directories. Its fast flag is taken
 * from the given DaCapo suite. That suite's benchmark list is also used to drop names the plain
 * suite already covers.
 */
package at.jku.ssw.mevss.benchmarks.suites;

import at.jku.ssw.mevss.benchmarks.Settings;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class DacapoScalaBenchmarkSuite extends DacapoBenchmarkSuite {

    private static final String  JAR_NAME = "DaCapoScala" + File.separator + "scala-benchmark-suite-0.1.0-20120216.103539-3.jar";

    private final DacapoBenchmarkSuite dacapo;

    public DacapoScalaBenchmarkSuite(String directory, String executable, DacapoBenchmarkSuite dacapo, Settings settings) {
        super(directory, executable, dacapo.isFast(), settings);
        this.dacapo = dacapo;
    }

    @Override
    public String getName() {
        return super.getName() + "Scala";
    }

    @Override
    protected String getJarName() {
        return JAR_NAME;
    }

    @Override
    public String[] getBenchmarks() {
        // When the plain suite is unavailable its list is not consulted, so only "dummy" is
        // filtered out. The remaining names keep the sorted order of the inherited list.
        Set<String> dacapoBenchmarks = new HashSet<>(dacapo.isAvailable() ? Arrays.asList(dacapo.getBenchmarks()) : Collections.emptyList());
        List<String> scalaBenchmarks = new ArrayList<>();
        for (String benchmark : super.getBenchmarks()) {
            if (!benchmark.equals("dummy") && !dacapoBenchmarks.contains(benchmark)) {
                scalaBenchmarks.add(benchmark);
            }
        }
        return scalaBenchmarks.toArray(new String[scalaBenchmarks.size()]);
    }

    @Override
    protected String[] getScratchDirectories() {
        final List<String> ret = new ArrayList<>();
        ret.addAll(Arrays.asList(super.getScratchDirectories()));
        // These are removed together with "scratch" by the inherited rm command, which both
        // prepare and cleanup use.
        ret.addAll(Arrays.asList("logs", "target", "test-output"));
        return ret.toArray(new String[ret.size()]);
    }
}
