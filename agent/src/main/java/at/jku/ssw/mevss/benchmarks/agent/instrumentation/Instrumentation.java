/*
 * Contract for one instrumentation: list its targets, match a class/method pair, and patch a
 * method, returning the number of changes made.
 */
package at.jku.ssw.mevss.benchmarks.agent.instrumentation;

import javassist.CannotCompileException;
import javassist.CtMethod;
import javassist.bytecode.BadBytecode;

public interface Instrumentation {
  public Instrumentee[] getInstrumentees();
  public boolean wantsToInstrument(Instrumentee instrumentee);
  public int instrument(CtMethod method) throws CannotCompileException, BadBytecode;
}
