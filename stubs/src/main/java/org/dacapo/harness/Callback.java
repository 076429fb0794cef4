package org.dacapo.harness;

/**
 * Stand-in for the DaCapo 9.12 harness (stubs/): called around every iteration of a benchmark.
 * iterations counts the finished iterations, elapsed is the last one's time in milliseconds.
 */
public class Callback {

    protected final CommandLineArgs args;
    protected int iterations;
    protected long elapsed;
    private long start;

    public Callback(CommandLineArgs args) {
        this.args = args;
    }

    public void start(String benchmark) {
        start = System.currentTimeMillis();
    }

    public void stop() {
        elapsed = System.currentTimeMillis() - start;
        iterations++;
    }

    protected void complete(String benchmark, boolean valid, boolean warmup) {
    }

    /** Called by the harness (default package, so it cannot call complete itself) after stop(). */
    public final void completed(String benchmark, boolean valid, boolean warmup) {
        complete(benchmark, valid, warmup);
    }
}
