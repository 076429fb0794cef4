/*
 * Runs each selected benchmark of each available suite as a separate JVM process, once per
 * configured parameter permutation and iteration, and repeats whole passes until a deadline.
 * execute walks suites and benchmarks and fills the instance fields (suite, benchmark,
 * configuration, params, commands, wait) that run then reads to build each command line, classify
 * the outcome, run tests and metrics, and append an Execution element to results.xml. lock and
 * unlock bracket each benchmark with a cross-process reservation of its exclusive resources. These
 * are kept as a semicolon-separated list in a file under the user's home directory, guarded by a
 * file lock. results collects, across all passes, the per-suite benchmarks with their
 * configurations and the metrics of successful runs.
 */
package at.jku.ssw.mevss.benchmarks;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Stream;

public class BenchmarkExecutor {
  /**
   * Resolved against the working directory once, when the class is initialised.
   */
  private static final String RESOURCES_DIRECTORY = toAbsolutePath("." + File.separator + "resources" + File.separator);
  private static final Logger LOGGER = Logger.getLogger(BenchmarkExecutor.class.getName());
  /**
   * Marker searched for in a run's stdout and stderr to classify it as crashed.
   */
  private static final String CRASH_INDICATOR = "# A fatal error has been detected by the Java Runtime Environment";
  /**
   * Marker that, together with a non-zero exit value, makes a run count as crashed_with_known_bug
   * instead of crashed.
   */
  private static final String KNOWN_VM_BUG = "PSParallelCompact::IsAliveClosure::do_object_b(oopDesc*)";
  private final Settings settings;
  public final Results results;
  private File xmlExecutionOverviewFile;
  /**
   * Running execution id shared by all benchmarks, configurations and passes and never reset. It
   * prefixes every log file name and replaces $benchmarkexecutor_id in commands.
   */
  private int id = 0;
  /**
   * This field and the ones below are set by execute for the current benchmark and configuration
   * before each call to run, which reads them instead of taking arguments.
   */
  private BenchmarkSuite suite;
  private Benchmark benchmark;
  private BenchmarkConfiguration configuration;
  private String[] benchmarkParameters;
  private String[] specParams;
  private String[] params;
  private String[] benchmarkClassPath;
  private String[] benchmarkSystemProps;
  private String benchmarkMainClass;
  private String[] benchmarkInputParams;
  private String[] benchmarkPrepareCmd;
  private String[] benchmarkCleanupCmd;
  /**
   * Minimum duration of one iteration in milliseconds; run sleeps away whatever time an iteration
   * did not use.
   */
  private long wait;
  /**
   * Per-user directory shared by every executor process of that user, so resource reservations
   * coordinate across concurrent processes.
   */
  private static final File LOCK_DIR = new File(System.getProperty("user.home") + File.separator + ".benchmarkexecutor");
  private static final File LOCK = new File(LOCK_DIR + File.separator + "lock");
  private static final File RESOURCES = new File(LOCK_DIR + File.separator + "resources");

  private static String toAbsolutePath(String path) {
    return new File(path).getAbsolutePath();
  }

  public BenchmarkExecutor(Settings settings) {
    this.settings = settings;
    this.results = new Results();
    // Only the path is set here; execute creates the file and writes to it.
    this.xmlExecutionOverviewFile = new File(settings.outputDirectory + File.separator + "results.xml");
  }

  public void execute() throws IOException, InterruptedException {
    BenchmarkAgent.init(RESOURCES_DIRECTORY);
    BenchmarkSuiteFactory benchSuiteFactory = new BenchmarkSuiteFactory(RESOURCES_DIRECTORY, settings.executable, settings.fast,
        settings);
    // Fixed parameters are flattened once and reused for every benchmark and every pass.
    benchmarkParameters = getParameterArray(settings.fixedParameter.toArray(new String[settings.fixedParameter.size()]));

    String info = "Available suites:\n==========\n";
    for (String sn : benchSuiteFactory.getSuiteNames()) {
      info += "\n" + sn + ":";
      for (String bn : benchSuiteFactory.getSuite(sn).getBenchmarks()) {
        info += " " + bn;
      }
    }
    LOGGER.info(info);

    // createNewFile leaves an existing file untouched, and all writers open in append mode, so the
    // header is appended after any earlier content.
    xmlExecutionOverviewFile.createNewFile();
    try (FileWriter fr = new FileWriter(xmlExecutionOverviewFile, true); BufferedWriter out = new BufferedWriter(fr);) {
      out.write("<?xml version=\"1.0\"?>\n");
      out.write("<?xml-stylesheet type=\"text/xsl\" href=\"results.xsl\"?>\n");
      out.write("<Executions>\n");
    }
    try {
      // Files.copy without replace options fails when the stylesheet already exists in the output
      // directory; any failure only logs a warning.
      Files.copy(Paths.get("resources", "results.xsl"), Paths.get(xmlExecutionOverviewFile.getParent(), "results.xsl"));
    } catch (Exception e) {
      LOGGER.warning("Could not copy .xsl file");
    }

    long ms;
    // Each pass runs at least once, and a new pass starts only if one more pass of the same length
    // would end before untilTime. Example: with a deadline 100 s after the start and 40 s passes,
    // the check after the first pass gives 40+40 < 100, so a second pass runs; after it, 80+40 ≥
    // 100, so the loop stops.
    do {
      long start = System.currentTimeMillis();
      for (String sn : benchSuiteFactory.getSuiteNames()) {
        suite = benchSuiteFactory.getSuite(sn);
        if (!suite.isAvailable()) {
          continue;
        }

        benchmarkClassPath = suite.getClassPath();
        for (String bn : suite.getBenchmarks()) {
          // A benchmark runs if the suite and benchmark filters select it and it isn't ignored by
          // a prefix entry without parameters.
          if (doExecute(settings.suite, sn, settings.benchmark, bn) && !isIgnoredBenchmark(suite.getName(), bn)) {
            // The exclusive resources stay held until unlock below, which also runs when a run
            // throws, so that no entry stays in the shared resources file to block other processes.
            lock(suite, bn);
            try {
              benchmarkSystemProps = suite.getSystemProperties(bn);

              // Get-or-create keeps one Benchmark per suite and name, so later passes add
              // executions to the same object.
              Map<String, Benchmark> benchmarks = results.benchmarks.get(suite.getName());
              if (benchmarks == null) {
                benchmarks = new HashMap<>();
                results.benchmarks.put(suite.getName(), benchmarks);
              }

              benchmark = benchmarks.get(bn);
              if (benchmark == null) {
                benchmark = new Benchmark(suite.getName(), bn);
                benchmarks.put(bn, benchmark);
              }

              LOGGER.log(Level.INFO, "executing benchmark '" + suite.getName() + "." + benchmark.getName() + "'");
              benchmarkPrepareCmd = suite.getPrepareCommand(bn, settings.warmups);
              benchmarkCleanupCmd = suite.getCleanupCommand(bn);

              // getWaitTime is in seconds; for example 5 becomes 5000 ms.
              wait = suite.getWaitTime(bn) * 1000L;

              // Reset for each benchmark, then the arguments from each specific-parameter provider
              // are concatenated in list order.
              specParams = new String[0];
              for (BenchmarkSpecificParameters specificParams : settings.specificParameters) {
                specParams = ArraysUtil.merge(String.class, new String[][] { specParams, specificParams
                    .get(settings.executable, suite, benchmark.getName(), benchmarkParameters, settings.timeout, settings.forceLoudProcesses) });
              }

              benchmarkMainClass = suite.getMainClass();
              benchmarkInputParams = suite.getParameters(bn, settings.warmups);

              // Configuration ids count from 0 for each benchmark. The reference run takes 0 when
              // a reference executable is set, and skipped permutations use no id because continue
              // comes before the increment.
              int benchmarkParamsID = 0;
              if (settings.referenceExecutable != null) {
                // The reference configuration runs with no permutation parameters.
                params = new String[0];
                configuration = benchmark.getConfiguration(benchmarkParamsID++, new String[] {}, true);

                LOGGER.log(Level.INFO, "executing benchmark '" + suite.getName() + "." + benchmark.getName() + "' reference");
                run();
              }

              for (String[] paramSetting : settings.parameterPermutations) {
                if (isIgnoredBenchmark(suite.getName(), bn, paramSetting)) {
                  continue;
                }

                params = getParameterArray(paramSetting);
                configuration = benchmark.getConfiguration(benchmarkParamsID++, paramSetting, false);

                LOGGER.log(Level.INFO, "executing benchmark '" + suite.getName() + "." + benchmark.getName() + "' with parameters '"
                    + configuration.getParamsString() + "'");
                run();
              }
            } finally {
              unlock(suite, bn);
            }
          }
        }
      }
      ms = System.currentTimeMillis() - start;
      LOGGER.log(Level.INFO, "macro iteration took " + (ms * 1.0 / 1000.0) + "s");
    } while (System.currentTimeMillis() + ms < settings.untilTime);
    // The closing tag is written only when the loop finishes normally; if it throws, results.xml
    // stays unclosed.
    try (FileWriter fr = new FileWriter(xmlExecutionOverviewFile, true); BufferedWriter out = new BufferedWriter(fr);) {
      out.write("</Executions>");
    }
  }

  /**
   * Empty filter lists select everything. When both lists are given, a benchmark runs if either
   * its suite or its own name matches, case-insensitively. For example, suites [A] and benchmarks
   * [x] runs all of A plus x from any suite.
   */
  private static boolean doExecute(List<String> suiteSettings, String suiteName, List<String> benchmarkSettings, String bn) {
    if (suiteSettings.size() == 0 && benchmarkSettings.size() == 0) {
      return true;
    }
    if (suiteSettings.size() > 0 && benchmarkSettings.size() == 0) {
      return containsIgnoreCase(suiteSettings, suiteName);
    }
    if (suiteSettings.size() == 0 && benchmarkSettings.size() > 0) {
      return containsIgnoreCase(benchmarkSettings, bn);
    }
    if (suiteSettings.size() > 0 && benchmarkSettings.size() > 0) {
      return containsIgnoreCase(suiteSettings, suiteName) || containsIgnoreCase(benchmarkSettings, bn);
    }

    // Unreachable, because the four checks above cover every combination of empty and non-empty
    // lists.
    assert false;
    return false;
  }

  private static boolean containsIgnoreCase(Iterable<String> it, String str) {
    for (String s : it) {
      if (s.equalsIgnoreCase(str)) {
        return true;
      }
    }
    return false;
  }

  /**
   * The property holds space-separated prefixes matched case-sensitively against the benchmark
   * name. Entries that contain ';' apply only to some parameters, so they are left to the
   * three-argument overload.
   */
  private static boolean isIgnoredBenchmark(String suiteName, String bn) {
    String ignoredPrefixes = System.getProperty("benchmarkexecutor.ignored_benchmarks.prefixes");
    if (ignoredPrefixes != null) {
      for (String ip : ignoredPrefixes.split(" ")) {
        ip = ip.trim();
        if (ip.length() > 0 && bn.startsWith(ip) && !ip.contains(";")) {
          return true;
        }
      }
    }

    return false;
  }

  /**
   * An entry "prefix;p1;p2" ignores a permutation of a matching benchmark if any of its parameters
   * contains p1 or p2 as a substring. An entry with no ';' ignores every permutation. Example:
   * "fo;G1" with benchmark "fop" and parameter "-XX:+UseG1GC" is ignored.
   */
  private static boolean isIgnoredBenchmark(String suiteName, String bn, String[] params) {
    String ignoredPrefixes = System.getProperty("benchmarkexecutor.ignored_benchmarks.prefixes");
    if (ignoredPrefixes != null) {
      for (String ip : ignoredPrefixes.split(" ")) {
        String[] parts = ip.trim().split(";");
        if (parts[0].length() > 0 && bn.startsWith(parts[0].trim())) {
          if (parts.length <= 1) {
            return true;
          }

          for (int i = 1; i < parts.length; i++) {
            String param = parts[i];
            if (Arrays.stream(params).anyMatch(p -> p.contains(param))) {
              return true;
            }
          }
        }
      }
    }

    return false;
  }

  /**
   * A setting that starts with "@@" becomes one argument, with the rest trimmed, so "@@-Dx=a b"
   * gives "-Dx=a b". Other settings are split on single spaces, and the empty pieces left by
   * repeated spaces are dropped, so "-Xmx1g  -Xms1g" gives two arguments.
   */
  private static String[] getParameterArray(String[] setting) {
    List<String> parameters = new ArrayList<>();
    for (String param : setting) {
      if (param.startsWith("@@")) {
        param = param.substring(2).trim();
        if (param.length() > 0) {
          parameters.add(param);
        }
      } else {
        for (String p : param.split(" ")) {
          if (p.length() > 0) {
            parameters.add(p);
          }
        }
      }
    }
    return parameters.toArray(new String[parameters.size()]);
  }

  /** @return the next execution id */
  private int run() throws IOException, InterruptedException {
    // Runs settings.iterations iterations of the current configuration. With
    // benchmarkexecutor.first_id set, iterations whose id is below it are skipped but still
    // advance id, so later ids keep their numbering.
    boolean keepFiles = false;
    // with assertions enabled, the output of successful runs is kept
    assert keepFiles = true;

    boolean stop = false;
    String firstIdProp = System.getProperty("benchmarkexecutor.first_id");
    int firstId = (firstIdProp != null ? Integer.parseInt(firstIdProp) : 0);
    int timeouts = 0;
    // stop ends only the remaining iterations of this configuration; execute continues with the
    // next one.
    for (int i = 0; i < settings.iterations && !stop; i++) {
      if (id < firstId) {
        id++;
        continue;
      }

      LOGGER.log(Level.INFO, "executing benchmark '" + suite.getName() + "." + benchmark.getName() + "' with parameters '"
          + configuration.getParamsString() + "' #" + i);

      // Line printed to stdout as "suite;benchmark;params", with "<default>" when there are no
      // parameters; the run and test outcomes are printed later with the same prefix.
      String out = suite.getName() + ";" + benchmark.getName() + ";"
          + Arrays.stream(params).reduce((a, b) -> a + " " + b).orElse("<default>").trim();
      System.out.println(out);
      System.out.flush();

      String executionElem = "<Execution suite=\"" + suite.getName() + "\" benchmark=\"" + benchmark.getName() + "\" parameters=\""
          + Arrays.stream(params).reduce((a, b) -> a + " " + b).orElse("default").trim() + "\">\n";

      // The prepare command runs before every iteration, quiet unless forceLoudProcesses is set.
      ProcessExecutor.execute(!settings.forceLoudProcesses, benchmarkPrepareCmd);

      String logFileName = settings.outputLogDirectory + File.separator + id + "_" + suite.getName() + "_" + benchmark.getName();
      File logFile = new File(logFileName + ".log");
      File stdOut = new File(logFileName + ".out");
      // With merged output, stdout and stderr share the .out file, and deleting either removes it.
      File stdErr = (settings.mergeOutput ? stdOut : new File(logFileName + ".err"));
      File agentOut = new File(logFileName + ".result");
      File agentOutBest = new File(logFileName + ".result.best");
      File agentOutAll = new File(logFileName + ".result.all");
      File agentOutGlobal = new File(logFileName + ".result.global");
      File testFile = new File(logFileName + ".test");
      File testErrFile = new File(logFileName + ".test.err");
      File metricErrFile = new File(logFileName + ".metrics.err");

      long benchmarkTimeLimit;
      String[] command;
      String executable = configuration.isReference() ? settings.referenceExecutable : settings.executable;
      String[] hookOnOutOfMemoryError = new String[] {};
      // On OutOfMemoryError the JVM writes "invalid" into the agent result file and then kills
      // itself with signal 9.
      if (settings.allowOOM) {
        hookOnOutOfMemoryError = ArraysUtil.append(String.class, hookOnOutOfMemoryError, "-XX:OnOutOfMemoryError=echo invalid > "
            + agentOut + " && kill -9 %p");
      }
      // A launcher gets the main class first, then its inputs, the timeout in seconds and the
      // executable, followed by JVM options and a boot class path. It gets twice the time limit,
      // which leaves room for the JVM it starts. Otherwise the JVM command line is built directly.
      if (suite.isLauncher()) {
        command = ArraysUtil.merge(String.class,
            new String[][] { { benchmarkMainClass }, benchmarkInputParams,
                { String.valueOf(settings.timeout / 1000L), executable },
                BenchmarkAgent.getAgentParameterString(agentOutBest, agentOutAll, agentOut, true, settings.timeout),
                hookOnOutOfMemoryError, benchmarkParameters, specParams, params,
                { "-Xbootclasspath/a:" + ArraysUtil.toString(File.pathSeparatorChar, benchmarkClassPath) }, benchmarkSystemProps });
        benchmarkTimeLimit = settings.timeout * 2L;
      } else {
        command = ArraysUtil.merge(String.class,
            new String[][] { { executable },
                BenchmarkAgent.getAgentParameterString(agentOutBest, agentOutAll, agentOut, !suite.deploysCallback(), settings.timeout),
                hookOnOutOfMemoryError, benchmarkParameters, specParams, params,
                { "-classpath", ArraysUtil.toString(File.pathSeparatorChar, benchmarkClassPath) }, benchmarkSystemProps,
                { benchmarkMainClass }, benchmarkInputParams });
        benchmarkTimeLimit = settings.timeout;
      }

      // Substitute $benchmarkexecutor_id
      String idString = String.valueOf(id);
      // Substitution happens on the final command, so any source of arguments may contain the
      // placeholder.
      command = Stream.of(command).map(p -> p.replace("$benchmarkexecutor_id", idString)).toArray(String[]::new);

      try (FileWriter fr = new FileWriter(logFile); BufferedWriter br = new BufferedWriter(fr);) {
        // Arguments containing spaces are quoted in the log, so the logged command can be read
        // back as separate arguments.
        br.write("command=" + ArraysUtil.toString(Arrays.stream(command).map(s -> s.contains(" ") ? "\"" + s + "\"" : s).toArray(String[]::new)) + System.lineSeparator());
        br.write("suite=" + suite.getName() + System.lineSeparator());
        br.write("benchmark=" + benchmark.getName() + System.lineSeparator());
        br.write("fixed_parameters=" + ArraysUtil.toString(benchmarkParameters) + System.lineSeparator());
        br.write("specific_parameters=" + ArraysUtil.toString(specParams) + System.lineSeparator());
        br.write("parameters=" + ArraysUtil.toString(params) + System.lineSeparator());
      }

      System.gc();
      // The deadline for the wait is taken before launching, so wait covers the whole iteration,
      // including tests, metrics and cleanup.
      long until = System.currentTimeMillis() + wait;
      ProcessExecutor.Result result = ProcessExecutor.execute(false, ".", benchmarkTimeLimit, stdOut, stdErr, command);


      boolean deleteOutAndErrFiles;
      String runResult;
      boolean doTest;
      // The checks run in order: known VM bug, timeout, crash, failure, success. A crash means
      // there is no agent result, a crash banner appears in the output, or the result reads
      // neither "valid" nor "invalid", with "crashed" assumed when it can't be read. A failure
      // means "invalid" or a non-zero exit value.
      if (result.exitValue != 0 && FileUtil.contains(new File[] { result.out, result.err }, KNOWN_VM_BUG)) {
        runResult = "crashed_with_known_bug";
        LOGGER.log(Level.WARNING, "Benchmark execution encountered known VM bug! (id=" + id + ")");
        deleteOutAndErrFiles = false;
        doTest = false;
      } else if (result.timeout) {
        runResult = "timeout";
        LOGGER.log(Level.SEVERE, "Benchmark execution timed out! (id=" + id + ")");
        timeouts++;
        // Stops after timeouts reach 20% of the iterations. With 10 iterations the second timeout
        // stops; with 3 iterations (0.6) the first one does.
        stop = (timeouts >= 0.2 * settings.iterations);
        deleteOutAndErrFiles = false;
        doTest = false;
      } else if (!agentOut.exists() || FileUtil.contains(new File[] { result.out, result.err }, CRASH_INDICATOR)
          || !Stream.of("valid", "invalid").anyMatch(s -> s.equals(FileUtil.readAllSilently(agentOut, "crashed")))) {
        runResult = "crashed";
        LOGGER.log(Level.SEVERE, "Benchmark execution crashed! (id=" + id + ")");
        deleteOutAndErrFiles = false;
        doTest = false;
        // An out-of-memory crash stops the remaining iterations, since repeating the same
        // configuration would hit the same error.
        if (FileUtil.contains(new File[] { result.out, result.err }, "java.lang.OutOfMemoryError")) {
          stop = true;
        }
      } else if (!FileUtil.readAll(agentOut).equals("valid") || result.exitValue != 0) {
        runResult = "failed";
        LOGGER.log(Level.WARNING, "Benchmark execution failed! (id=" + id + ")");
        deleteOutAndErrFiles = false;
        doTest = true;
        // A failed run is still tested, but no later iteration of this configuration runs.
        stop = true;
      } else {
        runResult = "succeeded";
        BenchmarkResult benchmarkResult = new BenchmarkResult(true);
        try {
          // If the best-result log can't be read, only a warning is logged, and the execution is
          // still recorded with whatever was read.
          BenchmarkAgent.readLogFromFile(benchmarkResult, agentOutBest);
        } catch (IOException e) {
          LOGGER.log(Level.WARNING, e.toString());
        }
        // Output files are deleted only for successful runs, and only when assertions are
        // disabled.
        deleteOutAndErrFiles = !keepFiles;
        doTest = true;

        configuration.addExecution(benchmarkResult);
        results.metrics.addAll(benchmarkResult.getMetrics());
      }

      try (FileWriter fr = new FileWriter(logFile, true); BufferedWriter br = new BufferedWriter(fr);) {
        br.write("full_run_time=" + (result.fullRuntime * 1.0 / 1000.0) + "\n");
        br.write("result=" + runResult + "\n");
      }
      System.out.println(out + ";run=" + runResult);
      System.out.flush();

      executionElem += "<Run>" + runResult + "</Run>\n";

      boolean deleteTestFiles;
      // Tests run only for failed or successful runs and only when a test command is configured.
      // The command gets the log directory, the id and "suite.benchmark".
      if (!doTest || settings.testCommand == null) {
        deleteTestFiles = false;
      } else {
        String testStr = null;
        final ProcessExecutor.Result testResult = ProcessExecutor.execute(false, ".", settings.testTimeout, testFile, testErrFile, ArraysUtil.merge(
            String.class, new String[][] { settings.testCommand, { settings.outputLogDirectory, String.valueOf(id), suite.getName() + "." + benchmark.getName() } }));

        if (testResult.timeout) {
          deleteTestFiles = false;
          LOGGER.log(Level.SEVERE, "Benchmark test timed out! (id=" + id + ")");
          testStr = "timeout";
        } else if (FileUtil.contains(new File[] { testFile }, "UNABLE")) {
          deleteTestFiles = !keepFiles;
          testStr = "unable";
        } else if (FileUtil.contains(new File[] { testFile }, "FAILED") || !FileUtil.contains(new File[] { testFile }, "PASSED")) {
          deleteTestFiles = false;
          deleteOutAndErrFiles = false;
          LOGGER.log(Level.SEVERE, "Benchmark test failed! (id=" + id + ")");
          testStr = "failed";
        } else {
          deleteTestFiles = !keepFiles;
          testStr = "succeeded";
        }

        try (FileWriter fr = new FileWriter(logFile, true); BufferedWriter br = new BufferedWriter(fr);) {
          br.write("test=" + testStr + "\n");
        }
        System.out.println(out + ";test=" + testStr);
        System.out.flush();

        executionElem += "<Test>" + testStr + "</Test>";
      }

      executionElem += "</Execution>";

      // Each execution is appended as soon as it finishes, so results.xml grows while the pass
      // runs.
      try (FileWriter fr = new FileWriter(xmlExecutionOverviewFile, true); BufferedWriter br = new BufferedWriter(fr);) {
        br.write(executionElem);
      }

      // run metric processes
      for (String[] metricCommand : settings.metricCommand) {
        ProcessExecutor.execute(false, ".", settings.metricTimeout, agentOutGlobal, metricErrFile,
            ArraysUtil.append(String.class, metricCommand, logFile.toString()));
      }

      if (deleteOutAndErrFiles) {
        result.out.delete();
        result.err.delete();
      }
      if (deleteTestFiles) {
        testFile.delete();
        testErrFile.delete();
      }

      // The agent's result file is deleted whatever the outcome; the .best and .all files stay.
      agentOut.delete();

      if (benchmarkCleanupCmd != null) {
        ProcessExecutor.execute(true, benchmarkCleanupCmd);
      }

      if (settings.customCleanupCommand != null) {
        ProcessExecutor.execute(true, ArraysUtil.merge(String.class, new String[][] { settings.customCleanupCommand, { String.valueOf(id) } }));
      }

      // Incremented only for iterations actually executed; skipped ones were counted above.
      id++;

      // Pads the iteration up to wait milliseconds when it finished early.
      long sleep = until - System.currentTimeMillis();
      if (sleep > 0) {
        Thread.sleep(sleep);
      }
    }

    return id;
  }

  /**
   * Under the file lock, the requested resources are appended to the shared list only when none of
   * them is already listed. On a conflict the file lock is released and the call retries every 10
   * s with no limit. Only I/O errors count as retries, and the eleventh one is rethrown.
   */
  private static void lock(BenchmarkSuite bs, String bn) throws IOException, InterruptedException {
    String[] resources = bs.getExclusiveResources(bn);
    if (resources == null || resources.length == 0) {
      return;
    }

    int retries = 0;
    while (true) {
      ensureLockExists();

      try (RandomAccessFile raf = new RandomAccessFile(LOCK, "rw"); FileLock fl = raf.getChannel().lock();) {
        // An empty file splits into one empty entry, which ends up as a leading ';' once resources
        // are appended.
        String[] rscs = FileUtil.readAll(RESOURCES).split(";");
        if (Stream.of(rscs).filter(r -> Stream.of(resources).anyMatch(resource -> r.equals(resource))).count() == 0) {
          try (BufferedWriter out = new BufferedWriter(new FileWriter(RESOURCES))) {
            out.write(Stream.of(rscs, resources).flatMap(r -> Stream.of(r)).reduce((x, y) -> x + ";" + y).orElse(""));
          }
          return;
        }
        // Conflict: some resource is held by another process, retry later
      } catch (IOException e) {
        if (retries++ >= 10) {
          throw new IOException(e);
        }
      }

      Thread.sleep(10000);
    }
  }

  /**
   * Removes every list entry equal to one of this benchmark's resources, whichever process wrote
   * it, and retries after I/O errors every 1 s up to the same limit as lock.
   */
  private static void unlock(BenchmarkSuite bs, String bn) throws IOException, InterruptedException {
    String[] resources = bs.getExclusiveResources(bn);
    if (resources == null || resources.length == 0) {
      return;
    }

    int retries = 0;
    while (true) {
      ensureLockExists();

      try (RandomAccessFile raf = new RandomAccessFile(LOCK, "rw"); FileLock fl = raf.getChannel().lock();) {
        String[] rscs = FileUtil.readAll(RESOURCES).split(";");
        try (BufferedWriter out = new BufferedWriter(new FileWriter(RESOURCES))) {
          out.write(Stream.of(rscs).filter(r -> !Stream.of(resources).anyMatch(resource -> r.equals(resource))).reduce((x, y) -> x + ";" + y).orElse(""));
        }

        return;
      } catch (IOException e) {
        if (retries++ >= 10) {
          throw new IOException(e);
        }
      }

      Thread.sleep(1000);
    }
  }

  /**
   * Called before each locking attempt; createNewFile leaves a file that another process created
   * in the meantime untouched.
   */
  private static void ensureLockExists() throws IOException {
    if (!LOCK_DIR.exists()) {
      LOCK_DIR.mkdirs();
    }
    if (!LOCK.exists()) {
      LOCK.createNewFile();
    }
    if (!RESOURCES.exists()) {
      RESOURCES.createNewFile();
    }
  }
}
