/*
 * Reads the warehouse range and the two durations from the properties, then for each count runs
 * the threads twice, discarding the ramp-up result and reporting orders per measured second.
 */
package spec.jbb;

import java.io.FileReader;
import java.io.Reader;
import java.util.ArrayDeque;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.concurrent.atomic.LongAdder;

/**
 * Stand-in for SPECjbb2005 (stubs/): for each warehouse count of the property file, as many
 * threads enter orders into their own warehouse, first for the ramp-up seconds, then for the
 * measured seconds.
 * Usage: JBBmain -propfile FILE
 */
public class JBBmain {

    public static void main(String[] args) throws Exception {
        if (args.length != 2 || !args[0].equals("-propfile")) {
            System.err.println("Usage: JBBmain -propfile FILE");
            System.exit(2);
        }
        Properties properties = new Properties();
        try (Reader reader = new FileReader(args[1])) {
            properties.load(reader);
        }
        int first = Integer.parseInt(properties.getProperty("input.starting_number_warehouses"));
        int last = Integer.parseInt(properties.getProperty("input.ending_number_warehouses"));
        int rampUp = Integer.parseInt(properties.getProperty("input.ramp_up_seconds"));
        int measurement = Integer.parseInt(properties.getProperty("input.measurement_seconds"));
        for (int warehouses = first; warehouses <= last; warehouses++) {
            System.out.println("Loading Warehouse " + warehouses + "...");
            run(warehouses, rampUp);
            System.out.println("Timing Measurement began " + new Date() + " for " + measurement / 60.0 + " minutes");
            long orders = run(warehouses, measurement);
            System.out.println("throughput = " + orders / measurement + " SPECjbb2005 bops");
        }
    }

    /** Runs one thread per warehouse for the given seconds and returns the orders they entered. */
    private static long run(int warehouses, int seconds) throws InterruptedException {
        long end = System.currentTimeMillis() + seconds * 1000L;
        LongAdder orders = new LongAdder();
        Thread[] threads = new Thread[warehouses];
        for (int i = 0; i < warehouses; i++) {
            Random random = new Random(i);
            // Each thread enters only orders, whereas SPECjbb2005 mixes several transaction types
            // into its bops.
            threads[i] = new Thread(() -> {
                Map<Integer, Integer> sold = new HashMap<>();
                ArrayDeque<int[]> history = new ArrayDeque<>();
                while (System.currentTimeMillis() < end) {
                    int[] order = new int[5 + random.nextInt(10)];
                    for (int line = 0; line < order.length; line++) {
                        order[line] = random.nextInt(20000);
                        sold.merge(order[line], 1, Integer::sum);
                    }
                    history.add(order);
                    if (history.size() > 10000) {
                        history.remove();
                    }
                    orders.increment();
                }
            });
            threads[i].start();
        }
        for (Thread thread : threads) {
            thread.join();
        }
        return orders.sum();
    }
}
