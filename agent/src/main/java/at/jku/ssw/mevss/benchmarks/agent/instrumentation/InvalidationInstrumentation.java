/*
 * When the invalidate_on property names throwable classes, scans each method's bytecode for NEW
 * instructions that create one of them. Before each such allocation it inserts a static call to
 * Invalidator.invalidate. Without the property it targets nothing and matches no method. With it,
 * every class is targeted through the "<all>" placeholder.
 */
package at.jku.ssw.mevss.benchmarks.agent.instrumentation;

import at.jku.ssw.mevss.benchmarks.agent.Invalidator;

import javassist.CannotCompileException;
import javassist.CtMethod;
import javassist.bytecode.BadBytecode;
import javassist.bytecode.Bytecode;
import javassist.bytecode.CodeAttribute;
import javassist.bytecode.CodeIterator;
import javassist.bytecode.MethodInfo;
import javassist.bytecode.Opcode;

public class InvalidationInstrumentation implements Instrumentation {

  /**
   * Class names listed in the property, separated by semicolons, in internal form or dotted. They
   * are kept dotted, the form in which the constant pool lookup returns them.
   */
  private static final String[] THROWABLE_NAMES;
  
  static {
    String invalidateOn = System.getProperty("benchmarkexecutor.agent.invalidate_on");
    // Converting slashes to dots lets "java/lang/Error" and "java.lang.Error" match alike.
    if (invalidateOn != null)
      THROWABLE_NAMES = invalidateOn.replace('/', '.').split(";");
    else
      THROWABLE_NAMES = new String[0];
  }
  
  @Override
  public Instrumentee[] getInstrumentees() {
    return wantsToInstrument() ? new Instrumentee[] { new Instrumentee("<all>", "<all>") } : new Instrumentee[0];
  }
  
  /**
   * @see #wantsToInstrument()
   */
  @Override
  public boolean wantsToInstrument(Instrumentee instrumentee) {
    return wantsToInstrument();
  }

  /**
   * @return
   *  {@code true} if any throwable names to invalidate on are configured,
   *  {@code false} otherwise
   */
  public boolean wantsToInstrument() {
    return THROWABLE_NAMES.length > 0;
  }
  
  @Override
  public int instrument(CtMethod method) throws CannotCompileException, BadBytecode {
    int count = 0;
    MethodInfo info = method.getMethodInfo();
    CodeAttribute code = info.getCodeAttribute();
    // Abstract and native methods have no code attribute and yield zero.
    if (code != null) {
      CodeIterator iterator = code.iterator();
      while (iterator.hasNext()) {
        int pos = iterator.next();
        int op = iterator.byteAt(pos);
        if (op != Opcode.NEW)
          continue;
        // NEW's two operand bytes form a big-endian constant-pool index. For example, bytes 0x00
        // and 0x2A give index 42.
        int index = (iterator.byteAt(pos + 1) << 8) | (iterator.byteAt(pos + 2) << 0);
        String clazz = info.getConstPool().getClassInfo(index);
        boolean toInstrument = false;
        // Matching is by exact class name only, so subclasses of a listed throwable are not
        // caught.
        for (String throwableName : THROWABLE_NAMES) {
          if (throwableName.equals(clazz)) {
            toInstrument = true;
            break;
          }
        }
        
        if (!toInstrument)
          continue;
        
        // The call goes in front of the NEW, and the maximum stack depth is recomputed because
        // code was added.
        iterator.insert(pos, emitInvalidation(info));
        code.computeMaxStack();
        count += 1;
      }
    }

    return count;
  }

  /**
   * Emits a single invokestatic of a no-argument void method, referenced through the patched
   * method's own constant pool.
   */
  private static byte[] emitInvalidation(MethodInfo info) {
    Bytecode code = new Bytecode(info.getConstPool(), 0, 0);
    code.addInvokestatic(Invalidator.class.getName(), "invalidate", "()V");
    return code.get();
  }
}
