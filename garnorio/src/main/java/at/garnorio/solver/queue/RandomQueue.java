/*
 * Queue policy that puts every new or re-enqueued variable at a random position drawn from the
 * Random it is given.
 */
package at.garnorio.solver.queue;

import at.garnorio.solver.Queue;

import java.util.Random;

public final class RandomQueue
extends Queue {

	private final Random random;
	
	public RandomQueue(int capacity, Random random) {
		super(capacity);
		
		this.random = random;
	}

	@Override
	protected int getIndexForEnqueue(int variable) {
		return getRandomIndex();
	}

	@Override
	protected int getIndexForReenqueue(int variable) {
		return getRandomIndex();
	}
	
	private int getRandomIndex() {
		// The bound is size() + 1, so index size(), the end of the queue, is a possible slot as
		// well.
		return this.random.nextInt(this.size() + 1);
	}

}
