/*
 * Holds a fixed copy of the clause array and derives the variable count as the largest variable id
 * in any literal. Ids must be dense: construction throws IllegalArgumentException when any id
 * between 1 and that maximum is unused.
 */
package at.garnorio.cnf;

import at.garnorio.util.ArrayIterator;

import java.util.BitSet;
import java.util.Iterator;

public final class Cnf implements Iterable<Clause>
{
	private final Clause[] clauses;
	private final int numVariables;
	
	public Cnf(Clause[] clauses)
	{
		this.clauses = clauses.clone();
		
		BitSet usedVariables = new BitSet();
		
		int maxVariableId = 0;
		
		for(Clause clause : this.clauses)
		{
			for(int i = 0; i < clause.getNumberOfLiterals(); i++)
			{
				int variableId = Literal.getVariableId(clause.getLiteral(i));
				
				if(variableId > maxVariableId)
					maxVariableId = variableId;
				
				usedVariables.set(variableId);
			}
		}
		
		this.numVariables = maxVariableId;
		
		// For example, clauses over variables 1 and 3 give numVariables 3 and throw because 2 is
		// missing; an empty clause array gives 0 and passes.
		for(int i = 1; i <= this.numVariables; i++)
			if(!usedVariables.get(i))
				throw new IllegalArgumentException("Not all variables used");
	}
	
	
	public int getNumberOfVariables()
	{
		return this.numVariables;
	}
	
	public int getNumberOfClauses()
	{
		return this.clauses.length;
	}
	
	public Clause getClause(int i)
	{
		return this.clauses[i];
	}

	@Override
	public Iterator<Clause> iterator() 
	{
		return new ArrayIterator<Clause>(this.clauses);
	}
	
	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		
		for(Clause clause : this.clauses)
		{
			sb.append(clause);
			sb.append('\n');
		}
		
		return sb.toString().trim();
	}
}
