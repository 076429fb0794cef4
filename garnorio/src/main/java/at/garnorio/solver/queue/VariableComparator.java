/*
 * Orders variable ids by how many clauses contain them, most first. It reads live counts from the
 * shared occurrence list, so an order it produced can go stale once clauses are added or removed.
 */
package at.garnorio.solver.queue;

import at.garnorio.solver.VariableOccurencesList;

import java.util.Comparator;
import java.util.Iterator;

public class VariableComparator
implements Comparator<Integer> {

	private final VariableOccurencesList occurencesList;
	
	public VariableComparator(VariableOccurencesList occurencesList) {
		this.occurencesList = occurencesList;
	}

	@Override
	public int compare(Integer variable1, Integer variable2) {		
		int occurences1 = this.occurencesList.getOccurences(variable1).getNumberOfOccurences();
		int occurences2 = this.occurencesList.getOccurences(variable2).getNumberOfOccurences();
		
		// Negating the comparison puts larger counts first: counts 7 and 2 give a negative result,
		// so the first variable sorts before the second.
		int result = -Integer.compare(occurences1, occurences2);
		
		assert result == 0
			? occurences1 == occurences2
			: (result < 0
					? occurences1 > occurences2
					: occurences2 > occurences1);
		
		return result;
	}
	
	/**
	 * Checks the same order without sorting. It fails only when a count rises from one element to
	 * the next; equal neighbours pass, and an empty or single-element sequence counts as sorted.
	 */
	public boolean isSorted(Iterable<Integer> iterable) {
		Iterator<Integer> iterator = iterable.iterator();
		
		if (!iterator.hasNext())
			return true;
		
		int lastVariable = iterator.next();
		int nextVariable;
		while (iterator.hasNext()) {			
			nextVariable = iterator.next();
			if (this.occurencesList.getOccurences(lastVariable).getNumberOfOccurences() < this.occurencesList.getOccurences(nextVariable).getNumberOfOccurences())
				return false;
			
			lastVariable = nextVariable;
		}
		
		return true;
	}
}
