/*
 * Per iteration, builds fresh analyzers from their class names, times a fixed count of
 * compress-and-verify round trips and hands each analyzer the duration.
 */
package spec.harness;

import spec.harness.analyzer.AnalyzerBase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

/**
 * Stand-in for the SPECjvm2008 harness (stubs/): every benchmark deflates and inflates blocks of
 * random words, one block per operation.
 * Usage: Launch [-ikv] [-ict] -mi N -ma N [-a ANALYZER]... BENCHMARK
 */
public final class Launch {

    private static final int OPERATIONS = 100;

    public static void main(String[] args) throws Exception {
        List<String> analyzers = new ArrayList<>();
        String benchmark = null;
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "-ikv": case "-ict": break;
                case "-mi": System.setProperty("specjvm.miniter", args[++i]); break;
                case "-ma": System.setProperty("specjvm.maxiter", args[++i]); break;
                case "-a": analyzers.add(args[++i]); break;
                default: benchmark = args[i];
            }
        }
        // Only -mi is read: the stub runs exactly that many iterations, while SPECjvm2008 may go
        // on up to the -ma maximum.
        int iterations = Util.getIntProperty("specjvm.miniter", benchmark);
        for (int i = 0; i < iterations; i++) {
            List<AnalyzerBase> active = new ArrayList<>();
            for (String analyzer : analyzers) {
                active.add((AnalyzerBase) Class.forName("spec.harness.analyzer." + analyzer).getConstructor().newInstance());
                active.get(active.size() - 1).setup();
            }
            long start = System.currentTimeMillis();
            Random random = new Random(benchmark.hashCode() + i);
            for (int op = 0; op < OPERATIONS; op++) {
                operate(random);
            }
            long duration = System.currentTimeMillis() - start;
            for (AnalyzerBase analyzer : active) {
                analyzer.execute(System.currentTimeMillis());
                analyzer.setResult(duration, OPERATIONS);
                analyzer.tearDown();
            }
            System.out.println(benchmark + " iteration " + (i + 1) + ": " + OPERATIONS + " operations in " + duration + " ms");
        }
    }

    private static void operate(Random random) throws DataFormatException {
        StringBuilder text = new StringBuilder();
        while (text.length() < 16 * 1024) {
            text.append(Integer.toString(random.nextInt(5000), 36)).append(' ');
        }
        byte[] data = text.toString().getBytes();
        Deflater deflater = new Deflater();
        deflater.setInput(data);
        deflater.finish();
        byte[] packed = new byte[data.length + 64];
        int packedLength = deflater.deflate(packed);
        deflater.end();
        Inflater inflater = new Inflater();
        inflater.setInput(packed, 0, packedLength);
        byte[] unpacked = new byte[data.length];
        inflater.inflate(unpacked);
        inflater.end();
        if (!Arrays.equals(data, unpacked)) {
            throw new IllegalStateException("inflated data differs from the deflated data");
        }
    }
}
