/*
 * Runs one solver worker on a new thread inside this VM. start joins the common arguments, worker
 * arguments and input path into one option string, builds the solver configuration and parses the
 * input file as DIMACS on the calling thread, so errors from these steps reach the caller of
 * start. Only solving runs on the new thread, which prints the result and reports solved, or
 * prints the error and reports failed; kill interrupts that thread and waits for it to end.
 */
package at.selrovan.solver.thread;

import at.selrovan.solver.AsyncSolver;
import at.selrovan.solver.AsyncSolverListener;
import at.garnorio.Configuration;
import at.garnorio.cnf.Cnf;
import at.garnorio.io.OutputFormatter;
import at.garnorio.parser.DimacsParser;
import at.garnorio.solver.Solver;
import at.garnorio.solver.SolverConfiguration;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;

/**
 * A slave solver that solves the instance on a new thread in this VM.
 * 
 */
public class AsyncThreadSolver extends AsyncSolver
{
	private Thread thread = null;
	
	public AsyncThreadSolver(int id, final AsyncSolverListener callback, final OutputStream out, final OutputStream err,
			final String argument)
	{
		super(id, callback, out, err, argument);
	}
	
	@Override
	public void start(String commonArguments, File inputFile) throws Exception
	{
		String options = commonArguments + " " + getArguments() + " " + inputFile.getAbsolutePath();
		final SolverConfiguration configuration = Configuration.get(options.split(" ")).getSolverConfig();
		final Cnf cnf = parse(inputFile);
		thread = new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				runWorker(configuration, cnf);
			}
		});
		thread.start();
	}
	
	private static Cnf parse(final File inputFile) throws IOException
	{
		try(final InputStream in = new FileInputStream(inputFile))
		{
			return DimacsParser.parse(in);
		}
	}
	
	private void runWorker(final SolverConfiguration configuration, final Cnf cnf)
	{
		final Solver solver = Solver.create(configuration, cnf);
		try
		{
			final boolean solved = solver.solve();
			new PrintStream(getOut())
			        .println(OutputFormatter.getResultString(solved, solver.getAssignment().getAllAssignments()));
			fireSolved();
		}
		catch(InterruptedException interrupted)
		{
			// An interrupt from kill ends the run with neither callback; the flag is restored
			// before the thread ends.
			Thread.currentThread().interrupt();
		}
		catch(Throwable t)
		{
			// Any other failure is printed and reported as failed.
			new PrintStream(getErr()).println(OutputFormatter.getErrorString(t));
			fireFailed();
		}
		finally
		{
			solver.releaseThreadManager();
			// Clearing the field lets a later kill skip the interrupt and join.
			thread = null;
		}
	}
	
	@Override
	public void kill() throws InterruptedException
	{
		// The field is read once, because runWorker's finally block may set it to null between the
		// check and the join.
		@SuppressWarnings("hiding")
		final Thread thread = this.thread;
		if(thread != null)
		{
			thread.interrupt();
			thread.join();
		}
	}
}
