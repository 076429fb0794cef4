/*
 * Times a whole JVM run as one benchmark iteration: loading the class starts the agent and records
 * the start time, and a shutdown hook stops the agent with the wall-clock time since then and
 * reports.
 */
package at.jku.ssw.mevss.benchmarks.agent.suites;

import at.jku.ssw.mevss.benchmarks.agent.BenchmarkManagedAgent;

/**
 * A self executable benchmark agent for single iteration benchmarks.
 *
 */
public class NoIterationsBenchmarkAgent {

    private static final BenchmarkManagedAgent AGENT = new BenchmarkManagedAgent(BenchmarkManagedAgent.Goal.MIN, false);

    private static final long START = System.currentTimeMillis();

    static {
        AGENT.start();
        Runtime.getRuntime().addShutdownHook(new Thread(new Runnable() {
            @Override
            public void run() {
                stop();
            }
        }));
    }

    private static void stop() {
        long elapsed = System.currentTimeMillis() - START;
        AGENT.stop(true, elapsed, elapsed, 1L);
        AGENT.report();
    }

}
