/*
 * Plugs into the SPECjvm analyzer hooks so each benchmark run is bracketed by starting and
 * stopping one shared BenchmarkManagedAgent.
 */
package at.jku.ssw.mevss.benchmarks.agent.suites;

import at.jku.ssw.mevss.benchmarks.agent.BenchmarkManagedAgent;

import spec.harness.Util;
import spec.harness.analyzer.AnalyzerBase;

public class SPECjvmManagedAgent extends AnalyzerBase
{
    private static final boolean CONSIDER_LAST_WARMUPS = true;

    public SPECjvmManagedAgent()
    {
        int miniter = Util.getIntProperty("specjvm.miniter", null);
        // Instances created once the count reaches miniter * 2 / 3 report their duration, and
        // earlier ones pass Long.MAX_VALUE; with miniter 6, this begins after four teardowns.
        consider = iteration >= miniter * 2 / 3;
    }

    /**
     * Static, so the agent and the counter are shared by every analyzer instance.
     */
    private static final BenchmarkManagedAgent agent = new BenchmarkManagedAgent(BenchmarkManagedAgent.Goal.MIN);
    private static int iteration = 0;
    private boolean consider;

    public void execute(long time)
    {
    }

    public void setup()
    {
        agent.start();
    }

    public void tearDown()
    {
        final long elapsed = getBenchmarkDuration();
        final long noOps = getNoOps();
        agent.stop(true, consider ? elapsed : Long.MAX_VALUE, elapsed, noOps);
        iteration++;
    }

}
