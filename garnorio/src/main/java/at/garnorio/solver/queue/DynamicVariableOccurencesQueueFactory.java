/*
 * Builds DynamicVariableOccurencesQueue instances with one fixed threashold and puts it in its
 * name, for example "dynamic-occurences:20". A threashold of 0 or below stays in the name, though
 * the queue then uses 20.
 */
package at.garnorio.solver.queue;

import at.garnorio.solver.Queue;
import at.garnorio.solver.QueueFactory;
import at.garnorio.solver.VariableOccurencesList;

public final class DynamicVariableOccurencesQueueFactory
extends QueueFactory {

	private final int threashold;
	
	public DynamicVariableOccurencesQueueFactory(int threashold) {
		this.threashold = threashold;
	}

	@Override
	public String getName() {
		return String.format("dynamic-occurences:%d", this.threashold);
	}

	@Override
	public Queue create(int capacity, VariableOccurencesList occurencesList) {
		return new DynamicVariableOccurencesQueue(threashold, capacity, occurencesList);
	}
}
