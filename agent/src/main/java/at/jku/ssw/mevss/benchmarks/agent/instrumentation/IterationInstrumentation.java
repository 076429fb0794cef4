/*
 * Wraps the one method named by the iterationimplementation property with
 * BenchmarkStaticManagedAgent start and stop calls, so each invocation is timed as one benchmark
 * iteration. Without the property nothing is targeted.
 */
package at.jku.ssw.mevss.benchmarks.agent.instrumentation;

import at.jku.ssw.mevss.benchmarks.agent.BenchmarkStaticManagedAgent;

import javassist.CannotCompileException;
import javassist.CtMethod;

public class IterationInstrumentation implements Instrumentation {

  private static final Instrumentee ITERATION;
  
  static {
    String iterationImpl = System.getProperty("benchmarkexecutor.agent.iterationimplementation");
    ITERATION = iterationImpl != null ? Instrumentee.parse(iterationImpl) : null;
  }

  @Override
  public Instrumentee[] getInstrumentees() {
    return ITERATION != null ? new Instrumentee[] { ITERATION } : new Instrumentee[0];
  }

  @Override
  public boolean wantsToInstrument(Instrumentee instrumentee) {
    // When ITERATION is null, equals returns false, so nothing matches.
    return instrumentee.equals(ITERATION);
  }
  
  @Override
  public int instrument(CtMethod method) throws CannotCompileException {
    method.insertBefore(BenchmarkStaticManagedAgent.class.getName() + ".start();");
    // Without the asFinally flag, insertAfter runs only on normal return, so an iteration that
    // throws is never stopped.
    method.insertAfter(BenchmarkStaticManagedAgent.class.getName() + ".stop();");
    return 1;
  }
}
