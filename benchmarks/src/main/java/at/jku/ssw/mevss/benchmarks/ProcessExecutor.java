package at.jku.ssw.mevss.benchmarks;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.concurrent.TimeUnit;

/**
 * Runs a command as a child process and stores its output in files.
 */
public class ProcessExecutor {

    public static class Result {
        public final int exitValue;
        public final boolean timeout;
        public final File out;
        public final File err;
        /** Wall-clock time of the process in milliseconds. */
        public final long fullRuntime;

        public Result(int exitValue, boolean timeout, File out, File err, long fullRuntime) {
            this.exitValue = exitValue;
            this.timeout = timeout;
            this.out = out;
            this.err = err;
            this.fullRuntime = fullRuntime;
        }
    }

    /**
     * Runs the command in the working directory and waits without limit for it to end.
     */
    public static Result execute(boolean quiet, String... command) throws IOException, InterruptedException {
        return execute(quiet, ".", Long.MAX_VALUE, null, null, command);
    }

    /**
     * A null command runs nothing and returns null. Null files are replaced by temporary files, and
     * passing the same file for out and err merges both streams into it; the output is added to
     * what a file already holds. Past the timeout the process and all its descendants are killed.
     * Unless quiet, every output line is logged.
     */
    public static Result execute(boolean quiet, String directory, long timeoutMillis, File out, File err, String... command) throws IOException, InterruptedException {
        if (command == null) {
            return null;
        }
        if (out == null) {
            out = createTempFile(".out");
        }
        if (err == null) {
            err = createTempFile(".err");
        }
        final boolean merge = out.equals(err);
        final String name = new File(command[0]).getName();

        final long start = System.currentTimeMillis();
        final Process process = new ProcessBuilder(command).directory(new File(directory)).redirectErrorStream(merge).start();
        final InputBuffer outBuffer = new InputBuffer(name + " out", !quiet, process.getInputStream());
        final InputBuffer errBuffer = merge ? null : new InputBuffer(name + " err", !quiet, process.getErrorStream());

        final boolean timeout = !process.waitFor(timeoutMillis, TimeUnit.MILLISECONDS);
        if (timeout) {
            // Descendants are collected before the process dies, as they are re-parented after.
            process.descendants().forEach(ProcessHandle::destroyForcibly);
            process.destroyForcibly();
            process.waitFor();
        }
        final long fullRuntime = System.currentTimeMillis() - start;

        write(out, outBuffer);
        if (errBuffer != null) {
            write(err, errBuffer);
        }

        return new Result(process.exitValue(), timeout, out, err, fullRuntime);
    }

    private static File createTempFile(String suffix) throws IOException {
        final File file = File.createTempFile(ProcessExecutor.class.getName(), suffix);
        file.deleteOnExit();
        return file;
    }

    private static void write(File file, InputBuffer buffer) throws IOException, InterruptedException {
        buffer.join();
        try (Writer writer = new FileWriter(file, true)) {
            writer.write(buffer.getBuffer());
        }
    }

}
