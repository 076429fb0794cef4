/*
 * Formats solver output as prefixed text lines: an "s" status line, plus a "v" line of signed
 * literals when satisfiable, and "c" or "e" lines that prefix every line of a message. Error text
 * is built from the exception's class, message and stack trace, followed recursively by each
 * cause.
 */
package at.garnorio.io;

import at.garnorio.assignment.Assignment;
import at.garnorio.cnf.Literal;

import java.util.Arrays;
import java.util.Comparator;

public final class OutputFormatter 
{
	public static String getResultString(boolean satisfiable, Assignment[] assignment)
	{
		if(satisfiable)
		{
			// Sorts the caller's array in place by variable id, so variable 2 false and variable 1
			// true print as "v 1 -2".
			Arrays.sort(assignment, new AssignmentComparator());
			
			StringBuilder sb = new StringBuilder();
			sb.append("s SATISFIABLE");
			sb.append('\n');
			sb.append('v');

			for(Assignment a : assignment)
			{
				sb.append(' ');
				sb.append(Literal.toLiteral(a.getVariableId(), a.getPhase()));
			}
			
			return sb.toString().trim();
		}
		else
		{
			return "s UNSATISFIABLE";
		}
	}
	
	public static String getCommentString(String msg)
	{
		return getString('c', msg);
	}
	
	public static String getErrorString(Throwable t)
	{
		return getErrorString(toString(t));
	}
	
	private static String toString(Throwable t)
	{
		StringBuilder sb = new StringBuilder();
		
		sb.append(t.getClass().getName() + ": " + t.getMessage());
		
		for(StackTraceElement st : t.getStackTrace())
		{
			sb.append('\n');
			sb.append(st.toString());
		}
		
		Throwable cause = t.getCause();
		
		if(cause != null)
		{
			sb.append('\n');
			sb.append(toString(cause));
		}
	
		return sb.toString();
	}
	
	public static String getErrorString(String msg)
	{
		return getString('e', msg);
	}
	
	private static String getString(char c, String text)
	{
		StringBuilder sb = new StringBuilder();

		for(String line : text.split("\n"))
		{
			sb.append(c);
			sb.append(' ');
			sb.append(line);
			sb.append('\n');
		}
		
		// trim drops the newline after the last line, so the result never ends with one.
		return sb.toString().trim();
	}
	
	private OutputFormatter()
	{
		
	}
	
	private static final class AssignmentComparator implements Comparator<Assignment>
	{
		@Override
		public int compare(Assignment x, Assignment y) 
		{
			return Integer.compare(x.getVariableId(), y.getVariableId());
		}
	}
}
