package spec.harness.analyzer;

/**
 * Stand-in for the SPECjvm2008 harness (stubs/): an analyzer that the harness creates for each
 * iteration and calls around the benchmark's work.
 */
public abstract class AnalyzerBase {

    private long benchmarkDuration;
    private long noOps;

    public abstract void setup();

    public abstract void execute(long time);

    public abstract void tearDown();

    /** Set by the harness once the iteration's work has ended. */
    public void setResult(long benchmarkDuration, long noOps) {
        this.benchmarkDuration = benchmarkDuration;
        this.noOps = noOps;
    }

    public long getBenchmarkDuration() {
        return benchmarkDuration;
    }

    public long getNoOps() {
        return noOps;
    }
}
