/*
 * Names a kind of solver worker and creates such workers for a listener.
 */
package at.selrovan.solver;

import java.io.OutputStream;

public abstract class AsyncSolverFactory
{
	public abstract String getName();
	
	public abstract AsyncSolver create(final AsyncSolverListener callback, final OutputStream out, final OutputStream err,
			final String argument);
}
