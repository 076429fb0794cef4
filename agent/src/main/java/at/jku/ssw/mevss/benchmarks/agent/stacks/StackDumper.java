package at.jku.ssw.mevss.benchmarks.agent.stacks;

import java.lang.management.LockInfo;
import java.lang.management.ManagementFactory;
import java.lang.management.MonitorInfo;
import java.lang.management.ThreadInfo;

/**
 * A stack dumping helper class. 
 *
 */
public class StackDumper {
    
    /**
     * Starts dumping JVM's stacks immediately and then in periodic time intervals.
     *
     * @param interval period length between dumps [s]
     */
    public static void start(double interval)
    {
        start(0, interval);
    }

    /**
     * Starts dumping JVM's stacks after a given delay and then in periodic time intervals.
     *
     * @param delay delay in seconds before starting periodical dumping of JVM stacks
     * @param interval period length between dumps [s]
     */
    public static void start(final double delay, final double interval)
    {
        Thread thread = new Thread(new Runnable(){
            @Override
            public void run() {
                StackDumper.run(delay, interval);
            }
        }, "Stack Dumper");
        thread.setDaemon(true);
        thread.start();
    }
    
    /**
     * Internal stack dumping thread.
     */
    private static void run(double delay, double interval)
    {
        Thread thread = Thread.currentThread();
        try {
            // Fractional seconds are truncated to whole milliseconds, so a delay of 0.0005 s gives
            // no sleep at all.
            Thread.sleep((long) (delay * 1000));
            // The loop ends only on interruption. Being a daemon thread, it otherwise stops when
            // the JVM exits.
            while (!thread.isInterrupted()) {
                dump();
                Thread.sleep((long) (interval * 1000));
            }
        }
        catch (InterruptedException e) {
            thread.interrupt();
        }
    }
    
    /**
     * Dumps current JVM's stacks.
     */
    private static void dump() {
        dump("############################################################################################################");
        // Passing true for both flags requests locked monitors and synchronizers; the JVM must
        // support both, or the dump call fails.
        for (ThreadInfo info : ManagementFactory.getThreadMXBean().dumpAllThreads(true, true)) {
            dump(info);
            dump("");
        }
    }
    
    /**
     * Dumps a single thread information.
     */
    private static void dump(ThreadInfo info) {
        dump(info.getThreadId() + " - \"" + info.getThreadName() + "\" (" + info.getThreadState() + ")");
        // A negative owner id means the thread is not blocked on a lock that another thread owns.
        if (info.getLockOwnerId() >= 0)
            dump(" ... waiting for lock " + info.getLockName() + " owned by " + info.getLockOwnerId() + " - \"" + info.getLockOwnerName() + "\"");
        for (LockInfo lock : info.getLockedSynchronizers())
            dump("holding lock " + lock.toString());
        StackTraceElement[] stack = info.getStackTrace();
        for (int i = 0; i < stack.length; i++ ) {
            StackTraceElement ste = stack[i];
            // A monitor is printed before the frame at its locked depth, so it appears above the
            // method that acquired it.
            for (MonitorInfo mi : info.getLockedMonitors())
                if (mi.getLockedStackDepth() == i)
                    dump(" holding monitor " + mi.toString());
            dump(ste);
        }
    }

    /**
     * Dumps a single thread stack trace element.
     */
    private static void dump(StackTraceElement ste) {
        dump(ste.getClassName() + "::" + ste.getMethodName() + "(" + ste.getFileName() + ":" + ste.getLineNumber() + ")");
    }

    private static void dump(String s) {
        // All output goes to stderr with a "# " prefix, which keeps it apart from the
        // application's stdout.
        System.err.println("# " + s);
    }
}
