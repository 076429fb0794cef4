/*
 * Writes a diagnostic report to standard error: log prints a header with the caller and its
 * arguments, then the current thread's frames from the caller's frame outward, each line prefixed
 * by dump with "# ".
 */
package at.jku.ssw.mevss.benchmarks.agent;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;

public class Logger {
    public static void log(String caller, Object[] args) {
        // Only the top 10 frames are fetched, so a caller deeper than that is never matched and
        // only the header is printed.
        ThreadInfo threadInfo = ManagementFactory.getThreadMXBean().getThreadInfo(Thread.currentThread().getId(), 10);
        dump("#################### " + caller + "(" + getParameterString(args) + ") ####################");
        // Frames are dumped starting at the first one that matches the caller
        boolean beforeCaller = true;
        for (StackTraceElement e : threadInfo.getStackTrace()) {
            // caller must have the form "Class::method", for example "a.B::run".
            if (beforeCaller && (e.getClassName() + "::" + e.getMethodName()).equals(caller))
                beforeCaller = false;
            if (!beforeCaller) {
                dump(e.getClassName() + "::" + e.getMethodName() + "(" + e.getFileName() + ":" + e.getLineNumber() + ")");
            }
        }
    }

    private static String getParameterString(Object[] args) {
        StringBuilder sb = new StringBuilder();

        boolean first = true;
        // args must be non-null; [1, null] gives "1, null".
        for (Object arg : args) {
            if (!first) {
                sb.append(", ");
            }
            first = false;
            sb.append(arg);
        }

        return sb.toString();
    }

    private static void dump(String s) {
        System.err.println("# " + s);
    }
}
