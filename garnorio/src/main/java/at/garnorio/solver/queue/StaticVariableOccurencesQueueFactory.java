/*
 * Factory named "static-occurences" that builds a StaticVariableOccurencesQueue ordering variables
 * by the counts in the given occurrence list.
 */
package at.garnorio.solver.queue;

import at.garnorio.solver.Queue;
import at.garnorio.solver.QueueFactory;
import at.garnorio.solver.VariableOccurencesList;

public class StaticVariableOccurencesQueueFactory
extends QueueFactory {

	@Override
	public String getName() {
		return "static-occurences";
	}
	
	@Override
	public Queue create(int capacity, VariableOccurencesList occurencesList) {
		return new StaticVariableOccurencesQueue(capacity, occurencesList);
	}

}
