/*
 * Creates workers that each run on their own thread, under the name "threads", giving each one a
 * new id.
 */
package at.selrovan.solver.thread;

import at.selrovan.solver.AsyncSolver;
import at.selrovan.solver.AsyncSolverFactory;
import at.selrovan.solver.AsyncSolverListener;

import java.io.OutputStream;

/**
 * Creates solvers that run in separate threads.
 * 
 */
public class AsyncThreadSolverFactory extends AsyncSolverFactory
{
	private int id;
	
	public AsyncThreadSolverFactory()
	{
		this.id = 0;
	}
	
	@Override
	public String getName()
	{
		return "threads";
	}
	
	@Override
	public AsyncSolver create(final AsyncSolverListener callback, final OutputStream out, final OutputStream err, final String argument)
	{
		// Post-increment gives the first worker id 0 and the next id 1; separate factories count
		// separately.
		return new AsyncThreadSolver(id++, callback, out, err, argument);
	}
}
