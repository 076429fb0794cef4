/*
 * Creates queues of one ordering strategy; clone builds an empty queue from the source's
 * getNumVariables and copies the source's order into it.
 */
package at.garnorio.solver;

public abstract class QueueFactory 
{
	public abstract String getName();
	
	public abstract Queue create(int numVariables, VariableOccurencesList occurencesList);
	
	public Queue clone(Queue queue, VariableOccurencesList occurencesList)
	{
		Queue clone = this.create(queue.getNumVariables(), occurencesList);
		queue.copy(clone);
		return clone;
	}
}
