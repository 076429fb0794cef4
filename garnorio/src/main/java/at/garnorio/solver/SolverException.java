/*
 * Wraps a failure raised during solving with an int state and a stack of further states. toString
 * prints them under the usual message as "state(s1,s2,...)".
 */
package at.garnorio.solver;

import at.garnorio.util.IntStack;

public final class SolverException
extends Exception {

	private static final long serialVersionUID = 4055882417017949359L;

	private final int state;
	private final IntStack states;
	
	public SolverException(Throwable cause, int state, IntStack states) {
		super("An unexpected error has occured!", cause);

		this.state = state;
		this.states = states;
	}
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		
		sb.append(super.toString());
		sb.append('\n');
		
		sb.append(state);
		sb.append('(');
		
		// Puts a comma before every element but the first, so an empty stack prints as "state()".
		boolean first = true;
		for (Integer state : states) {
			if (!first)
				sb.append(',');
			else
				first = false;
			
			sb.append(state);
		}
		sb.append(')');
		
		return sb.toString();
	}
	
}
