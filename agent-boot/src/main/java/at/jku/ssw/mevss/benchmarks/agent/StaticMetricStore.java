package at.jku.ssw.mevss.benchmarks.agent;

public class StaticMetricStore {
    private static final Object MONITOR = new Object();

    private static long[] TOTAL_OPERATION_TIME = new long[0];
    private static long[] OPERATION_COUNT = new long[0];

    public static void reset(int operations) {
        synchronized (MONITOR) {
            TOTAL_OPERATION_TIME = new long[operations];
            OPERATION_COUNT = new long[operations];
        }
    }

    public static void reportOperation(long millis, int op) {
        synchronized (MONITOR) {
            // The index must be below the count given to reset; before the first reset every op is
            // out of range.
            TOTAL_OPERATION_TIME[op] += millis;
            OPERATION_COUNT[op] += 1;
        }
    }

    // Average time per operation in seconds, or null if nothing was reported
    public static Double getOperationTime(int op) {
        synchronized (MONITOR) {
            if (OPERATION_COUNT[op] == 0) return null;
            // With a total of 5000 ms over 2 calls the result is 2.5, the average in seconds.
            return (((double) TOTAL_OPERATION_TIME[op]) / ((double) OPERATION_COUNT[op])) / 1000.0;
        }
    }

    /**
     * Throwing keeps even reflective instantiation from succeeding.
     */
    private StaticMetricStore() {
        throw new Error("Do not create!");
    }
}
