/*
 * Runs the solver end to end. It builds a Configuration from the arguments, parses DIMACS input
 * into a Cnf, solves it with a Solver built from the solver settings, and prints the result line
 * plus optional comment lines. The exit status is 0 after a result is printed, 1 for a
 * SolverException and 2 for any other Throwable.
 */
package at.garnorio;

import at.garnorio.cnf.Cnf;
import at.garnorio.io.OutputFormatter;
import at.garnorio.parser.DimacsParser;
import at.garnorio.solver.Solver;
import at.garnorio.solver.SolverException;

import java.io.PrintStream;

public final class Main {

    public static void main(String[] args) {
        // Exceptions from Configuration.get, such as an unknown option, are thrown here outside
        // the try block below, so they are not turned into status 1 or 2.
        System.exit(main(Configuration.get(args)));
    }

    public static int main(final Configuration configuration) {
        final PrintStream out = new PrintStream(configuration.getOut());
        final PrintStream err = new PrintStream(configuration.getErr());

        try {
            if (configuration.isVerboseConfig()) {
                out.println(OutputFormatter.getCommentString(configuration.toString()));
            }

            final Cnf cnf = DimacsParser.parse(configuration.getIn());
            // getIn returns the cached stream it just gave the parser, so this closes the input
            // after parsing; for the default input, that closes standard input.
            configuration.getIn().close();

            final Solver solver = Solver.create(configuration.getSolverConfig(), cnf);

            // Timing covers only solve, not parsing or solver creation.
            final long startTime = System.currentTimeMillis();
            final boolean isSatisfiable;
            final long runTime;
            try {
                isSatisfiable = solver.solve();
                runTime = System.currentTimeMillis() - startTime;
            } finally {
                // The thread manager is released before output is written, also when solve throws.
                solver.releaseThreadManager();
            }

            if (configuration.isVerboseTime()) {
                out.println(OutputFormatter.getCommentString(runTime + "[ms]"));
            }

            // The result line is printed and status 0 returned whether or not the formula is
            // satisfiable.
            out.println(OutputFormatter.getResultString(isSatisfiable, solver.getAssignment().getAllAssignments()));

            return 0;
        } catch (SolverException e) {
            err.println(OutputFormatter.getErrorString(e));

            return 1;
        } catch (Throwable t) {
            err.println(OutputFormatter.getErrorString(t));

            return 2;
        }
    }
}
