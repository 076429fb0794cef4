/*
 * Supplies heap-limit arguments from a file of "suite.benchmark=bytes" lines, as written by
 * BenchmarkSpecificMemoryPressure. If the file is unreadable or has no entry, it calibrates
 * through a wrapped instance that writes no file. Sizes calibrated this way are cached only in
 * that instance.
 */
package at.jku.ssw.mevss.benchmarks.specific;

import at.jku.ssw.mevss.benchmarks.BenchmarkSpecificParameters;
import at.jku.ssw.mevss.benchmarks.BenchmarkSuite;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

public class PredefinedBenchmarkSpecificMemoryPressure implements BenchmarkSpecificParameters {

    public final double factor;
    private final File input;
    private final BenchmarkSpecificMemoryPressure pressure;

    public PredefinedBenchmarkSpecificMemoryPressure(double factor, File input) {
        this.factor = factor;
        this.input = input;
        this.pressure = new BenchmarkSpecificMemoryPressure(factor, null);
    }

    @Override
    public String[] get(String javaCommand, BenchmarkSuite suite, String benchmarkName, String[] jvmArguments, long timeout, boolean forceLoudProcesses) throws InterruptedException, IOException {
        try (BufferedReader reader = new BufferedReader(new FileReader(input))) {
            // Including "=" in the key stops a benchmark from matching another whose name it is a
            // prefix of.
            String key = suite.getName() + "." + benchmarkName + "=";
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                if (line.startsWith(key)) {
                    long size = Long.parseLong(line.substring(key.length()));
                    // The first matching line wins, and its size is scaled by factor.
                    return pressure.getParameters(size);
                }
            }
            // Throwing here sends a missing entry to the same calibration fallback as an
            // unreadable file.
            throw new IOException("No matching entry found");
        } catch (IOException ex) {
            // no predefined size available, calibrate instead
            return pressure.get(javaCommand, suite, benchmarkName, jvmArguments, timeout, forceLoudProcesses);
        }
    }
}
