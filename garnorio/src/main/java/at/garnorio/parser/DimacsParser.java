/*
 * Parses DIMACS CNF text into a Cnf: leading lines beginning with "c" are skipped, a "p cnf"
 * header of four tokens is checked, and each later non-empty line not beginning with "c" becomes
 * one Clause, numbered from 0 in file order. The header's variable count is never read; Cnf
 * derives it from the literals. The clause count must match exactly, or an IOException is thrown.
 */
package at.garnorio.parser;

import at.garnorio.cnf.Clause;
import at.garnorio.cnf.Cnf;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class DimacsParser 
{
	public static Cnf parse(InputStream in) throws IOException 
	{
		BufferedReader br = new BufferedReader(new InputStreamReader(in));
		
		String line = br.readLine();
		
		while(line != null && line.startsWith("c"))
			line = br.readLine();
		
		if(line == null)
			throw new IOException("Header missing");
		
		String[] header = line.trim().split("\\s+");
		
		if(header.length != 4)
			throw new IOException("Header must contain 4 tokens");
		
		if(!header[0].equals("p"))
			throw new IOException("Header must start with 'p'");
		
		if(!header[1].toLowerCase().equals("cnf"))
			throw new IOException("Only cnf-format supported");
		
		int nClauses = Integer.parseInt(header[3]);
		
		int currentClause = 0;
		
		Clause[] clauses = new Clause[nClauses];
		
		line = br.readLine();
		
		while(line != null)
		{
			// Empty lines are skipped like comments.
			if(!line.isEmpty() && line.charAt(0) != 'c')
			{				
				if(currentClause >= nClauses)
					throw new IOException("Found more clauses than stated in the header");
				
				// Each clause has to sit on one line; tokens are split on single spaces, and
				// readClause skips the empty ones that repeated spaces leave.
				clauses[currentClause] = readClause(line.split(" "), currentClause);
				currentClause++;
			}
			
			line = br.readLine();
		}
		
		br.close();
		
		if(currentClause < nClauses)
			throw new IOException("Found fewer clauses than stated in the header");
		
		return new Cnf(clauses);
	}
	
	private static Clause readClause(String[] tokens, int clauseId)
	{
		ArrayList<Integer> literals = new ArrayList<Integer>();
		
		for(String token : tokens)
		{
			token = token.trim();
			
			if(token.length() > 0)
			{
				// Stops at the terminating 0 and ignores anything after it, so "1 -3 0" yields
				// literals 1 and -3.
				if(Integer.parseInt(token) == 0)
					break;
				
				literals.add(Integer.parseInt(token));
			}
		}
		
		int[] clauseLiterals = new int[literals.size()];
		
		for(int i = 0; i < clauseLiterals.length; i++)
			clauseLiterals[i] = literals.get(i);
		
		return new Clause(clauseId, clauseLiterals);
	}
}
