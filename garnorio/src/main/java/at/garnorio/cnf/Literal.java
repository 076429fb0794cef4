/*
 * Static helpers for the literal encoding: a positive value x means variable x is true, -x means
 * it is false, and 0 is never a literal.
 */
package at.garnorio.cnf;

public final class Literal 
{
	public static Integer toLiteral(int variableId, boolean phase)
	{
		assert isVariable(variableId);
		
		return phase ? variableId : -variableId;
	}

	public static int getVariableId(int literal)
	{
		return literal > 0 ? literal : -literal;
	}
	
	public static boolean getPhase(int literal)
	{
		return literal > 0;
	}
	
	/**
	 * True when the literal's sign agrees with phase, e.g. isTrue(-3, false) is true.
	 */
	public static boolean isTrue(int literal, boolean phase)
	{
		return getPhase(literal) == phase;
	}
	
	public static boolean isVariable(int value)
	{
		return value > 0;
	}
	
	public static boolean isLiteral(int value)
	{
		return value != 0;
	}
	
	private Literal()
	{
		
	}
}
