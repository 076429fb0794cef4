/*
 * Queue policy opposite to the default: new variables go to index 0 and re-enqueued ones to index
 * size(), after all others.
 */
package at.garnorio.solver.queue;

import at.garnorio.solver.Queue;

public final class InvertingQueue
extends Queue {

	public InvertingQueue(int capacity) {
		super(capacity);
	}

	@Override
	protected int getIndexForEnqueue(int variable) {
		return 0;
	}

	@Override
	protected int getIndexForReenqueue(int variable) {
		return size();
	}

}
