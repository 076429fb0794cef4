/*
 * Mutable solver settings that default to DefaultQueueFactory and one thread; the setters only
 * assert their arguments. Solver.create passes (maxThreads - 1) * 2 to its ThreadManager, which is
 * 0 by default.
 */
package at.garnorio.solver;

import at.garnorio.solver.queue.DefaultQueueFactory;

public final class SolverConfiguration 
{
	private QueueFactory queueFactory;
	private int maxThreads;
	
	public SolverConfiguration()
	{
		this.queueFactory = new DefaultQueueFactory();
		this.maxThreads = 1;
	}
	
	public QueueFactory getQueueFactory()
	{
		return this.queueFactory;
	}
	
	public int getMaxThreads()
	{
		return this.maxThreads;
	}
	
	public void setQueueFactory(QueueFactory queueFactory)
	{
		assert queueFactory != null;
		
		this.queueFactory = queueFactory;
	}
	
	public void setMaxThreads(int maxThreads)
	{
		assert maxThreads > 0;
		
		this.maxThreads = maxThreads;
	}
}
