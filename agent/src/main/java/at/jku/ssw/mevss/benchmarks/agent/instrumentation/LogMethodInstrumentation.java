package at.jku.ssw.mevss.benchmarks.agent.instrumentation;

import at.jku.ssw.mevss.benchmarks.agent.Logger;

import java.util.HashMap;
import java.util.Map;

import javassist.CannotCompileException;
import javassist.CtClass;
import javassist.CtMethod;
import javassist.Modifier;
import javassist.NotFoundException;

public class LogMethodInstrumentation implements Instrumentation {

  /**
   * Maps each logged method to a source condition guarding the log call; here only a nonzero exit
   * status is logged.
   */
  private static final Map<Instrumentee, String> LOGGED;
  
  static {
    LOGGED = new HashMap<>();
    LOGGED.put(new Instrumentee(System.class.getName(), "exit"), "$1 != 0"); // args: int
    LOGGED.put(new Instrumentee(Runtime.class.getName(), "exit"), "$1 != 0"); // args: int
  }

  @Override
  public Instrumentee[] getInstrumentees() {
    return LOGGED.keySet().toArray(new Instrumentee[0]);
  }

  @Override
  public boolean wantsToInstrument(Instrumentee instrumentee) {
    return LOGGED.containsKey(instrumentee);
  }

  @Override
  public int instrument(CtMethod method) throws CannotCompileException {
    try {
      Instrumentee key = new Instrumentee(method.getDeclaringClass().getName(), method.getName());
      // Staticness is taken from the declaring class's modifiers, not from the method's own.
      method.insertBefore(getSource(key, LOGGED.get(key),
          Modifier.isStatic(method.getDeclaringClass().getModifiers()),
          method.getParameterTypes()));
      return 1;
    } catch (NotFoundException e) {
      // Must not happen!
      throw new CannotCompileException(e);
    }
  }

  /**
   * @param instrumentee
   *          class and method name
   * @param condition
   *          source expression guarding the logging, or {@code null} to always log
   * @param isStatic
   *          {@code true} if logged instrumentee is static, {@code false} if it is non-static
   * @param parameterTypes
   *          javassist types of the method being called
   * @return Java source code to execute the logging
   */
  private static String getSource(Instrumentee instrumentee, String condition, boolean isStatic,
      CtClass[] parameterTypes) {
    StringBuilder result = new StringBuilder();
    if (condition != null) {
      result.append("if(" + condition + ") ");
    }
    result.append(Logger.class.getName() + ".log(");
    // The instrumentee text is placed in quotes unescaped, so class and method names must not
    // contain quotes or backslashes.
    result.append("\"" + instrumentee + "\", ");
    result.append("new java.lang.Object[] {");
    for (int i = 0; i < parameterTypes.length; i++) {
      if (i > 0)
        result.append(",");
      CtClass clazz = parameterTypes[i];
      // Primitive arguments are boxed so they fit the Object array passed to the logger.
      if (clazz.isPrimitive())
        result.append("java.lang." + getBoxedClassName(clazz) + ".valueOf(");
      // Javassist numbers arguments from $1; with isStatic false every index is shifted up by one,
      // for example the first parameter becomes $2.
      result.append("$" + (i + (isStatic ? 0 : 1))); // If non-static, there is implicitly "this"
      if (clazz.isPrimitive())
        result.append(")");
    }
    result.append("});");
    return result.toString();
  }

  /**
   * @return Java-source code of the boxed class of the given primitive, e.g. {@code Short} for {@link CtClass#shortType {@code short}}.
   */
  private static String getBoxedClassName(CtClass cc) {
    if (cc == CtClass.booleanType)
      return "Boolean";
    else if (cc == CtClass.charType)
      return "Character";
    else if (cc == CtClass.byteType)
      return "Byte";
    else if (cc == CtClass.shortType)
      return "Short";
    else if (cc == CtClass.intType)
      return "Integer";
    else if (cc == CtClass.longType)
      return "Long";
    else if (cc == CtClass.floatType)
      return "Float";
    else if (cc == CtClass.doubleType)
      return "Double";

    // Only reached for a primitive type missing from the list above.
    assert false;
    throw new InternalError("Unknown primitive type: " + cc);
  }
}
