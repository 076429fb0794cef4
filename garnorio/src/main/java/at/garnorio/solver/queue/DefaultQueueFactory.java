/*
 * Factory named "default" that builds a DefaultQueue of the given capacity; the occurrence list is
 * not used.
 */
package at.garnorio.solver.queue;

import at.garnorio.solver.Queue;
import at.garnorio.solver.QueueFactory;
import at.garnorio.solver.VariableOccurencesList;

public class DefaultQueueFactory
extends QueueFactory {

	@Override
	public String getName() {
		return "default";
	}
	
	@Override
	public Queue create(int capacity, VariableOccurencesList occurencesList) {
		return new DefaultQueue(capacity);
	}
}
