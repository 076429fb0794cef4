/*
 * Runs bash commands through ProcessExecutor and checks the exit value, the timeout flag and which
 * files receive stdout and stderr, along with a kill on timeout and a null command.
 */
package at.jku.ssw.mevss.benchmarks;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ProcessExecutorTest {

    @TempDir
    Path dir;

    @Test
    void writesStreamsToGivenFilesOrMergesThem() throws Exception {
        File out = dir.resolve("out").toFile();
        File err = dir.resolve("err").toFile();
        // Exit code 3 comes back as exitValue and each stream lands in its own file; the expected
        // texts lack echo's trailing newline, so readAll returns them without it.
        ProcessExecutor.Result result = ProcessExecutor.execute(true, ".", 10000, out, err, "bash", "-c", "echo hello; echo oops >&2; exit 3");
        assertEquals(3, result.exitValue);
        assertFalse(result.timeout);
        assertEquals("hello", FileUtil.readAll(out));
        assertEquals("oops", FileUtil.readAll(err));

        // With one file for both streams the output is merged and appended, so the earlier hello
        // stays in front of the new hello and oops.
        result = ProcessExecutor.execute(true, ".", 10000, out, out, "bash", "-c", "echo hello; echo oops >&2");
        assertEquals("hello\nhello\noops", FileUtil.readAll(result.out));

        // Without a directory, timeout or files given, result.out still names a file that holds
        // the output.
        result = ProcessExecutor.execute(true, "bash", "-c", "echo temp");
        assertEquals("temp", FileUtil.readAll(result.out));
    }

    @Test
    void killsProcessTreeOnTimeout() throws Exception {
        long start = System.currentTimeMillis();
        // The 10 s bound shows that the 500 ms timeout ends the run without waiting for either 30
        // s sleep, including the one bash started in the background.
        ProcessExecutor.Result result = ProcessExecutor.execute(true, ".", 500, null, null, "bash", "-c", "sleep 30 & sleep 30");
        assertTrue(result.timeout);
        assertTrue(System.currentTimeMillis() - start < 10000);
    }

    @Test
    void nullCommandRunsNothing() throws Exception {
        // The cast selects the varargs overload with a null array rather than an array holding one
        // null.
        assertNull(ProcessExecutor.execute(true, (String[]) null));
    }
}
