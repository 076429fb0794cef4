/*
 * Holds one occurrence record per variable, for ids 1 to capacity stored at index id - 1. clone
 * deep-copies every record, so the copies can change apart.
 */
package at.garnorio.solver;

public final class VariableOccurencesList
implements Cloneable {

	private final VariableOccurences[] occurences;
		
	public VariableOccurencesList(int capacity) {
		this.occurences = new VariableOccurences[capacity];
		for (int i = 1; i <= this.occurences.length; i++) {
			this.occurences[i - 1] = new VariableOccurences(i);
		}
	}
		
	private VariableOccurencesList(VariableOccurences occurences[]) {
		this.occurences = occurences;
	}
	
	public VariableOccurences getOccurences(int variableId) {
		// Id 0 or an id above capacity falls outside the array and throws.
		return this.occurences[variableId - 1];
	}
	
	@Override
	public VariableOccurencesList clone() {
		VariableOccurences occurences[] = new VariableOccurences[this.occurences.length];
		for (int i = 0; i < this.occurences.length; i++) {
			occurences[i] = this.occurences[i].clone();
		}
		
		return new VariableOccurencesList(occurences);
	}	
}
