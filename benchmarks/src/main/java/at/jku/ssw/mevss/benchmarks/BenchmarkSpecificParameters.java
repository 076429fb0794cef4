package at.jku.ssw.mevss.benchmarks;

import java.io.IOException;

public interface BenchmarkSpecificParameters {

    /**
     * Yields the parameters to use for one benchmark, derived from the java command, the JVM
     * arguments and the timeout.
     */
    String[] get(String javaCommand,
                 BenchmarkSuite suite,
                 String benchmarkName,
                 String[] jvmArguments,
                 long timeout,
                 boolean forceLoudProcesses)
            throws InterruptedException, IOException;

}
