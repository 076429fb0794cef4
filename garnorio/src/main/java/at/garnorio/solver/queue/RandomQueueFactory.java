/*
 * Factory named "random". Every queue it builds draws from the one Random passed in, so all of
 * them share a single sequence of numbers, and a fixed seed fixes that sequence.
 */
package at.garnorio.solver.queue;

import at.garnorio.solver.Queue;
import at.garnorio.solver.QueueFactory;
import at.garnorio.solver.VariableOccurencesList;

import java.util.Random;

public final class RandomQueueFactory
extends QueueFactory {

	private final Random random;
	
	public RandomQueueFactory(Random random) {
		this.random = random;
	}

	@Override
	public String getName() {
		return "random";
	}
	
	@Override
	public Queue create(int capacity, VariableOccurencesList occurencesList) {
		return new RandomQueue(capacity, this.random);
	}

}
