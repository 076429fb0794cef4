/*
 * Checks the executor end to end. run starts java -jar benchmarks.jar in the working directory,
 * writes its output to a temporary folder, returns stdout and stderr merged, and stores the exit
 * code. out, read and count inspect the printed output, the logs under .logs and results.xml. Each
 * test asserts on run counts, command lines and summary lines for the chosen suites and options.
 */
package at.jku.ssw.mevss.benchmarks;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs the executor as its user does, `java -jar benchmarks.jar ...` in dist/.
 */
class MainIT {

    @TempDir
    Path dir;

    private int exitCode;

    private String run(String... args) throws IOException, InterruptedException {
        return run(new String[0], args);
    }

    private String run(String[] jvmArgs, String... args) throws IOException, InterruptedException {
        // JVM options go before -jar and executor options after it, with -o always given first.
        List<String> command = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/java"));
        command.addAll(Arrays.asList(jvmArgs));
        command.addAll(Arrays.asList("-jar", "benchmarks.jar", "-o", out().toString()));
        command.addAll(Arrays.asList(args));
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        // All output is read before waitFor, so a child that prints a lot cannot stall on a full
        // pipe.
        String output = new String(process.getInputStream().readAllBytes());
        exitCode = process.waitFor();
        return output;
    }

    private Path out() {
        return dir.resolve("out");
    }

    private String read(String name) throws IOException {
        return Files.readString(out().resolve(name));
    }

    private static int count(String text, String what) {
        // The limit of -1 keeps trailing empty strings, so a match at the very end still counts:
        // counting ";" in "a;b;" splits into a, b and "" and gives 2. Pattern.quote makes the text
        // literal.
        return text.split(Pattern.quote(what), -1).length - 1;
    }

    @Test
    void echoRunsAreLoggedAndSummarized() throws Exception {
        // Two iterations of Echo give two succeeded runs of one configuration, summarised as #0
        // with runs=2.
        String output = run("-ss", "Echo", "-i", "2");
        assertEquals(0, exitCode, output);
        assertEquals(2, count(output, "Echo;Hello_world;<default>;run=succeeded"), output);
        String log = read(".logs/1_Echo_Hello_world.log");
        assertTrue(log.contains("command=java -agentpath:"), log);
        assertTrue(log.contains("result=succeeded") && log.contains("full_run_time="), log);
        assertEquals(2, count(read("results.xml"), "<Execution suite=\"Echo\" benchmark=\"Hello_world\""));
        assertTrue(read("results.xml").trim().endsWith("</Executions>"));
        assertTrue(output.contains("Echo.Hello_world #0 [] runs=2"), output);
        assertTrue(output.contains("  run_time="), output);
    }

    @Test
    void identityHashCodeReportsEachIteration() throws Exception {
        // Selecting only map gives exactly one run.
        String output = run("-bs", "map", "-f", "true", "-i", "1", "-w", "2");
        assertEquals(1, count(output, "run=succeeded"), output);
        // warmups + 1 iterations, each one a call of run_map
        assertTrue(read(".logs/0_IdentityHashCode_map.result.all").contains("iteration=0;1;2"));
        assertTrue(output.contains("  throughput="), output);
    }

    @Test
    void garnorioRunsEveryInstance() throws Exception {
        String output = run("-ss", "Garnorio", "-i", "1");
        assertEquals(1, count(output, "Garnorio;sat-chain.cnf;<default>;run=succeeded"), output);
        assertEquals(1, count(output, "Garnorio;unsat-pigeonhole.cnf;<default>;run=succeeded"), output);
    }

    @Test
    void permutationsAndParametersReachTheCommandLine() throws Exception {
        // -p adds one parameter with its spaces kept, while -ps splits at spaces. Two parameters
        // under profile zerosingleall give 4 runs: none, each one alone, and both, the last being
        // #3. Every command also carries the fixed parameters.
        String output = run("-ss", "Echo", "-i", "1", "-pp", "zerosingleall", "-p", "-Dwhole=1 -Dsecond=2", "-ps", "-Xint",
                "-fp", "-Dfixed=1", "-fps", "-Dfixed2=2 -Dfixed3=3");
        assertEquals(4, count(output, "run=succeeded"), output);
        assertTrue(output.contains("#3 [-Dwhole=1 -Dsecond=2 -Xint] runs=1"), output);
        String log = read(".logs/3_Echo_Hello_world.log");
        assertTrue(log.contains("-Dfixed=1 -Dfixed2=2 -Dfixed3=3 -Djava.io.tmpdir="), log);
        assertTrue(log.contains("-Dwhole=1 -Dsecond=2 -Xint -classpath"), log);

        // Profile single plus included size 2 gives the two one-parameter subsets and the pair, 3
        // runs with the pair as #2.
        output = run("-ss", "Echo", "-i", "1", "-pp", "single", "-ip", "2", "-ps", "-Xint -XX:+UseSerialGC");
        assertEquals(3, count(output, "run=succeeded"), output);
        assertTrue(output.contains("#2 [-Xint -XX:+UseSerialGC] runs=1"), output);
    }

    @Test
    void memoryPressureCalibratesDumpsAndReadsSizes() throws Exception {
        File sizes = dir.resolve("sizes.txt").toFile();
        String output = run("-ss", "Echo", "-i", "1", "-mp", "1.5," + sizes);
        assertTrue(output.contains("calibrating memory pressure for Echo.Hello_world"), output);
        Matcher matcher = Pattern.compile("Echo.Hello_world=(\\d+)").matcher(Files.readString(sizes.toPath()));
        assertTrue(matcher.find());
        // The heap limit is the calibrated size times the factor, rounded up: 1001 × 1.5 = 1501.5
        // gives -Xmx1502.
        String xmx = "-Xmx" + (long) Math.ceil(Long.parseLong(matcher.group(1)) * 1.5);
        assertTrue(read(".logs/0_Echo_Hello_world.log").contains(xmx));

        // The sizes file now exists, so this run reads it instead of calibrating and gets the same
        // limit.
        output = run("-ss", "Echo", "-i", "1", "-mp", "1.5," + sizes);
        assertFalse(output.contains("calibrating"), output);
        assertTrue(output.contains("run=succeeded"), output);
        assertTrue(read(".logs/0_Echo_Hello_world.log").contains(xmx));
    }

    @Test
    void testMetricAndCleanupCommandsRun() throws Exception {
        Path script = dir.resolve("cmd.sh");
        // Each call appends its name and arguments to calls and prints PASSED and 42.
        Files.writeString(script, "echo \"$0 $*\" >> " + dir.resolve("calls") + "; echo PASSED; echo 42\n");
        String output = run("-ss", "Echo", "-i", "1", "-tc", "bash " + script + " test", "-mc", "bash " + script + " metric",
                "-mc", "echo second", "-ccc", "bash " + script + " cleanup");
        assertTrue(output.contains("Echo;Hello_world;<default>;test=succeeded"), output);
        assertTrue(read(".logs/0_Echo_Hello_world.log").contains("test=succeeded"));
        assertTrue(read("results.xml").contains("<Test>succeeded</Test>"));
        String calls = Files.readString(dir.resolve("calls"));
        // The test command gets the log directory, the run id and suite.benchmark appended, the
        // metric command gets the run's log file, and the cleanup command gets the id.
        assertTrue(calls.contains(" test " + out().resolve(".logs") + " 0 Echo.Hello_world"), calls);
        assertTrue(calls.contains(" metric " + out().resolve(".logs/0_Echo_Hello_world.log")), calls);
        assertTrue(calls.contains(" cleanup 0"), calls);
        String global = read(".logs/0_Echo_Hello_world.result.global");
        // Metric outputs land in .result.global in command order, with the second echo printing
        // the log path it was given.
        assertTrue(global.contains("PASSED\n42\nsecond " + out().resolve(".logs/0_Echo_Hello_world.log")), global);
    }

    @Test
    void referenceRunsFirst() throws Exception {
        String reference = System.getProperty("java.home") + "/bin/java";
        // A reference executable adds configuration #0 with no parameters, run with that
        // executable ahead of the others: 3 runs in all.
        String output = run("-ss", "Echo", "-i", "1", "-re", reference, "-ps", "-Xint");
        assertEquals(3, count(output, "run=succeeded"), output);
        assertTrue(output.contains("#0 [reference] runs=1"), output);
        assertTrue(read(".logs/0_Echo_Hello_world.log").contains("parameters=\n"));
        assertTrue(read(".logs/0_Echo_Hello_world.log").startsWith("command=" + reference + " -agentpath:"));
        assertTrue(read(".logs/1_Echo_Hello_world.log").startsWith("command=java -agentpath:"));
    }

    @Test
    void failedRunReleasesItsExclusiveResources() throws Exception {
        // user.home points into the temporary folder, so the resources file checked below belongs
        // to this run alone.
        String output = run(new String[] { "-Duser.home=" + dir }, "-ss", "SPECjbb", "-e", "/nonexistent/java");
        assertEquals(1, exitCode, output);
        assertTrue(output.contains("Cannot run program \"/nonexistent/java\""), output);
        // After the failed start, the resources file is left empty.
        assertEquals("", Files.readString(dir.resolve(".benchmarkexecutor/resources")));
    }

    @Test
    void outputLoggingAndFilterSettings() throws Exception {
        // first_id=1 makes ids start at 1, -mo false writes separate .out and .err files, -ll
        // warning hides INFO lines, and an until time in the past lets only one of the two
        // iterations run.
        String output = run(new String[] { "-ea", "-Dbenchmarkexecutor.first_id=1" }, "-ss", "Echo", "-i", "2", "-mo", "false",
                "-ll", "warning", "-u", "2000-01-01T00:00");
        assertEquals(1, count(output, "run=succeeded"), output);
        assertFalse(output.contains("INFO:"), output);
        assertFalse(out().resolve(".logs/0_Echo_Hello_world.log").toFile().exists());
        assertTrue(out().resolve(".logs/1_Echo_Hello_world.err").toFile().exists());
        assertTrue(read(".logs/1_Echo_Hello_world.out").contains("Hello_world"));

        // The ignored-prefix property drops the Hello_world run with -Xint, leaving only the run
        // without parameters.
        output = run(new String[] { "-Dbenchmarkexecutor.ignored_benchmarks.prefixes=Hello;-Xint" }, "-ss", "Echo", "-i", "1",
                "-ps", "-Xint");
        assertEquals(1, count(output, "run=succeeded"), output);
        assertFalse(output.contains("Echo;Hello_world;-Xint"), output);
    }

    @Test
    void badArgumentsRunNothing() throws Exception {
        // An unknown flag, a flag without a value, a non-boolean and a non-number each make
        // parsing fail.
        for (String[] args : new String[][] { { "-nope", "1" }, { "-ss" }, { "-f", "yes" }, { "-i", "x" } }) {
            String output = run(args);
            assertEquals(1, exitCode, output);
            assertEquals(1, output.trim().split("\n").length, output);
            // Parsing fails before mkdirs, so no output directory is left behind.
            assertFalse(out().toFile().exists());
        }
    }
}
