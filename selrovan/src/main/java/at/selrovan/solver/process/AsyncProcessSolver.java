/*
 * Runs one solver worker as a separate java process on garnorio.jar, with the common arguments,
 * worker arguments and input path on its command line. start launches the process, copies its
 * stdout and stderr into the worker's tagged streams through two PollingRedirection threads, and
 * starts a thread that waits for exit, reporting code 0 as solved and any other code as failed.
 * kill interrupts that thread, destroys the process and clears the fields, so a second kill does
 * nothing.
 */
package at.selrovan.solver.process;

import at.selrovan.solver.AsyncSolver;
import at.selrovan.solver.AsyncSolverListener;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

/**
 * A slave solver that starts a new Java process running garnorio.jar.
 * 
 */
final class AsyncProcessSolver extends AsyncSolver
{
	private static final String JAVA = "java";
	/**
	 * The first flag follows this class's own assertion status, -ea or -da, so the child runs with
	 * assertions set the same way.
	 */
	private static final String[] VM_ARGUMENTS = ("-" + (AsyncProcessSolver.class.desiredAssertionStatus() ? "e" : "d") + "a -jar garnorio.jar")
			.split(" ");
	private Thread worker = null;
	private Process process = null;
	private PollingRedirection outRedirection, errRedirection;
	
	public AsyncProcessSolver(int id, final AsyncSolverListener callback, final OutputStream out, final OutputStream err,
			final String argument)
	{
		super(id, callback, out, err, argument);
	}
	
	@Override
	public void start(String commonArguments, final File inputFile) throws Exception
	{
		// An empty argument string splits into one empty element, which reaches the process as an
		// empty argument.
		final String[] arguments = getArguments().split(" ");
		final String[] split = commonArguments.split(" ");
		
		final String[] command;
		int i = 0;
		// Size is java, VM flags, common arguments, worker arguments and the input path; for
		// example 1 + 3 + 1 + 2 + 1 = 8.
		command = new String[1 + VM_ARGUMENTS.length + split.length + arguments.length + 1];
		command[i++] = JAVA;
		for(int j = 0; j < VM_ARGUMENTS.length; j++)
		{
			command[i++] = VM_ARGUMENTS[j];
		}
		for(int j = 0; j < split.length; j++)
		{
			command[i++] = split[j];
		}
		for(int j = 0; j < arguments.length; j++)
		{
			command[i++] = arguments[j];
		}
		command[i++] = inputFile.getAbsolutePath();
		assert i == command.length;
		
		final ProcessBuilder builder = new ProcessBuilder(command);
		// garnorio.jar is resolved relative to this directory, so the jar must sit in the current
		// working directory.
		builder.directory(new File(System.getProperty("user.dir")));
		
		process = builder.start();
		outRedirection = new PollingRedirection(process.getInputStream(), getOut(), getId() + " out");
		errRedirection = new PollingRedirection(process.getErrorStream(), getErr(), getId() + " err");
		final Runnable task = new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					if(process.waitFor() == 0)
						fireSolved();
					else
						fireFailed();
				}
				catch(InterruptedException e)
				{
					// An interrupt, as sent by kill, ends the wait without calling either
					// callback.
					Thread.currentThread().interrupt();
				}
			}
		};
		worker = new Thread(task);
		worker.start();
	}
	
	@Override
	public void kill()
	{
		if(worker != null && worker.isAlive())
		{
			worker.interrupt();
			worker = null;
		}
		if(process != null)
		{
			process.destroy();
			try
			{
				// Closing a copier closes the process stream, joins its thread and closes the
				// tagged output stream; errors are ignored so the second copier is still closed.
				outRedirection.close();
			}
			catch(IOException | InterruptedException e)
			{
				// Do nothing.
			}
			try
			{
				errRedirection.close();
			}
			catch(IOException | InterruptedException e)
			{
				// Do nothing.
			}
			outRedirection = null;
			errRedirection = null;
			process = null;
		}
	}
}
