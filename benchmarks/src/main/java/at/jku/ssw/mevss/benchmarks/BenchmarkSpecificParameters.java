package at.jku.ssw.mevss.benchmarks;

import java.io.IOException;

public interface BenchmarkSpecificParameters {

    /**
     * Yields the parameters to use for one benchmark, derived from the defaults, the iteration
     * limit and the reference flag.
     */
    String[] get(String directory,
                 BenchmarkSuite suite,
                 String benchmark,
                 String[] defaultParameters,
                 long maxIterations,
                 boolean isReference)
            throws InterruptedException, IOException;

}
