/*
 * Creates workers that each run in their own process, under the name "processes", giving each one
 * a new id.
 */
package at.selrovan.solver.process;

import at.selrovan.solver.AsyncSolver;
import at.selrovan.solver.AsyncSolverFactory;
import at.selrovan.solver.AsyncSolverListener;

import java.io.OutputStream;

/**
 * Creates solvers that run in separate processes.
 * 
 */
public class AsyncProcessSolverFactory extends AsyncSolverFactory
{
	private int id;
	
	public AsyncProcessSolverFactory()
	{
		this.id = 0;
	}
	
	
	@Override
	public String getName()
	{
		return "processes";
	}


	@Override
	public AsyncSolver create(final AsyncSolverListener callback, final OutputStream out, final OutputStream err, final String argument)
	{
		// The post-increment hands out the current id and then advances it, so the first three
		// workers get 0, 1 and 2; each factory counts on its own.
		return new AsyncProcessSolver(id++, callback, out, err, argument);
	}
}
