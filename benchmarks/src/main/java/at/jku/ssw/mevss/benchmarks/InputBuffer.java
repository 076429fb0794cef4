/*
 * Drains an input stream line by line on a background thread into a shared buffer. Each line can
 * optionally be logged through a Logger named after the thread. Construction starts the worker;
 * callers call join to wait for the end of the stream and then read getBuffer. close interrupts
 * the worker.
 */
package at.jku.ssw.mevss.benchmarks;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.logging.Level;
import java.util.logging.Logger;

public class InputBuffer implements Closeable {

    private final InputStream source;

    /**
     * StringBuffer is synchronized, so getBuffer may run on another thread while the worker
     * appends.
     */
    private final StringBuffer buffer;

    private final Thread worker;

    private final Logger logger;

    public InputBuffer(String name, boolean output, InputStream source) {
        if (source == null) {
            throw new IllegalArgumentException();
        }

        this.source = source;
        this.buffer = new StringBuffer();
        this.worker = new Thread(new Runnable() {
            @Override
            public void run() {
                InputBuffer.this.run();
            }
        }, name);
        this.logger = output ? Logger.getLogger(name) : null;

        // As a daemon, the worker does not keep the JVM alive if the stream never ends.
        worker.setDaemon(true);
        worker.start();
    }

    public String getName() {
        return worker.getName();
    }

    /**
     * Only complete after join; earlier calls see the output read so far.
     */
    public String getBuffer() {
        return buffer.toString();
    }

    public void join() throws InterruptedException {
        worker.join();
    }

    private void run() {
        try {
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(source))) {
                String line = reader.readLine();
                while (line != null) {
                    buffer.append(line).append(System.lineSeparator());

                    if (logger != null) {
                        logger.log(Level.INFO, line);
                    }

                    line = reader.readLine();
                }
            }
        } catch (IOException ex) {
            // A read failure is recorded in the buffer as a line starting with '#', because the
            // worker has no caller to throw to.
            buffer.append("# Exception while reading stream: " + ex + "\n");
        }
    }

    @Override
    public void close() {
        worker.interrupt();
    }

}
