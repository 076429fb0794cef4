/*
 * Base for suites that holds the directory, fast flag and settings passed to the constructor. It
 * also supplies defaults for three BenchmarkSuite methods: null exclusive resources, an empty
 * system property array and zero wait time.
 */
package at.jku.ssw.mevss.benchmarks;

public abstract class AbstractBenchmarkSuite implements BenchmarkSuite {

    private final String directory;

    private final boolean fast;

    private final Settings settings;

    protected AbstractBenchmarkSuite(String directory, boolean fast, Settings settings) {
        this.directory = directory;
        this.fast = fast;
        this.settings = settings;
    }

    @Override
    public Settings getSettings() {
        return settings;
    }

    /**
     * Appends '/' so that file names can be concatenated directly, e.g. "bench" gives "bench/".
     */
    protected String getDirectory() {
        return directory + "/";
    }

    public boolean isFast() {
        return fast;
    }

    @Override
    public String[] getExclusiveResources(String benchmark) {
        return null;
    }

    @Override
    public String[] getSystemProperties(String benchmark) {
        return new String[0];
    }

    @Override
    public long getWaitTime(String benchmark) {
        return 0;
    }

}
