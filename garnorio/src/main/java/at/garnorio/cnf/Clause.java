/*
 * Represents one disjunctive clause as a numeric id plus its own copy of signed-integer literals,
 * with sign and magnitude as Literal defines. With assertions enabled, the constructor checks that
 * no literal is 0 and no literal value repeats; x and -x in one clause still pass.
 */
package at.garnorio.cnf;

import java.util.HashSet;
import java.util.Set;

public final class Clause
{ 
	private final int id;
	private final int[] literals;
	
	public Clause(int id, int ...literals)
	{
		this.id = id;
		this.literals = literals.clone();
		assert this.isSane();
	}
	
	private boolean isSane()
	{
		Set<Integer> occuringVariables = new HashSet<Integer>();
		
		for(int i : this.literals)
		{
			if(!Literal.isLiteral(i))
				return false;
			
			if(!occuringVariables.add(i))
				return false;
		}
		
		return true;
	}

	public int getId()
	{
		return this.id;
	}
	
	public int getNumberOfLiterals()
	{
		return this.literals.length;
	}
	
	public int getLiteral(int i)
	{
		return this.literals[i];
	}

	/**
	 * Returns the first literal on variableId, or 0 when the variable does not occur; 0 can serve
	 * as that marker because isSane rejects it as a literal.
	 */
	public int getLiteralOfVariable(int variableId)
	{
		assert Literal.isVariable(variableId);
		
		for(int i = 0; i < this.getNumberOfLiterals(); i++)
		{
			int literal = this.getLiteral(i);

			if(Literal.getVariableId(literal) == variableId)
				return literal;
		}
		
		return 0;
	}
	
	@Override
	public int hashCode()
	{
		return this.id;
	}
	
	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		
		for(int literal : this.literals)
		{
			if(!Literal.getPhase(literal))
				sb.append("!");
			
			sb.append(Literal.getVariableId(literal));
			sb.append(' ');
		}
		
		return this.id + ": (" + sb.toString().trim() + ')';
	}
}
