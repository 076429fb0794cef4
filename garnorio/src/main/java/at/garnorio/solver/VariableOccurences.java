/*
 * Tracks, for one variable, which clauses contain it positively and which negatively, as two sets.
 * addClause files a clause by the phase of its literal for this variable, and the set sizes answer
 * the phase, purity and count queries that VariableComparator orders by. clone copies both sets so
 * the copy can change on its own, while the Clause objects stay shared.
 */
package at.garnorio.solver;

import at.garnorio.cnf.Clause;
import at.garnorio.cnf.Literal;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class VariableOccurences
implements Cloneable {
	
	private final int variableId;
	
	private HashSet<Clause> positiveOccurences;
	private HashSet<Clause> negativeOccurences;
	
	public VariableOccurences(int variableId) {
		this(variableId, new HashSet<Clause>(), new HashSet<Clause>());
	}
	
	private VariableOccurences(int variableId, HashSet<Clause> positiveOccurence, HashSet<Clause> negativeOccurence) {
		this.variableId = variableId;
		this.positiveOccurences = positiveOccurence;
		this.negativeOccurences = negativeOccurence;
	}
	
	public int getVariableId() {
		return this.variableId;
	}

	public int getNumberOfOccurences() {
		return this.negativeOccurences.size() + this.positiveOccurences.size();
	}
	
	/**
	 * Ties count as positive: 3 positive and 3 negative occurrences give true.
	 */
	public boolean getDominantPhase() {
		return this.positiveOccurences.size() >= this.negativeOccurences.size();
	}
	
	/**
	 * Also true when the variable occurs nowhere, so such a variable is both pure positive and
	 * pure negative.
	 */
	public boolean isPurePositive() {
		return this.negativeOccurences.size() == 0;
	}
	
	public boolean isPureNegative() {
		return this.positiveOccurences.size() == 0;
	}
	
	public Iterator<Clause> getPositiveOccurences() {
		return this.positiveOccurences.iterator();
	}
	
	public Iterator<Clause> getNegativeOccurences() {
		return this.negativeOccurences.iterator();
	}
	
	public Iterator<Clause> getOccurences(boolean phase) {
		return phase ? getPositiveOccurences() : getNegativeOccurences();
	}
	
	/**
	 * Hands over the set itself and starts a fresh empty one, so later adds do not show up in the
	 * returned set.
	 */
	public Set<Clause> removeOccurences(boolean phase) {
		HashSet<Clause> set;
		if (phase) {
			set = this.positiveOccurences;
			this.positiveOccurences = new HashSet<>();
		} else {
			set = this.negativeOccurences;
			this.negativeOccurences = new HashSet<>();
		}
		
		return set;
	}
	
	public void addClauses(Collection<Clause> clauses) {
		for (Clause clause : clauses) {
			addClause(clause);
		}
	}
	
	public void addClause(Clause clause) {
		// A result of 0 is treated as the variable being absent, and the clause is not added.
		int lit = clause.getLiteralOfVariable(this.variableId);
		
		if (lit != 0) {
			if (Literal.getPhase(lit)) {
				this.positiveOccurences.add(clause);
			} else {
				this.negativeOccurences.add(clause);
			}
		}
	}
	
	public void removeClauses(Collection<Clause> clauses) {
		// Removes from both sets, so callers need not know each clause's phase.
		this.negativeOccurences.removeAll(clauses);
		this.positiveOccurences.removeAll(clauses);
	}
	
	@Override
	public VariableOccurences clone() {
		return new VariableOccurences(this.variableId, (HashSet<Clause>)this.positiveOccurences.clone(), (HashSet<Clause>)this.negativeOccurences.clone());
	}	
}
