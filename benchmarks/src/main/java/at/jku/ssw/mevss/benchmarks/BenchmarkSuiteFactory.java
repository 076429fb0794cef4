/*
 * Builds one instance of each benchmark suite from shared settings and looks suites up by name.
 * The constructor fills the list once, giving every suite the same collector directory and
 * settings, and the quick flag and executable to those that take them. Afterwards getSuiteNames
 * and getSuite only read that list, so results follow registration order.
 */
package at.jku.ssw.mevss.benchmarks;

import at.jku.ssw.mevss.benchmarks.suites.AntTracksBenchmarkSuite;
import at.jku.ssw.mevss.benchmarks.suites.DacapoBenchmarkSuite;
import at.jku.ssw.mevss.benchmarks.suites.DacapoScalaBenchmarkSuite;
import at.jku.ssw.mevss.benchmarks.suites.DuckTracksSuite;
import at.jku.ssw.mevss.benchmarks.suites.DynaTraceBenchmarkSuite;
import at.jku.ssw.mevss.benchmarks.suites.EchoBenchmarkSuite;
import at.jku.ssw.mevss.benchmarks.suites.IdentityHashCodeBenchmarkSuite;
import at.jku.ssw.mevss.benchmarks.suites.SPECjbbBenchmarkSuite;
import at.jku.ssw.mevss.benchmarks.suites.SPECjvmBenchmarkSuite;
import at.jku.ssw.mevss.benchmarks.suites.GarnorioBenchmarkSuite;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BenchmarkSuiteFactory {

    /**
     * Registration order here fixes the order of getSuiteNames and which suite getSuite picks when
     * names repeat.
     */
    private final List<BenchmarkSuite> suites;

    /**
     * Registers every known suite in a fixed order. The Scala suite receives the dacapo instance,
     * so that one must be built first. The list is unmodifiable afterwards.
     */
    public BenchmarkSuiteFactory(String datacollectorDirectory,
                                 String executable,
                                 boolean quick,
                                 Settings settings) {
        List<BenchmarkSuite> suites = new ArrayList<>();
        // The echo suite takes neither the executable nor the quick flag.
        suites.add(new EchoBenchmarkSuite(datacollectorDirectory, settings));

        DacapoBenchmarkSuite dacapo = new DacapoBenchmarkSuite(datacollectorDirectory, executable, quick, settings);
        suites.add(dacapo);
        suites.add(new DacapoScalaBenchmarkSuite(datacollectorDirectory, executable, dacapo, settings));

        suites.add(new SPECjvmBenchmarkSuite(datacollectorDirectory, quick, settings));
        suites.add(new SPECjbbBenchmarkSuite(datacollectorDirectory, quick, settings));

        suites.add(new IdentityHashCodeBenchmarkSuite(datacollectorDirectory, quick, settings));

        suites.add(new GarnorioBenchmarkSuite(datacollectorDirectory, quick, settings));
        suites.add(new AntTracksBenchmarkSuite(datacollectorDirectory, quick, settings));
        suites.add(new DynaTraceBenchmarkSuite(datacollectorDirectory, quick, settings));

        suites.add(new DuckTracksSuite(datacollectorDirectory, quick, settings));

        // The local list is not kept anywhere else, so the set of suites cannot change after
        // construction.
        this.suites = Collections.unmodifiableList(suites);
    }

    /**
     * toArray builds a new array on each call, so changing it leaves the factory untouched;
     * repeated names stay repeated.
     */
    public String[] getSuiteNames() {
        return suites
                .stream()
                .map(s -> s.getName())
                .toArray(String[]::new);
    }

    public BenchmarkSuite getSuite(String suite) {
        // Matches the exact name and returns null when no suite has it. If names repeat, the
        // earliest registered wins.
        return suites.stream().filter(s -> s.getName().equals(suite)).findFirst().orElse(null);
    }

}
