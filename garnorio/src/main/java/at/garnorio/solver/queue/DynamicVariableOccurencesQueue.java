/*
 * Places variables like the default policy, new ones at the end and re-enqueued ones at index 0.
 * It also counts every add and remove the base class reports and, every threashold changes,
 * re-sorts the whole queue by descending occurrence count.
 */
package at.garnorio.solver.queue;

import at.garnorio.solver.Queue;
import at.garnorio.solver.VariableOccurencesList;

public final class DynamicVariableOccurencesQueue
extends Queue {

	private static final int DEFAULT_THREASHOLD = 20;

	private final int threashold;
	
	private final VariableComparator comparator;	
	
	private int generations;
	
	public DynamicVariableOccurencesQueue(int threashold, int capacity, VariableOccurencesList occurencesList) {
		super(capacity);
		
		// Zero or a negative threashold falls back to 20.
		this.threashold = threashold > 0 ? threashold : DEFAULT_THREASHOLD;
		this.comparator = new VariableComparator(occurencesList);		
		this.generations = 0;
	}

	@Override
	protected int getIndexForEnqueue(int variable) {
		return size();
	}

	@Override
	protected int getIndexForReenqueue(int variable) {
		return 0;
	}

	@Override
	protected void onAdded() {
		super.onAdded();

		onChanged();
	}

	@Override
	protected void onRemoved() {
		super.onRemoved();

		onChanged();
	}
	
	// re-sorts the queue after every threashold changes
	private void onChanged() {
		this.generations++;
		// With threashold 20, changes 1 to 19 only count up; the 20th sorts and resets the counter
		// to 0.
		if (this.generations >= this.threashold) {
			this.generations = 0;

			sort(this.comparator);
			assert this.comparator.isSorted(this);
		}		
	}
}
