package at.jku.ssw.mevss.benchmarks.agent;

/**
 * Implementation of a simple benchmarking agent in managed code. The execution time of each iteration
 * is reported to a {@link BenchmarkManagedAgent}.
 */
public final class BenchmarkStaticManagedAgent {

  private static final BenchmarkManagedAgent AGENT = new BenchmarkManagedAgent();
  /**
   * Start timestamp shared by all callers, so overlapping start/stop pairs overwrite each other.
   */
  private static long time;

  public static void start() {
    AGENT.start();
    time = System.currentTimeMillis();
  }

  public static long stop() {
    return stop(true, true);
  }

  /**
   * Passing applyTimeLimit as false reports Long.MAX_VALUE in place of the measured time; the
   * elapsed milliseconds are always returned.
   */
  public static long stop(boolean iterationComplete, boolean applyTimeLimit) {
    long elapsed = System.currentTimeMillis() - time;
    AGENT.stop(iterationComplete, applyTimeLimit ? elapsed : Long.MAX_VALUE, elapsed, 1L);
    return elapsed;
  }

  private BenchmarkStaticManagedAgent() {
    throw new Error("No instance for you! :p");
  }
}
