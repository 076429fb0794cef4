/*
 * Drives garnorio's Main in-process with in-memory streams and checks exit codes and the printed
 * result lines. The satisfiable case checks the printed model against every clause instead of a
 * fixed answer, because queues, seeds and racing threads can give different models. Further tests
 * cover parser errors, a failing ThreadManager task and a rejected thread count.
 */
package at.garnorio;

import at.garnorio.solver.ThreadManager;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

class MainTest {

    // Three pigeons in three holes: satisfiable, but only after some search.
    private static final String SAT = "p cnf 9 12\n1 2 3 0\n4 5 6 0\n7 8 9 0\n-1 -4 0\n-1 -7 0\n-4 -7 0\n"
            + "-2 -5 0\n-2 -8 0\n-5 -8 0\n-3 -6 0\n-3 -9 0\n-6 -9 0\n";
    // Three pigeons in two holes.
    private static final String UNSAT = "p cnf 6 9\n1 2 0\n3 4 0\n5 6 0\n-1 -3 0\n-1 -5 0\n-3 -5 0\n-2 -4 0\n-2 -6 0\n-4 -6 0\n";

    /**
     * JUnit creates a new instance for each test, so these start empty in each test; within one
     * test they keep accumulating until reset.
     */
    private final ByteArrayOutputStream out = new ByteArrayOutputStream(), err = new ByteArrayOutputStream();

    private int run(String options, String cnf) {
        // An empty options string splits into a single empty argument, not an empty array.
        final Configuration configuration = Configuration.get(options.split(" "));
        configuration.setIn(new ByteArrayInputStream(cnf.getBytes()));
        configuration.setOut(out);
        configuration.setErr(err);
        return Main.main(configuration);
    }

    @Test
    void everyQueueAndTwoThreadsFindAModel() {
        final List<String> all = new ArrayList<>(List.of("-q=default", "-q=inverting", "-s=7 -q=random", "-q=dynamic-occurences:2",
                "--queue=static-occurences"));
        // The two search threads race, so a fault in joining their results shows only now and then.
        all.addAll(Collections.nCopies(100, "-t=2"));
        for (String options : all) {
            out.reset();
            assertEquals(0, run(options, SAT), options + ": " + err);
            // The first line is the status and the second the value line, which starts with "v ".
            final String[] lines = out.toString().split("\n");
            assertEquals("s SATISFIABLE", lines[0], options);
            assertTrue(lines[1].startsWith("v "), options);
            // The model is a set of literal strings, so a clause such as "-1 -4 0" holds when -1
            // or -4 is printed.
            final Set<String> model = Set.of(lines[1].substring(2).split(" "));
            for (String clause : SAT.split("\n")) {
                // The header line holds no clause and is skipped.
                if (!clause.startsWith("p")) {
                    // Dropping the last two characters removes the " 0" terminator, so "1 2 3 0"
                    // gives the literals 1, 2 and 3.
                    assertTrue(Arrays.stream(clause.substring(0, clause.length() - 2).split(" ")).anyMatch(model::contains), options + " fails " + clause);
                }
            }
        }
    }

    @Test
    void unsatisfiable() {
        // An unsatisfiable result still exits with 0, since 0 means that a result was found.
        assertEquals(0, run("", UNSAT));
        // No value line follows an unsatisfiable status.
        assertEquals("s UNSATISFIABLE\n", out.toString());
    }

    @Test
    void spacedHeaderAndBlankLinesAreRead() {
        // Puts a comment line first, gives the header a leading space and a doubled space, reuses
        // the UNSAT clauses without their own header, inserts a blank line before "-1 -3 0" and
        // adds a trailing blank line; 6 variables and 9 clauses must still be read.
        assertEquals(0, run("", "c comment\n p  cnf 6 9\n" + UNSAT.substring(UNSAT.indexOf('\n') + 1).replace("0\n-1 -3", "0\n\n-1 -3") + "\n"),
                err.toString());
        assertEquals("s UNSATISFIABLE\n", out.toString());
    }

    @Test
    void headerOtherThanPCnfIsAnError() {
        // Exit code 2 shows that a parse failure is not treated as a solver error, and nothing
        // reaches out.
        assertEquals(2, run("", "p dnf 1 1\n1 0\n"));
        assertEquals("", out.toString());
        assertTrue(err.toString().startsWith("e java.io.IOException: Only cnf-format supported"), err.toString());

        err.reset();
        // Input made only of comment lines has no header at all.
        assertEquals(2, run("", "c no header\n"));
        assertTrue(err.toString().startsWith("e java.io.IOException: Header missing"), err.toString());
    }

    @Test
    void failedTaskLeavesItsThreadReleasable() throws InterruptedException {
        final ThreadManager manager = new ThreadManager(1);
        final CountDownLatch running = new CountDownLatch(1);
        // The latch makes sure the task has started before release is called; release must then
        // return within ten seconds even though the task ended by throwing.
        manager.fork(1)[0].start(() -> {
            running.countDown();
            throw new IllegalStateException("task fails");
        });
        running.await();
        assertTimeoutPreemptively(Duration.ofSeconds(10), manager::release);
    }

    @Test
    void zeroThreadsAreRejected() {
        // The count is rejected while the arguments are parsed, before any input is read.
        assertEquals("Number of threads must be at least 1!",
                assertThrows(IllegalArgumentException.class, () -> Configuration.get(new String[] {"-t=0"})).getMessage());
    }
}
