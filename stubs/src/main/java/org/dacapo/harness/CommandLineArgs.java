package org.dacapo.harness;

/**
 * Stand-in for the DaCapo 9.12 harness (stubs/): the parsed command line of a run.
 */
public class CommandLineArgs {

    private final int iterations;

    public CommandLineArgs(int iterations) {
        this.iterations = iterations;
    }

    public int getIterations() {
        return iterations;
    }
}
