/*
 * Gives each benchmark run its own temp directory by returning a -Djava.io.tmpdir option. A
 * shutdown hook deletes the directory tree when this JVM exits.
 */
package at.jku.ssw.mevss.benchmarks.specific;

import at.jku.ssw.mevss.benchmarks.BenchmarkSpecificParameters;
import at.jku.ssw.mevss.benchmarks.BenchmarkSuite;
import at.jku.ssw.mevss.benchmarks.FileUtil;

import java.io.File;
import java.io.IOException;

public class BenchmarkSpecificTmpDirectory implements BenchmarkSpecificParameters {

    @Override
    public String[] get(String javaCommand, BenchmarkSuite suite, String benchmarkName, String[] jvmArguments, long timeout, boolean forceLoudProcesses) throws InterruptedException, IOException {
        final File file = File.createTempFile(suite.getName() + "_" + benchmarkName, "tmp");
        // The temp file only reserves a unique name; it is replaced by a directory with the same
        // path.
        file.delete();
        file.mkdir();
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            FileUtil.deleteTree(file);
        }));
        return new String[]{"-Djava.io.tmpdir=" + file};
    }
}
