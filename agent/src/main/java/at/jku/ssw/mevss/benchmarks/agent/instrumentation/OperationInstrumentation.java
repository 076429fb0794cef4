/*
 * Times configured operation methods. The property holds comma-separated "name=Class::method"
 * entries, and NAMES and OPERATIONS are parallel arrays whose index serves as the operation ID.
 * Each instrumented method stores its start time in an added local variable. On return it reports
 * the elapsed milliseconds and the ID to StaticMetricStore.
 */
package at.jku.ssw.mevss.benchmarks.agent.instrumentation;

import at.jku.ssw.mevss.benchmarks.agent.StaticMetricStore;

import javassist.CannotCompileException;
import javassist.CtClass;
import javassist.CtMethod;

public class OperationInstrumentation implements Instrumentation {
  
  public static String[] NAMES;
  public static Instrumentee[] OPERATIONS;
  
  static {
    String operationImplementation = System.getProperty("benchmarkexecutor.agent.operationimplementation");
    if (operationImplementation != null && operationImplementation.length() > 0) {
      String[] split = operationImplementation.split(",");
      NAMES = new String[split.length];
      OPERATIONS = new Instrumentee[NAMES.length];
      for (int i = 0; i < split.length; i++) {
        String entry = split[i];
        // For example, "put=a.B::put" gives the name "put" and the pair a.B/put. An entry without
        // '=' makes indexOf return -1, and substring throws.
        NAMES[i] = entry.substring(0, entry.indexOf('='));
        OPERATIONS[i] = Instrumentee.parse(entry.substring(NAMES[i].length() + 1));
      }
    } else {
      NAMES = new String[0];
      OPERATIONS = new Instrumentee[0];
    }
  }
  
  @Override
  public Instrumentee[] getInstrumentees() {
    // Returns a copy, so callers cannot alter the configured array.
    return OPERATIONS.clone();
  }
  
  @Override
  public boolean wantsToInstrument(Instrumentee instrumentee) {
    for (Instrumentee oper : OPERATIONS)
      if (oper.equals(instrumentee))
        return true;
    return false;
  }
  
  @Override
  public int instrument(CtMethod method) throws CannotCompileException {
    int operationID = getOperationID(method);
    // The local's name includes the ID, so each operation gets its own uniquely named variable.
    String var = "$$time_" + operationID;
    String before = var + " = java.lang.System.currentTimeMillis();";
    String after = StaticMetricStore.class.getName() + ".reportOperation(java.lang.System.currentTimeMillis() - " + var + ", " + operationID +");";
    method.addLocalVariable(var, CtClass.longType);
    method.insertBefore(before);
    method.insertAfter(after);
    return 1;
  }

  private static int getOperationID(CtMethod method) {
    Instrumentee key = new Instrumentee(method.getDeclaringClass().getName(), method.getName());
    for (int i = 0; i < OPERATIONS.length; i++)
      if (OPERATIONS[i].equals(key))
        return i;
    // Returns -1 when no entry matches. The ID is taken from the first matching index, so a
    // duplicated entry reports under its earliest position.
    return -1;
  }
}
