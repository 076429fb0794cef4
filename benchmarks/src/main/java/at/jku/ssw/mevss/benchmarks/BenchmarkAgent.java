/*
 * Locates the native agent library and builds the JVM arguments that load it with result paths and
 * options. It also parses the key=value metric logs into BenchmarkResult objects. init stores the
 * agent directory in static state that getAgentParameterString reads, so init must run first.
 */
package at.jku.ssw.mevss.benchmarks;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.io.Writer;

public class BenchmarkAgent {

    private static String directory = null;

    public static void init(String directory) {
        // Keeps only the text after the first colon, so "agent:/opt/bench" becomes "/opt/bench".
        // Only the parameter is reassigned here, not the field.
        if (directory.contains(":")) {
            directory = directory.substring(directory.indexOf(':') + 1);
        }

        // The stored field always ends with the platform separator.
        if (!directory.endsWith(File.separator)) {
            BenchmarkAgent.directory = directory + File.separator;
        } else {
            BenchmarkAgent.directory = directory;
        }
    }

    public static String getDirectory() {
        return directory;
    }

    public static String[] getAgentParameterString(File resultPathBest, File resultPathAll, File resultPath, boolean disableMeasurements, long metricDumpDelay) {
        File agentFile = new File(getDirectory() + File.separator + "agent." + getExtension());

        // The file name comes from getExtension, so an unrecognised operating system looks for
        // "agent.?".
        if (!agentFile.exists()) {
            throw new RuntimeException("Cannot find agent library at location " + agentFile);
        }

        // Marks the library executable for every user, not just the owner.
        agentFile.setExecutable(true, false);

        String[] arguments = new String[] {
                "-agentpath:" + agentFile + "=class-path-base=" + directory
        };

        if (disableMeasurements) {
            arguments = ArraysUtil.append(String.class, arguments, "-Dbenchmarkexecutor.agent.class=at.jku.ssw.mevss.benchmarks.agent.suites.NoIterationsBenchmarkAgent");
        }

        // Converts milliseconds to seconds, subtracts 10 and floors the result at zero: 25000
        // gives "15.0" and 5000 gives "0.0".
        if (metricDumpDelay > 0) {
            double delay = 1.0 * metricDumpDelay / 1000.0;
            delay = Math.max(0, delay - 10);
            arguments = ArraysUtil.append(String.class, arguments, "-Dbenchmarkexecutor.agent.dump_delay=" + delay);
        }

        arguments = ArraysUtil.append(String.class, arguments, "-Dbenchmarkexecutor.agent.result=" + resultPath);
        arguments = ArraysUtil.append(String.class, arguments, "-Dbenchmarkexecutor.agent.result.best=" + resultPathBest);
        arguments = ArraysUtil.append(String.class, arguments, "-Dbenchmarkexecutor.agent.result.all=" + resultPathAll);

        return arguments;
    }

    private static String getExtension() {
        String os = System.getProperty("os.name").toLowerCase();

        if (os.contains("windows")) {
            return "dll";
        } else if (os.contains("mac")){
            return "dylib";
        } else if (os.contains("linux")) {
            return "so";
        } else {
            return "?";
        }
    }

    public static void readLogFromFile(BenchmarkResult result, File file) throws IOException {
        readLog(result, null, new FileReader(file));
    }

    public static void readLogFromString(BenchmarkResult result, Writer copy, String string) throws IOException {
        readLog(result, copy, new StringReader(string));
    }

    /**
     * Every line, comments included, is copied before parsing. Lines whose trimmed text starts
     * with '#' are skipped; all others are split at the first '='.
     */
    private static void readLog(BenchmarkResult result, Writer copy, Reader reader) throws IOException {
        try (BufferedReader bufferedReader = new BufferedReader(reader)) {
            String line = bufferedReader.readLine();
            while (line != null) {
                if (copy != null) {
                    copy.write(line);
                    copy.write('\n');
                }

                if (!line.trim().startsWith("#")) {
                    try {
                        // A line without '=', including an empty line, makes substring throw, and
                        // that failure ends up as the IOException below.
                        int index = line.indexOf('=');
                        String name = line.substring(0, index);
                        String value = line.substring(index + 1);

                        Number number;
                        // Integers become Long and anything else becomes Double, so "runs=12"
                        // stores 12L and "time=1.5" stores 1.5. A value that neither parser
                        // accepts aborts the whole read.
                        try {
                            number = Long.valueOf(value);
                        } catch (NumberFormatException e) {
                            number = Double.valueOf(value);
                        }

                        result.setMetricValue(name, number);
                    } catch (Throwable ex) {
                        throw new IOException("Exception while parsing line '" + line + "'!", ex);
                    }
                }

                line = bufferedReader.readLine();
            }

        }
    }

}
