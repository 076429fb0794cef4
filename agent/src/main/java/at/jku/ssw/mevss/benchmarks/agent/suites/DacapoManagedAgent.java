/*
 * Hooks the DaCapo harness callback so each benchmark iteration is bracketed by start and stop
 * calls on a BenchmarkManagedAgent, and marks the agent invalid when an iteration fails
 * validation.
 */
package at.jku.ssw.mevss.benchmarks.agent.suites;

import at.jku.ssw.mevss.benchmarks.agent.BenchmarkManagedAgent;

import org.dacapo.harness.Callback;
import org.dacapo.harness.CommandLineArgs;

public final class DacapoManagedAgent extends Callback {

    private static final boolean CONSIDER_LAST_WARMUPS = true;

    public DacapoManagedAgent(CommandLineArgs args) {
        super(args);
    }

    private final BenchmarkManagedAgent agent = new BenchmarkManagedAgent(BenchmarkManagedAgent.Goal.MIN);

    public void start(String name) {
        agent.start();
        super.start(name);
    }

    public void stop() {
        super.stop();
        // With 9 iterations requested, iterations 6 and later pass this check (9 * 2 / 3 = 6), and
        // earlier ones report Long.MAX_VALUE in place of elapsed.
        boolean considered = CONSIDER_LAST_WARMUPS ? iterations >= args.getIterations() * 2 / 3 : true;
        agent.stop(true, considered ? elapsed : Long.MAX_VALUE, elapsed, 1L);
    }

    protected void complete(String program, boolean valid, boolean warmup) {
        super.complete(program, valid, warmup);
        if (!valid)
            agent.invalidate();
    }



}
