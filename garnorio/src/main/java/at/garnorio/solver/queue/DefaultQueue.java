/*
 * Queue policy that inserts new variables at index size(), after all others, and re-enqueued ones
 * at index 0.
 */
package at.garnorio.solver.queue;

import at.garnorio.solver.Queue;

public class DefaultQueue
extends Queue {

	public DefaultQueue(int capacity) {
		super(capacity);
	}

	@Override
	protected int getIndexForEnqueue(int variable) {
		return size();
	}

	@Override
	protected int getIndexForReenqueue(int variable) {
		return 0;
	}

}
