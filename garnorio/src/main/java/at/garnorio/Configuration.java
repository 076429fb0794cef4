/*
 * Parses command-line arguments into a mutable settings object that Main reads: the input stream
 * or file, the output and error streams, verbose flags, the random source, and the solver settings
 * held in a SolverConfiguration. get walks the arguments once and applies each -name=value option
 * through the setters. The first argument that does not start with '-' names the input file and
 * ends parsing. getIn opens that file lazily and caches the stream, so repeated calls return the
 * same stream.
 */
package at.garnorio;

import at.garnorio.solver.QueueFactory;
import at.garnorio.solver.SolverConfiguration;
import at.garnorio.solver.queue.DefaultQueueFactory;
import at.garnorio.solver.queue.DynamicVariableOccurencesQueueFactory;
import at.garnorio.solver.queue.InvertingQueueFactory;
import at.garnorio.solver.queue.RandomQueueFactory;
import at.garnorio.solver.queue.StaticVariableOccurencesQueueFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Random;

public final class Configuration {

    /**
     * Defaults to standard input; setIn(File) sets it to null so that getIn opens the file
     * instead.
     */
    private InputStream in = System.in;
    private OutputStream out = System.out;
    private OutputStream err = System.err;

    /**
     * Non-null only after setIn(File); toString appends its absolute path.
     */
    private File file = null;

    private boolean isVerboseTime = false;
    private boolean isVerboseConfig = false;

    /**
     * Replaced by the seed option; the random queue factory receives whichever instance is current
     * when the queue option is parsed.
     */
    private Random random = new Random();

    /**
     * Never replaced, only mutated in place by get, so a reference obtained from getSolverConfig
     * stays current.
     */
    private final SolverConfiguration solverConfig = new SolverConfiguration();

    public static Configuration get(final String[] args) {
        final Configuration configuration = new Configuration();

        // Arguments after the first non-option are never read.
        for (int i = 0; i < args.length; i++) {
            final String arg = args[i];

            // Empty arguments are skipped rather than taken as a file name.
            if (arg.length() == 0) {
                continue;
            } else if (!arg.startsWith("-")) {
                configuration.setIn(new File(arg));
                break;
            }

            // The leading '-' is cut off, so '--queue=random' gives eq = 7, name '-queue' and
            // value 'random', while '-q=random' gives name 'q'. An option without '=' leaves eq at
            // -1, and substring(1, -1) throws StringIndexOutOfBoundsException.
            final int eq = arg.indexOf('=');
            final String name = arg.substring(1, eq);
            final String value = arg.substring(eq + 1);

            if (name.equals("v") || name.equals("-verbose")) {
                // Modes may be joined by commas; '-v=time,config' sets both flags.
                final String[] modes = value.split(",");

                for (String mode : modes) {
                    if (mode.equals("time")) {
                        configuration.setVerboseTime(true);
                    } else if (mode.equals("config")) {
                        configuration.setVerboseConfig(true);
                    } else {
                        throw new IllegalArgumentException("Unknown verbose mode: " + mode);
                    }
                }
            } else if (name.equals("s") || name.equals("-seed")) {
                // A non-numeric seed throws NumberFormatException. Because the random queue
                // captures the current Random, the seed option must come before '--queue=random'
                // to affect it.
                configuration.setRandom(new Random(Long.valueOf(value)));
            } else if (name.equals("q") || name.equals("-queue")) {
                QueueFactory queueFactory;
                if (value.equals("default")) {
                    queueFactory = new DefaultQueueFactory();
                } else if (value.equals("inverting")) {
                    queueFactory = new InvertingQueueFactory();
                } else if (value.equals("random")) {
                    queueFactory = new RandomQueueFactory(configuration.getRandom());
                } else if (value.startsWith("dynamic-occurences")) {
                    int threshold = 0;

                    if (value.contains(":")) {
                        threshold = Integer.valueOf(value.substring(value.indexOf(':') + 1));
                    }

                    queueFactory = new DynamicVariableOccurencesQueueFactory(threshold);
                } else if (value.equals("static-occurences")) {
                    queueFactory = new StaticVariableOccurencesQueueFactory();
                } else {
                    throw new IllegalArgumentException("Unknown queue: " + value);
                }

                // Each queue option replaces the factory, so the last one given wins.
                configuration.getSolverConfig().setQueueFactory(queueFactory);
            } else if (name.equals("t") || name.equals("-threads")) {
                int n = Integer.parseInt(value);

                if (n < 1) {
                    throw new IllegalArgumentException("Number of threads must be at least 1!");
                }

                configuration.solverConfig.setMaxThreads(n);
            } else {
                throw new IllegalArgumentException("Unknown property name: " + name);
            }
        }

        return configuration;
    }

    /**
     * Opens the file on first use after setIn(File) cleared the stream, and keeps it. A later call
     * therefore returns that same stream, which Main relies on to close the stream it parsed. A
     * missing file throws FileNotFoundException, which is an IOException.
     */
    public InputStream getIn() throws IOException {
        if (this.in != null) {
            return this.in;
        } else {
            this.in = new FileInputStream(file);
            return this.in;
        }
    }

    public OutputStream getOut() {
        return this.out;
    }

    public OutputStream getErr() {
        return this.err;
    }

    public boolean isVerboseTime() {
        return this.isVerboseTime;
    }

    public boolean isVerboseConfig() {
        return this.isVerboseConfig;
    }

    public Random getRandom() {
        return this.random;
    }

    public SolverConfiguration getSolverConfig() {
        return this.solverConfig;
    }

    /**
     * The two setIn overloads clear each other's field, so getIn uses whichever was called last.
     */
    public void setIn(InputStream in) {
        assert (in != null);
        this.in = in;
        this.file = null;
    }

    public void setIn(File file) {
        assert (file != null);
        this.file = file;
        this.in = null;
    }

    public void setOut(OutputStream out) {
        assert (out != null);
        this.out = out;
    }

    public void setErr(OutputStream err) {
        assert (err != null);
        this.err = err;
    }

    public void setVerboseTime(boolean isVerboseTime) {
        this.isVerboseTime = isVerboseTime;
    }

    public void setVerboseConfig(boolean isVerboseConfig) {
        this.isVerboseConfig = isVerboseConfig;
    }

    public void setRandom(Random random) {
        assert (random != null);

        this.random = random;
    }

    @Override
    public String toString() {
        final StringBuilder output = new StringBuilder();
        // With only time set this gives '--verbose=time, ', and with neither it gives '--verbose=,
        // '. Seed and thread count are not rendered.
        output.append(String.format("--verbose=%s,%s ", isVerboseTime ? "time" : "", isVerboseConfig ? "config" : ""));
        output.append(String.format("--queue=%s ", solverConfig.getQueueFactory().getName()));

        if (file != null) {
            output.append(file.getAbsolutePath());
        }

        // The trim drops the trailing space left when no file is set.
        return output.toString().trim();
    }
}
