/*
 * Acts as the Java side of a native agent. It reports which classes the instrumentations target,
 * as one semicolon-separated string of slash-separated names, and it rewrites a class file's bytes
 * by offering each declared method to every registered instrumentation. Loading the class runs
 * init, which first loads an optionally configured agent class. The original buffer comes back
 * unchanged for classes in this agent's own package and for classes where no instrumentation made
 * a change.
 */
package at.jku.ssw.mevss.benchmarks.agent;

import at.jku.ssw.mevss.benchmarks.agent.instrumentation.Instrumentation;
import at.jku.ssw.mevss.benchmarks.agent.instrumentation.Instrumentee;
import at.jku.ssw.mevss.benchmarks.agent.instrumentation.InvalidationInstrumentation;
import at.jku.ssw.mevss.benchmarks.agent.instrumentation.IterationInstrumentation;
import at.jku.ssw.mevss.benchmarks.agent.instrumentation.LogMethodInstrumentation;
import at.jku.ssw.mevss.benchmarks.agent.instrumentation.OperationInstrumentation;

import java.io.ByteArrayInputStream;

import javassist.ClassPool;
import javassist.CtClass;
import javassist.CtMethod;
import javassist.LoaderClassPath;

/**
 * Called by the native part of our agent.
 */
public final class BenchmarkManagedAgentNativeAccess {

  /**
   * Each method is offered to these in this order, so several instrumentations may patch the same
   * method one after another.
   */
  private static final Instrumentation[] INSTRUMENTATIONS = {
      new IterationInstrumentation(),
      new OperationInstrumentation(),
      new InvalidationInstrumentation(),
      new LogMethodInstrumentation()
  };
  
  static {
    init();
  }
  
  private BenchmarkManagedAgentNativeAccess()
  {
    throw new RuntimeException("Must not instantiate!");
  }

  private static void init() {
    // Class.forName runs the named class's static initializer. A missing class aborts this class's
    // initialization with a RuntimeException.
    String agentClass = System.getProperty("benchmarkexecutor.agent.class");
    if (agentClass != null)
      try {
        Class.forName(agentClass);
      } catch (ClassNotFoundException e1) {
        throw new RuntimeException(e1);
      }
  }
  
  public static String getClassesToInstrument() {
    StringBuilder result = new StringBuilder();
    for (Instrumentation instrumentation : INSTRUMENTATIONS)
      for (Instrumentee instrumentee : instrumentation.getInstrumentees()) {
        if (result.length() > 0)
          result.append(';');
        // Dotted names become internal form, so "a.b.C" becomes "a/b/C". The invalidation
        // placeholder "<all>" passes through unchanged.
        result.append(instrumentee.clazz.replace('.', '/'));
      }
    return result.toString();
  }

  public static byte[] instrument(byte[] classfileBuffer, ClassLoader loader) throws Throwable {
    // A new pool per call searches the system path and then the defining loader, so referenced
    // types resolve against the loader of the class being defined.
    ClassPool cp = new ClassPool();
    cp.appendSystemPath();
    cp.appendClassPath(new LoaderClassPath(loader));
    CtClass cc = cp.makeClass(new ByteArrayInputStream(classfileBuffer));

    // Leaves the agent's own classes alone, so the injected calls never patch the code they call
    // into.
    if (cc.getName().startsWith(BenchmarkManagedAgentNativeAccess.class.getPackage()
        .getName())) {
      return classfileBuffer;
    }

    int numInstrumentations = 0;
    try {
      for (CtMethod method : cc.getDeclaredMethods()) {
        Instrumentee instrumentee = new Instrumentee(cc.getName(), method.getName());
        for (Instrumentation instrumentation : INSTRUMENTATIONS) {
          if (instrumentation.wantsToInstrument(instrumentee)) {
            // Each instrumentation returns how many changes it made. The sum decides whether new
            // bytecode is produced.
            numInstrumentations += instrumentation.instrument(method);
          }
        }
      }
    } catch (Throwable t) {
      // Any failure, whether from an instrumentation or from javassist, is rethrown with the class
      // name attached.
      throw new RuntimeException("Failed to instrument class " + cc.getName(), t);
    }
    if (numInstrumentations > 0)
      return cc.toBytecode(); // TODO Instrumentation must be idempotent and yield the same result!
    else
      return classfileBuffer;
  }
}
