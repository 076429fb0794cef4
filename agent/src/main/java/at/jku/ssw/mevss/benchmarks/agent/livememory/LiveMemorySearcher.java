package at.jku.ssw.mevss.benchmarks.agent.livememory;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryPoolMXBean;
import java.lang.management.MemoryType;
import java.lang.reflect.InvocationTargetException;

/**
 * A tool that runs a JVM application and continuously sample (and report) on the current application memory consumption.
 *
 */
public final class LiveMemorySearcher {

    private final int maxSamplingProportion;
    private final File output;

    private LiveMemorySearcher(final File output, int maxSamplingProportion) {
        this.output = output;
        this.maxSamplingProportion = maxSamplingProportion;
        // The baseline is written without a GC, so the file's first line is the collection usage
        // that existed before sampling started.
        sample(false);
        start();
    }

    /**
     * Starts the instrumented application and samples its live heap periodically.
     * The pause between samples is scaled by the maxSamplingProportion argument
     * relative to the time spent on gc'ing for the previous sample.
     *
     * @param args maximal sampling proportion, the output file for live memory reports, the class name to run and its arguments
     *
     * @throws ClassNotFoundException if the class to be executed cannot be found
     * @throws NoSuchMethodException if the main(String[]) method cannot be found within the specified class to be executed
     * @throws SecurityException if we do not have access rights to the class that is to be executed
     * @throws InvocationTargetException if application terminates abruptly while being executed
     * @throws IllegalArgumentException this should not happen at all..
     * @throws IllegalAccessException application should be publicly accessible and further exceptions should not be thrown
     */
    public static void main(String[] args) throws IllegalAccessException, IllegalArgumentException, InvocationTargetException, NoSuchMethodException, SecurityException, ClassNotFoundException {
        // A negative proportion is clamped to 0, so the pause is never scaled below one sample's
        // GC time before randomization.
        int max = Math.max(0, Integer.parseInt(args[0]));
        File file = new File(args[1]);
        String className = args[2];
        // Everything after the first three arguments is passed through unchanged to the target
        // main method.
        String[] mainArgs = new String[args.length - 3];
        for (int i = 0; i < mainArgs.length; i++)
            mainArgs[i]= args[i + 3];
        // The sampler thread is started before the target class is loaded, so class loading and
        // static initialization are already observed.
        LiveMemorySearcher searcher = new LiveMemorySearcher(file, max);
        Class<?> cls = Class.forName(className);
        cls.getMethod("main", String[].class).invoke(null, new Object[] { mainArgs });
        // A final sample with a forced GC records the live heap after the application's main
        // returns; the daemon sampler may not get another turn.
        searcher.sample(true);
    }
    
    /**
     * Starts the daemon sampling thread.
     */
    private void start() {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                LiveMemorySearcher.this.run();
            }
        });
        thread.setName("Live Memory Sampler");
        thread.setDaemon(true);
        thread.setPriority(Thread.MAX_PRIORITY);
        thread.start();
    }
    
    /**
     * The sampling thread task that samples live memory and then sleeps for a randomized pause until interrupted.
     */
    private void run() {
        Thread thread = Thread.currentThread();
        do {
            long sampleTime = sample(true);
            try {
                // For example, with proportion 4 and a 20 ms sample the pause is uniformly random
                // in [0, 200) ms, with a floor of 10 ms. The mean pause is (proportion + 1) times
                // the GC time.
                Thread.sleep((long) Math.max(10d, sampleTime * (maxSamplingProportion + 1) * (2 * Math.random())));
            }
            catch (InterruptedException e) {
                // The interrupt flag is restored so the loop condition sees it and the thread
                // ends.
                thread.interrupt();
            }
        } while (!thread.isInterrupted());
    }
    
    /**
     * Sampling method. Sampling is performed on a current state of JVM's HEAP pools.
     * If exact measurements are requested (gc parameter is true), GC is performed prior the measurements.
     *
     * @param gc indicates whether we ever want to perform a GC or not
     * @return the time in milliseconds spent on GC minus the time spent writing the sample, at least 0
     */
    private synchronized long sample(boolean gc) {
        long begin = System.currentTimeMillis();
        if (gc)
            System.gc();
        long gcDuration = System.currentTimeMillis() - begin;
        long sampleStart = System.currentTimeMillis();
        long heapUsed = 0;
        for (MemoryPoolMXBean pool : ManagementFactory.getMemoryPoolMXBeans()) {
            if (pool.getType() != MemoryType.HEAP)
                continue;
     
            // The collection usage reflects the pool state after the most recent GC, so it
            // approximates live data rather than current allocation.
            heapUsed += pool.getCollectionUsage().getUsed();
        }
        BufferedWriter writer = null;
        try {
            // The file is opened in append mode and reopened for each sample, so every line is
            // flushed on close even if the JVM exits abruptly.
            writer = new BufferedWriter(new FileWriter(output, true));
            writer.append(String.valueOf(heapUsed));
            writer.append('\n');
        }
        catch (IOException e) {
            e.printStackTrace();
            if (writer != null)
                try {
                    writer.close();
                }
                catch (IOException ew) {
                    ew.printStackTrace(System.err);
                }
            // A failed write terminates the whole JVM, including the measured application.
            System.exit(1);
        }
        finally {
            if (writer != null)
                try {
                    writer.close();
                }
                catch (IOException e2) {
                    e2.printStackTrace(System.err);
                }
        }
        long sampleTime = System.currentTimeMillis() - sampleStart;
        // For example, 50 ms of GC and 5 ms of writing give 45, and a faster GC gives 0.
        return Math.max(0L, gcDuration - sampleTime);
    }
}
