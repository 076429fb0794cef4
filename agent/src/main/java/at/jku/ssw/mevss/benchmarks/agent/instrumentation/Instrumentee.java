/*
 * Immutable class-and-method name pair, used as a lookup key. It is parsed from configuration
 * strings and compared by value, and it prints in "Class::method" form.
 */
package at.jku.ssw.mevss.benchmarks.agent.instrumentation;

public final class Instrumentee {
  public final String clazz, method;
  
  public Instrumentee(String clazz, String method) {
    if (clazz == null || method == null)
      throw new NullPointerException();
    this.clazz = clazz;
    this.method = method;
  }
  
  public static Instrumentee parse(String string) {
    // "::" takes precedence. Otherwise the split is at the last dot, so "a.b.C.run" and
    // "a.b.C::run" both give class "a.b.C" and method "run".
    String separator = string.contains("::") ? "::" : ".";
    int pos = string.lastIndexOf(separator);
    if (pos < 0)
      throw new IllegalArgumentException("Input \"" + string + "\" not parsable!");
    String clazz = string.substring(0, pos);
    String method = string.substring(pos + separator.length(), string.length());
    return new Instrumentee(clazz, method);
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj)
      return true;
    if (obj == null || !(obj instanceof Instrumentee))
      return false;
    Instrumentee other = (Instrumentee) obj;
    return clazz.equals(other.clazz) && method.equals(other.method);
  }

  @Override
  public int hashCode() {
    // Built from the same two fields that equals compares, so equal pairs hash alike.
    return clazz.hashCode() ^ method.hashCode();
  }

  @Override
  public String toString() {
    return clazz + "::" + method;
  }
}
