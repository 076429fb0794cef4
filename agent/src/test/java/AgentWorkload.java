/*
 * Gives the native agent something to measure: main calls iterate three times, each keeping 100
 * new arrays, calling System.gc and sleeping 20 ms in operate, while reset, flush and
 * getCustomMetrics maintain a counter that is reported as a custom metric.
 */
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Small program run by NativeAgentIT under the native agent (outside the agent's package, so that it
 * is instrumented).
 */
public class AgentWorkload {
  /**
   * Static, so the arrays stay reachable to the end: 3 × 100 × 10000 bytes = 3,000,000 bytes live.
   */
  private static final List<byte[]> KEPT = new ArrayList<>();
  private static long flushes;

  public static void main(String[] args) throws Exception {
    for (int i = 0; i < 3; i++)
      iterate();
    if (args.length > 0 && args[0].equals("exit"))
      System.exit(3);
    if (args.length > 0 && args[0].equals("invalid"))
      new IllegalStateException();
  }

  public static void iterate() throws Exception {
    for (int i = 0; i < 100; i++)
      KEPT.add(new byte[10000]);
    System.gc();
    operate();
  }

  public static void operate() throws Exception {
    Thread.sleep(20);
  }

  public static void reset() {
    flushes = 0;
  }

  public static void flush() {
    flushes++;
  }

  public static Map<String, Long> getCustomMetrics() {
    return Collections.singletonMap("flushes", flushes);
  }
}
