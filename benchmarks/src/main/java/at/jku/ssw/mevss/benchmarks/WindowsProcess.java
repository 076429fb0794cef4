/*
 * Loads the getpid_windows native library and exposes its one static native method, getPID.
 */
package at.jku.ssw.mevss.benchmarks;

public class WindowsProcess {
  static {
    // Runs once when the class is initialized, before any getPID call.
    System.loadLibrary("getpid_windows");
  }

  public native static long getPID(long processHandle);

}
