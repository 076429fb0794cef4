/*
 * Callbacks a worker calls when constructed, when solved and when failed.
 */
package at.selrovan.solver;

public interface AsyncSolverListener
{
	public void enroll(final AsyncSolver sender);
	
	public void solved(final AsyncSolver sender);
	
	public void failed(final AsyncSolver sender);
}
