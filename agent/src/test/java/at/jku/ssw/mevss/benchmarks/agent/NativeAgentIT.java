/*
 * Checks the native agent end to end. run starts a child JVM with agent.so and points the three
 * agent result files F, B and A into a temporary directory. exec waits for the child and keeps its
 * stderr, and metrics parses a result file into a map. Each test passes agent options as system
 * properties, runs AgentWorkload from the test class path, and asserts on the exit code, the
 * validity word in F and the metrics in A and B.
 */
package at.jku.ssw.mevss.benchmarks.agent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs AgentWorkload in a child JVM with the built dist/resources/agent.so, as the executor does.
 */
class NativeAgentIT {
  /**
   * Absolute and ending in a separator, so that agent.so and agent.jar can be appended directly
   * and the same string serves as the agent's class-path-base.
   */
  private static final String RESOURCES = new File("resources").getAbsolutePath() + File.separator;
  private static final String NO_ITERATIONS = "-Dbenchmarkexecutor.agent.class="
      + "at.jku.ssw.mevss.benchmarks.agent.suites.NoIterationsBenchmarkAgent";

  @TempDir
  Path dir;

  /**
   * Stderr of the last child JVM, used as the assertion message and searched by the tests that
   * check the agent's log.
   */
  private String stderr;

  private int run(String... args) throws Exception {
    List<String> command = new ArrayList<>(Arrays.asList(
        System.getProperty("java.home") + "/bin/java",
        "-agentpath:" + RESOURCES + "agent.so=class-path-base=" + RESOURCES,
        "-Dbenchmarkexecutor.agent.result=" + dir.resolve("F"),
        "-Dbenchmarkexecutor.agent.result.best=" + dir.resolve("B"),
        "-Dbenchmarkexecutor.agent.result.all=" + dir.resolve("A")));
    command.addAll(Arrays.asList(args));
    return exec(command);
  }

  private int exec(List<String> command) throws Exception {
    File err = dir.resolve("err").toFile();
    // Both streams go to files rather than pipes, so the child never blocks on an undrained pipe
    // while waitFor runs.
    Process process = new ProcessBuilder(command).redirectError(err).redirectOutput(dir.resolve("out").toFile())
        .start();
    // A hanging child fails the test after 30 seconds instead of blocking the build.
    assertTrue(process.waitFor(30, TimeUnit.SECONDS), "child JVM timed out");
    stderr = Files.readString(err.toPath());
    return process.exitValue();
  }

  private String classPath() throws Exception {
    // The directory or jar that holds the test classes, and so AgentWorkload as well.
    return new File(NativeAgentIT.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
  }

  private Map<String, String> metrics(String file) throws Exception {
    Map<String, String> metrics = new HashMap<>();
    // Lines starting with # are skipped, and the key ends at the first '=', so a value may contain
    // further '=' signs: a=b=c gives key a and value b=c.
    for (String line : Files.readAllLines(dir.resolve(file)))
      if (!line.startsWith("#"))
        metrics.put(line.substring(0, line.indexOf('=')), line.substring(line.indexOf('=') + 1));
    return metrics;
  }

  private String result() throws Exception {
    return Files.readString(dir.resolve("F"));
  }

  @Test
  void measuresWholeRun() throws Exception {
    assertEquals(0, run(NO_ITERATIONS, "-cp", classPath(), "AgentWorkload"), stderr);
    assertEquals("valid", result());
    Map<String, String> all = metrics("A");
    // Without iterations the whole run is the only measurement, so the best and the all file must
    // agree.
    assertEquals(metrics("B"), all);
    assertTrue(Double.parseDouble(all.get("run_time")) > 0);
    assertTrue(Double.parseDouble(all.get("cpu_time")) > 0);
    assertTrue(all.containsKey("peak_memory_usage_heap"));
    assertTrue(all.containsKey("classes_loaded"));
    // three System.gc() calls in the measured run
    assertTrue(Long.parseLong(all.get("gc_pause_count")) >= 3, all.toString());
    assertTrue(Double.parseDouble(all.get("gc_pause_time")) > 0);
  }

  @Test
  void measuresEachCallOfTheIterationMethod() throws Exception {
    // main calls iterate three times, so three iterations are recorded, each metric holding
    // semicolon-separated values such as 0;1;2.
    assertEquals(0, run("-Dbenchmarkexecutor.agent.iterationimplementation=AgentWorkload.iterate", "-cp", classPath(),
        "AgentWorkload"), stderr);
    assertEquals("valid", result());
    Map<String, String> all = metrics("A");
    assertEquals("0;1;2", all.get("iteration"));
    // The best run_time is the smallest of the per-iteration values.
    double best = Arrays.stream(all.get("run_time").split(";")).mapToDouble(Double::parseDouble).min().getAsDouble();
    assertEquals(best, Double.parseDouble(metrics("B").get("run_time")));
    for (String count : all.get("gc_pause_count").split(";"))
      assertTrue(Long.parseLong(count) >= 1, all.get("gc_pause_count"));
  }

  @Test
  void timesOperations() throws Exception {
    assertEquals(0, run(NO_ITERATIONS, "-Dbenchmarkexecutor.agent.operationimplementation=op=AgentWorkload::operate",
        "-cp", classPath(), "AgentWorkload"), stderr);
    // operate sleeps 20 ms, so its time in seconds is at least 0.02.
    assertTrue(Double.parseDouble(metrics("A").get("op_time")) >= 0.02, metrics("A").toString());
  }

  @Test
  void invalidatesOnCreatedThrowable() throws Exception {
    // dotted names, as the executor passes them, and internal names
    for (String name : new String[] { "java.lang.IllegalStateException", "java/lang/IllegalStateException" }) {
      assertEquals(0, run(NO_ITERATIONS, "-Dbenchmarkexecutor.agent.invalidate_on=" + name, "-cp", classPath(),
          "AgentWorkload", "invalid"), stderr);
      // The workload only creates the exception and never throws it, so the run still exits 0
      // while the result is invalid.
      assertEquals("invalid", result(), name);
    }
  }

  @Test
  void logsExitOfAlreadyLoadedSystem() throws Exception {
    // The status passed to System.exit(3) reaches the test unchanged.
    assertEquals(3, run(NO_ITERATIONS, "-cp", classPath(), "AgentWorkload", "exit"));
    assertTrue(stderr.contains("# #################### java.lang.System::exit(3) ####################\n"
        + "# java.lang.System::exit("), stderr);
    assertTrue(stderr.contains("# AgentWorkload::main(AgentWorkload.java:"), stderr);
  }

  @Test
  void reportsDumpsExternalAndCustomMetrics() throws Exception {
    assertEquals(0, run(NO_ITERATIONS, "-Dbenchmarkexecutor.agent.dump_delay=0",
        "-Dbenchmarkexecutor.agent.metric_commands=answer,echo 42",
        "-Dbenchmarkexecutor.agent.reset=AgentWorkload.reset",
        "-Dbenchmarkexecutor.agent.flush=AgentWorkload.flush",
        "-Dbenchmarkexecutor.agent.getCustomMetrics=AgentWorkload.getCustomMetrics",
        "-cp", classPath(), "AgentWorkload"), stderr);
    Map<String, String> all = metrics("A");
    assertEquals("42", all.get("answer"));
    // reset at start, then the one flush at stop
    assertEquals("1", all.get("flushes"));
    // The dump written to stderr names the main thread.
    assertTrue(stderr.contains("\"main\" ("), stderr);

    // an empty list of metric commands still records the iteration
    Files.delete(dir.resolve("F"));
    assertEquals(0, run(NO_ITERATIONS, "-Dbenchmarkexecutor.agent.metric_commands=", "-cp", classPath(), "AgentWorkload"),
        stderr);
    // This holds only because F was deleted first, so a result left over from the first run cannot
    // satisfy it.
    assertEquals("valid", result());
  }

  @Test
  void liveMemorySearcherWritesLiveSizes() throws Exception {
    Path sizes = dir.resolve("sizes");
    // LiveMemorySearcher is loaded from agent.jar and starts the workload itself; it receives 0,
    // the sizes file and the main class, and writes one size per line.
    assertEquals(0, exec(Arrays.asList(System.getProperty("java.home") + "/bin/java", "-cp",
        RESOURCES + "agent.jar" + File.pathSeparator + classPath(),
        "at.jku.ssw.mevss.benchmarks.agent.livememory.LiveMemorySearcher", "0", sizes.toString(), "AgentWorkload")),
        stderr);
    List<String> lines = Files.readAllLines(sizes);
    assertTrue(lines.size() >= 2, lines.toString());
    // the last sample follows a GC after main, with the kept arrays (3 MB) still live
    assertTrue(Long.parseLong(lines.get(lines.size() - 1)) > 3000000, lines.toString());
  }
}
