/*
 * Keeps variables ordered by descending occurrence count as they are inserted, while re-enqueued
 * variables go to index 0.
 */
package at.garnorio.solver.queue;

import at.garnorio.solver.Queue;
import at.garnorio.solver.VariableOccurencesList;

public class StaticVariableOccurencesQueue
extends Queue {
	
	private final VariableComparator comparator;
	
	public StaticVariableOccurencesQueue(int capacity, VariableOccurencesList occurencesList) {
		super(capacity);
		
		this.comparator = new VariableComparator(occurencesList);		
	}

	@Override
	protected int getIndexForEnqueue(int variable) {
		assert this.comparator.isSorted(this);
		
		// Linear scan: the new variable goes before the first one whose count is not above its
		// own. With counts 5, 3, 3, 1, a new variable with count 3 gets index 1.
		int index = 0;		
		for (int currentVariable : this) {
			if (this.comparator.compare(currentVariable, variable) >= 0) {
				break;
			}
			
			index++;
		}
		
		return index;
	}

	@Override
	protected int getIndexForReenqueue(int variable) {
		return 0;
	}

}
