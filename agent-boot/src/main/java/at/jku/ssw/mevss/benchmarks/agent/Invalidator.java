package at.jku.ssw.mevss.benchmarks.agent;

/**
 * Marks the benchmark run as invalid and terminates the VM.
 */
public class Invalidator {
    /**
     * Is set to false once the run has been invalidated
     */
    public static boolean VALID = true;

    /**
     * Marks the run as invalid and exits the VM
     */
    public static void invalidate() {
        // The flag is cleared before exiting so that shutdown hooks run by System.exit still see
        // the run as invalid.
        VALID = false;
        System.exit(0);
    }
}
