/*
 * Drives a BenchmarkManagedAgent from SPECjbb console output by replacing System.out with a stream
 * that buffers bytes, passes each completed line to a three-state parser and then prints it to the
 * original stream. The parser waits for a warehouse count, then for the measurement length, where
 * it starts the agent, then for the throughput line, where it stops the agent and goes back to
 * waiting for the next warehouse count.
 */
package at.jku.ssw.mevss.benchmarks.agent.suites;

import at.jku.ssw.mevss.benchmarks.agent.BenchmarkManagedAgent;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Collections;

public final class SPECjbbManagedAgent {
    
    private final BenchmarkManagedAgent agent = new BenchmarkManagedAgent(BenchmarkManagedAgent.Goal.MAX);
    
    /**
     * Parser state: 0 waits for the warehouse line, 1 for the measurement start, and 2 for the
     * throughput result.
     */
    private int state = 0;
    private int level = 0;
    private long time = 0;
    
    static {
        // The replacement print stream autoflushes, so println reaches flush and each finished
        // line gets parsed; being a static initializer, this runs once, when the class is loaded.
        System.setOut(new PrintStream(new SPECjbbManagedAgent().createOutBuffer(System.out), true));
    }
    
    private OutputStreamBuffer createOutBuffer(PrintStream out) {
        return new OutputStreamBuffer(out);
    }
    
    private final class OutputStreamBuffer extends OutputStream {
        
        private final PrintStream out;
        private final StringBuilder buffer;
        
        public OutputStreamBuffer(PrintStream out) {
            this.out = out;
            this.buffer = new StringBuilder();
        }

        @Override
        public void write(int b) {
            write((char) b);
        }

        private void write(char ch) {
            buffer.append(ch);
        }

        @Override
        public void flush() throws IOException {
            super.flush();
            // Only text up to a newline is processed, and a trailing partial line stays buffered
            // until a later flush completes it.
            int end = buffer.indexOf("\n");
            while (end >= 0) {
                String line = buffer.substring(0, end);
                process(line);
                buffer.delete(0, end + 1);
                out.println(line);
                end = buffer.indexOf("\n");
            }
        }        
    }

    private void process(String line) {
        line = line.trim();
        try {
            if (line.startsWith("INVALID"))
                agent.invalidate();
            switch (state) {
            case 0:
                if (line.startsWith("Loading Warehouse ")) {
                    // From "Loading Warehouse 4." the digits between the prefix and the next dot
                    // are read, giving level 4.
                    level = Integer.parseInt(line.substring("Loading Warehouse ".length(), line.indexOf('.', "Loading Warehouse ".length() + 1)));
                    assert level > 0;
                    state = 1;
                }
                break;
            case 1:
                if (line.startsWith("Timing Measurement began ") && line.endsWith(" minutes")) {
                    int start = line.indexOf("for ") + "for ".length();
                    assert start > "Timing Measurement began ".length();
                    // From a line such as "Timing Measurement began ... for 4 minutes", the number
                    // after the first "for " up to the next space is read, with a comma accepted
                    // as the decimal separator, so 4 gives a time of 240000 ms.
                    double minutes = Double.parseDouble(line.substring(start, line.indexOf(' ', start + 1)).replace(',', '.'));
                    assert minutes > 0;
                    time = (long) (minutes * 60 * 1000);
                    start();
                    state = 2;
                }
                break;
            case 2:
                if (line.startsWith("throughput")) {
                    int eq = line.indexOf('=');
                    assert eq > "throughput".length();
                    line = line.substring(eq + 1, line.length()).trim();
                    // For "throughput = 1234.5 bops", the text after '=' is trimmed and cut at its
                    // first space, giving 1234.5.
                    double score = Double.parseDouble(line.substring(0, line.indexOf(' ')).trim());
                    assert score > 0;
                    stop(true, score);
                    state = 0;
                }
                break;
            default:
                assert false;
                state = 0;
                break;
            }
        }
        catch (Exception e) {
            // Parsing exceptions are wrapped together with the line and the current state, and the
            // state is left unchanged.
            throw new RuntimeException("Exception occured during parsing of line \"" + line + "\" in state " + state + "!", e);
        }
    }

    private void start() {
        agent.start();
    }

    private void stop(boolean valid, double score) {
        // Operations are throughput times measured seconds: 240000 ms at 1234.5 gives 296280.
        long ops = (long) (time * 1.0 / 1000 * score);
        // The second argument is ops only when the warehouse level reaches the processor count,
        // otherwise 0; the level is also passed as a named value.
        agent.stop(valid,
                level >= Runtime.getRuntime().availableProcessors() ? ops : 0L,
                time,
                ops,
                Collections.singletonMap("level", level));
    }

}
