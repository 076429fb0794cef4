/*
 * Starts benchmarks.jar in a separate JVM once per suite and reads its merged console output. The
 * parameterized test checks that exactly one run is reported, that it succeeded and that it
 * printed the suite's metric. The listing test checks that selection none names every suite's
 * benchmarks without running any of them.
 */
package at.jku.ssw.mevss.benchmarks;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/**
 * Runs the suites of host programs, here their stand-ins from stubs/, through the executor in
 * dist/.
 */
class SuitesIT {

    @TempDir
    Path dir;

    /**
     * Every run writes to out under the fresh temp dir and uses -f true with one iteration and one
     * warmup; the caller's arguments are appended after these defaults.
     */
    private String run(String... args) throws IOException, InterruptedException {
        List<String> command = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/java", "-jar",
                "benchmarks.jar", "-o", dir.resolve("out").toString(), "-f", "true", "-i", "1", "-w", "1"));
        command.addAll(Arrays.asList(args));
        // Stderr is merged into stdout so that failure messages show everything the run printed,
        // and all output is read before waitFor so the child cannot block on a full pipe.
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes());
        // A nonzero exit fails the test, with the whole output as the message.
        assertEquals(0, process.waitFor(), output);
        return output;
    }

    @ParameterizedTest
    @CsvSource({
        "-bs, lusearch, 1, 60, DaCapo;lusearch, gc_pause_count",
        "-bs, scalac, 1, 60, DaCapoScala;scalac, gc_pause_count",
        "-bs, compress, 1, 60, SPECjvm;compress, operations",
        "-ss, SPECjbb, 1, 120, SPECjbb;, level",
        "-bs, steady.trace, 1, 60, AntTracks;steady.trace, run_time",
        "-bs, server, 1, 10, dynaTrace;server, serve_time",
        // The last -w counts; with none the benchmark still runs the measured iteration.
        "-ss, DuckTracks, 0, 60, DuckTracks;testRuntime, iteration",
    })
    void suiteRunsWithItsAgentMetrics(String flag, String selection, String warmups, String timeout, String run, String metric) throws Exception {
        String output = run(flag, selection, "-w", warmups, "-t", timeout);
        // The limit -1 keeps trailing empty parts, so the number of parts minus one counts ;run=
        // exactly; for example, "x;run=y" gives two parts, which is one run.
        assertEquals(1, output.split(";run=", -1).length - 1, output);
        assertTrue(output.contains(run) && output.contains(";<default>;run=succeeded"), output);
        // Metric lines are expected at the start of a line, indented by two spaces.
        assertTrue(output.contains("\n  " + metric + "="), output);
    }

    @Test
    void allSuitesAreListed() throws Exception {
        String output = run("-bs", "none");
        // The expected SPECjbb line carries this machine's processor count instead of benchmark
        // names.
        for (String suite : new String[] { "DaCapo: avrora batik lusearch tomcat", "DaCapoScala: scalac", "SPECjvm: compiler.compiler",
                "SPECjbb: " + Runtime.getRuntime().availableProcessors(), "AntTracks: startup.trace steady.trace",
                "dynaTrace: server collector", "DuckTracks: testRuntime" }) {
            assertTrue(output.contains("\n" + suite), output);
        }
        // Selection none lists the suites but runs nothing, so no ;run= appears.
        assertFalse(output.contains(";run="), output);
    }
}
