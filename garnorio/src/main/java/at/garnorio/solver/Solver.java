/*
 * Decides satisfiability of a Cnf by DPLL search: unit propagation and pure-literal assignment,
 * then branching on the head of the variable queue, trying the occurrence list's dominant phase
 * before the opposite one. The recursion runs as a loop over integer operation codes, with
 * explicit stacks for return steps and decision literals. Assignment, occurrence list, queue and
 * removedClauses change together only in makeAssignment and undoDecision. When the thread manager
 * grants two threads, the two phases of a branch run in parallel on cloned solvers.
 */
package at.garnorio.solver;

import at.garnorio.assignment.PartialAssignment;
import at.garnorio.cnf.Clause;
import at.garnorio.cnf.Cnf;
import at.garnorio.cnf.Literal;
import at.garnorio.util.IntSet;
import at.garnorio.util.IntStack;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.Stack;

public final class Solver 
{
	private final SolverConfiguration config;
	private final Cnf cnf;
	private final ThreadManager threadManager;
	private final PartialAssignment assignment;
	private final VariableOccurencesList occurencesList;
	private final Queue variablesToAssign;
	/**
	 * Holds one entry per makeAssignment, in assignment order: the satisfied clauses that
	 * removeOccurences returned. undoDecision pops them back in reverse.
	 */
	private final Stack<Collection<Clause>> removedClauses;
	
	public static Solver create(Cnf cnf)
	{
		return Solver.create(new SolverConfiguration(), cnf);
	}
	
	/**
	 * The parts are built in order because the queue is filled from the assignment and is built
	 * with the occurrence list. The thread manager gets (maxThreads - 1) * 2, e.g. 0 for the
	 * default single thread and 6 for four.
	 */
	public static Solver create(SolverConfiguration config, Cnf cnf)
	{
		// Assignment
		PartialAssignment assignment = new PartialAssignment(cnf.getNumberOfVariables());
		
		// Occurences list
		VariableOccurencesList occurencesList = createOccurencesList(cnf, assignment);
		
		// Variables queue
		Queue variablesQueue = createVariablesQueue(config.getQueueFactory(), cnf, assignment, occurencesList);
		
		// Removed clauses
		Stack<Collection<Clause>> removedClauses = new Stack<Collection<Clause>>();
		
		// Thread manager
		ThreadManager tm = new ThreadManager((config.getMaxThreads() - 1) * 2);
		
		// Create and return
		return new Solver(
			config, 
			cnf, 
			tm, 
			assignment, 
			occurencesList, 
			variablesQueue, 
			removedClauses
		);
	}
	
	private Solver(SolverConfiguration config, Cnf cnf, ThreadManager threadManager, PartialAssignment assignment, VariableOccurencesList occurencesList, Queue variablesToAssign, Stack<Collection<Clause>> removedClauses)
	{
		this.config = config;
		this.cnf = cnf;
		this.threadManager = threadManager;
		this.assignment = assignment;
		this.occurencesList = occurencesList;
		this.variablesToAssign = variablesToAssign;
		this.removedClauses = removedClauses;
	}
	
	public void releaseThreadManager()
	{
		this.threadManager.release();
	}
	
	/**
	 * Registers each clause under the variable of every literal it contains, skipping clauses the
	 * starting assignment already satisfies.
	 */
	private static VariableOccurencesList createOccurencesList(Cnf cnf, PartialAssignment initialAssignment)
	{
		VariableOccurencesList occurencesList = new VariableOccurencesList(cnf.getNumberOfVariables());
		
		for(Clause clause : cnf)
		{
			for(int i = 0; i < clause.getNumberOfLiterals(); i++)
			{
				int v = Literal.getVariableId(clause.getLiteral(i));
				
				VariableOccurences vo = occurencesList.getOccurences(v);
				
				if(!initialAssignment.isSatisfied(clause))
					vo.addClause(clause);
			}
		}
		
		return occurencesList;
	}
	
	/**
	 * Enqueues variables in ascending id order and skips assigned ones, so the queue starts with
	 * exactly the unassigned variables.
	 */
	private static Queue createVariablesQueue(QueueFactory queueFactory, Cnf cnf, PartialAssignment initialAssignment, VariableOccurencesList occurencesList)
	{
		Queue variablesQueue = queueFactory.create(cnf.getNumberOfVariables(), occurencesList);
		
		for(int v = 1; v <= cnf.getNumberOfVariables(); v++)
			if(!initialAssignment.isAssigned(v))
				variablesQueue.enqueue(v);
		
		return variablesQueue;
	}
	
	public boolean solve() throws InterruptedException, SolverException
	{
		long nMaxSteps = getMaxNumberOfSteps(this.cnf.getNumberOfVariables());
		return solve(0, nMaxSteps);
	}
	
	/**
	 * Iterative DPLL: operation is the next step, operationStack holds the step each enclosing
	 * frame resumes at, and decisionStack holds the literal that frame decided, so 0x9 can restore
	 * it. The stacks grow by one entry per nested decision, which the unassigned variables bound,
	 * plus one sentinel.
	 */
	private boolean solve(long nSteps, long nMaxSteps) throws InterruptedException, SolverException
	{
		Thread thread = Thread.currentThread();
		int decisionVariable = 0;
		boolean decisionPhase = false;
		ThreadManager.ManagedThread[] threads = null;
		
		int operation = 0x1;
		IntStack operationStack = new IntStack(this.cnf.getNumberOfVariables() + 1 - this.assignment.getNumberOfAssignments());
		IntStack decisionStack = new IntStack(this.cnf.getNumberOfVariables() + 1 - this.assignment.getNumberOfAssignments());
		// A 0x9 with no frame left pops these sentinels, which gives operation 0 and ends the loop
		// with false, e.g. when the very first propagation conflicts.
		operationStack.push(0x0);
		decisionStack.push(0);
		boolean result = false;
		
		try
		{
			while(operation != 0)
			{
				if(thread.isInterrupted()) throw new InterruptedException();
				
				// Cleared at every step, so the loop can end with true only right after 0x2 or 0xb
				// succeeds; any exit through 0x9 leaves it false.
				result = false;
				
				assert operationStack.size() - 1 <= this.cnf.getNumberOfVariables();
				assert decisionStack.size() <= operationStack.size();
				assert this.variablesToAssign.size() <= this.cnf.getNumberOfVariables();
				assert this.assignment.getNumberOfAssignments() <= this.cnf.getNumberOfVariables();
				
				assert nSteps < nMaxSteps;
				
				switch(operation)
				{
					// Simplify
					case 0x1:
						boolean noConflict = propagateUnits();
						assert !noConflict == isAnyClauseUnsatisfied(this.cnf);
						result = noConflict;
						operation = noConflict ? 0x2 : 0x9;
						break;
					// Pure Literal
					case 0x2:
						assignPureLiterals();
						result = this.areAllClausesSatisfied();
						// On success the loop ends without unwinding, so every decision and
						// propagated value stays in assignment as the model that getAssignment
						// returns.
						operation = result ? 0x0 : 0x3;
						break;
					// Choose variable
					case 0x3:
						assert this.variablesToAssign.size() > 0;
						decisionVariable = this.variablesToAssign.peek();
						threads = this.threadManager.fork(2);
						operation = (threads != null) ? 0xb : 0x4;
						break;
					// Try dominant phase
					case 0x4:
						decisionPhase = this.occurencesList.getOccurences(decisionVariable).getDominantPhase();
						this.doDecision(decisionVariable, decisionPhase);
						nSteps++;
						// Works as a call: 0x5 is where this frame resumes once the subtree fails
						// through 0x9, and 0xa records the decision before propagating it.
						operationStack.push(0x5);
						operation = 0xa;
						break;
					// Undo first decision
					case 0x5: 
						// Reached only after the first phase's subtree failed; this removes that
						// phase and what was assigned under it before the other phase is tried.
						this.undoDecision(decisionVariable);
						operation = 0x6;
						break;
					// Try opposite phase
					case 0x6: 
						decisionPhase = !decisionPhase;
						this.doDecision(decisionVariable, decisionPhase);
						nSteps++;
						operationStack.push(0x7);
						operation = 0xa;
						break;
					// Undo second decision
					case 0x7: 
						this.undoDecision(decisionVariable);
						operation = 0x8;
						break;
					// Both phases failed
					case 0x8: 
						result = false;
						operation = 0x9;
						break;
					// Backtrack
					case 0x9: 
						// Returns to the enclosing frame by restoring the decision variable and
						// phase it was working on and resuming at its pushed step; after a failed
						// first phase, this is 0x5 for the same variable.
						int literal = decisionStack.pop();
						decisionVariable = Literal.getVariableId(literal);
						decisionPhase = Literal.getPhase(literal);
						operation = operationStack.pop();
						break;
					// Do decision
					case 0xa:
						decisionStack.push(Literal.toLiteral(decisionVariable, decisionPhase));
						operation = 0x1;
						break;
					// Multithreaded
					case 0xb:
						// Both phases run on cloned state, so this solver made no decision to
						// undo, and a failure backtracks straight to the parent frame, as after
						// 0x8.
						result = forkAndSolve(threads, decisionVariable, nSteps, nMaxSteps);
						if(result)
							operation = 0x0;
						else
							operation = 0x9;
						break;
					// Invalid case
					default: 
						assert false;
						break;
				}
			}
		}
		catch(InterruptedException e)
		{
			// The flag is set again because a wait in forkAndSolve clears it when it throws.
			Thread.currentThread().interrupt();
			throw e;
		}
		catch(Throwable e)
		{
			throw new SolverException(e, operation, operationStack);
		}
				
		assert result == this.areAllClausesSatisfied();
		return result;
	}
	
	/**
	 * Starts one BranchJob per phase of decisionVariable, each with a cloned solver, and waits on
	 * a shared lock until one reports true or both have finished. A true result copies the winning
	 * clone's assignment into this solver, and the finally block interrupts both jobs in every
	 * outcome.
	 */
	private boolean forkAndSolve(ThreadManager.ManagedThread[] threads, int decisionVariable, long nSteps, long nMaxSteps) throws InterruptedException
	{
		Object lock = new Object();
		BranchJob job1 = new BranchJob(lock, this, decisionVariable, true, nSteps, nMaxSteps);
		BranchJob job2 = new BranchJob(lock, this, decisionVariable, false, nSteps, nMaxSteps);
		ThreadManager.ManagedThread thread1 = threads[0];
		ThreadManager.ManagedThread thread2 = threads[1];
		
		boolean result = false;
		
		try
		{
			// The lock is held while the jobs start, so a job that ends at once blocks in its
			// notifyAll until this thread waits, and the notification cannot be lost.
			synchronized(lock)
			{
				thread1.start(job1);
				thread2.start(job2);
				
				while(true)
				{
					if(job1.hasFailed())
						throw new RuntimeException(job1.getException());
					
					if(job2.hasFailed())
						throw new RuntimeException(job2.getException());
					
					// getResult reads an unfinished job as false, so one true branch is enough to
					// stop waiting.
					result = job1.getResult() || job2.getResult();
					
					if(result || (job1.isFinished() && job2.isFinished()))
						break;
					
					// Each job notifies on this lock when it ends. Failures and results are checked
					// before every wait, since both jobs may have ended before the first one.
					lock.wait();
				}
			}
			
			if(result)
			{
				(job1.getResult() ? job1 : job2).solver.getAssignment().copyTo(this.assignment);
			}
		}
		finally
		{
			thread1.interrupt(job1);
			thread2.interrupt(job2);
		}
		
		return result;
	}
	
	/**
	 * Assigns each unit literal, then checks only the clauses holding the opposite, now false,
	 * literal, and takes the units among those still unsatisfied for the next round, until a round
	 * finds none. Returns false at the first conflict: a clause that is unsatisfied, or two units
	 * of opposite phase for one variable in the same round. Assignments made before a conflict
	 * remain for undoDecision.
	 */
	private boolean propagateUnits()
	{
		HashSet<Clause> modified = new HashSet<Clause>();
		IntSet units = getUnitLiterals(this.cnf);
		
		while(units.size() > 0)
		{
			modified.clear();
			
			for(int literal : units)
			{
				int variableId = Literal.getVariableId(literal);

				// If this variable has already been assigned, the unit literal conflicts with it
				if(assignment.isAssigned(variableId))
				{
					assert !assignment.getAssignmentOfVariable(variableId).isTrue(literal);
					return false;
				}

				// The only unassigned literal of a unit clause has to be true
				boolean phase = Literal.getPhase(literal);
				
				VariableOccurences occurences = this.occurencesList.getOccurences(variableId);
				
				makeAssignment(variableId, phase, false);

				// Clauses containing the opposite literal may have become unsatisfied or unit
				Iterator<Clause> it = occurences.getOccurences(!phase);
				
				while(it.hasNext())
				{
					Clause clause = it.next();
					
					if(assignment.isUnsatisfied(clause))
					{
						return false;
					}
					else if (!assignment.isSatisfied(clause))
					{
						modified.add(clause);
					}
				}
			}
			
			units = getUnitLiterals(modified);
		}
		
		return true;
	}
	
	private IntSet getUnitLiterals(Cnf cnf)
	{
		// The range -n..n lets either phase of any variable fit; a getUnitVariableId result of 0
		// means the clause has no unit literal.
		IntSet units = new IntSet(-this.cnf.getNumberOfVariables(), this.cnf.getNumberOfVariables());
		
		for(Clause c : cnf)
		{
			int v = assignment.getUnitVariableId(c);
			
			if(v != 0)
				units.put(c.getLiteralOfVariable(v));
		}
		
		return units;
	}
	
	private IntSet getUnitLiterals(HashSet<Clause> clauses)
	{
		IntSet units = new IntSet(-cnf.getNumberOfVariables(), cnf.getNumberOfVariables());
		
		for(Clause c : clauses)
		{
			int v = assignment.getUnitVariableId(c);
			
			if(v != 0)
				units.put(c.getLiteralOfVariable(v));
		}
		
		return units;
	}

	/**
	 * Used only in the assertion after propagation, which checks that a conflict is reported
	 * exactly when some clause is unsatisfied.
	 */
	private boolean isAnyClauseUnsatisfied(Iterable<Clause> clauses)
	{
		for(Clause c : clauses)
			if(assignment.isUnsatisfied(c))
				return true;
		
		return false;
	}
	
	/**
	 * One ascending pass that sets each unassigned variable the occurrence list reports as pure to
	 * its only phase; a lower id that becomes pure only through later assignments in the same pass
	 * is not revisited.
	 */
	private void assignPureLiterals()
	{
		for(int v = 1; v <= this.cnf.getNumberOfVariables(); v++)
		{
			if(!this.assignment.isAssigned(v))
			{
				VariableOccurences vo = this.occurencesList.getOccurences(v);

				if(vo.isPurePositive())
				{	
					this.makeAssignment(v, true, false);
				}
				else if(vo.isPureNegative())
				{
					this.makeAssignment(v, false, false);
				}
			}
		}
	}

	private boolean areAllClausesSatisfied()
	{
		for(Clause c : this.cnf)
		{
			if(!this.assignment.isSatisfied(c))
				return false;
		}
		
		return true;
	}
	
	private void doDecision(int variableId, boolean phase)
	{
		this.makeAssignment(variableId, phase, true);
	}
	
	/**
	 * Pops as many assignments as getNumberOfCurrentDecisionAssignments reports, re-enqueuing each
	 * variable and restoring its clauses from the removedClauses entry that the same
	 * makeAssignment pushed. The last variable popped has to be the decision itself.
	 */
	private void undoDecision(int expectedVariableId)
	{
		int variableId = 0;
		for(int i = 0, n = this.assignment.getNumberOfCurrentDecisionAssignments(); i < n; i++)
		{
			variableId = this.assignment.popAssignment();
			assert !this.variablesToAssign.contains(variableId);
			this.variablesToAssign.reenqueue(variableId);
			this.occurencesList.getOccurences(variableId).addClauses(this.removedClauses.pop());
		}
		assert variableId == expectedVariableId;
	}
	
	/**
	 * Keeps each variable either queued or assigned, never both: the variable leaves the queue,
	 * the assignment is pushed, and the satisfied clauses removed from its occurrences go onto
	 * removedClauses as one entry.
	 */
	private void makeAssignment(int variableId, boolean phase, boolean isDecision)
	{
		assert this.variablesToAssign.contains(variableId);
		this.variablesToAssign.remove(variableId);
		this.assignment.pushAssignment(variableId, phase, isDecision);
		Set<Clause> removed = this.occurencesList.getOccurences(variableId).removeOccurences(phase);
		assert allSatisfied(removed);
		this.removedClauses.push(removed);	
	}
	
	private boolean allSatisfied(Set<Clause> clauses)
	{
		for(Clause c : clauses)
		{
			if(!this.assignment.isSatisfied(c))
				return false;
		}
		
		return true;
	}
	
	/**
	 * Bounds the step assertion in solve by the non-root node count of a full binary tree of depth
	 * n, 2^(n+1) - 2, e.g. 14 for 3 variables; from 62 variables on, the cast yields
	 * Long.MAX_VALUE before the subtraction.
	 */
	private static long getMaxNumberOfSteps(int nVariables)
	{
		return (long) Math.pow(2, nVariables + 1) - 2;
	}
	
	public PartialAssignment getAssignment()
	{
		return this.assignment;
	}
	
	@Override
	public String toString()
	{
		return this.assignment.toString();
	}
	
	/**
	 * Explores one phase of a branch with its own Solver, built from clones of the parent's
	 * assignment, occurrence list and queue plus an empty removedClauses stack; it shares only the
	 * configuration, formula and thread manager with the parent. The decision is applied in the
	 * constructor, on the forking thread, and counted in nSteps.
	 */
	private static class BranchJob implements Runnable
	{
		private final Object lock;
		private final Solver solver;
		private final long nSteps;
		private final long nMaxSteps;
		/**
		 * Both fields stay null until the job ends; volatile lets the waiting thread see the
		 * values the job thread writes.
		 */
		private volatile Boolean result;
		private volatile SolverException exception;
		
		public BranchJob(Object lock, Solver solver, int variableId, boolean phase, long nSteps, long nMaxSteps)
		{ 
			PartialAssignment assignment = solver.assignment.clone();
			
			VariableOccurencesList occurencesList = solver.occurencesList.clone();
			Queue variablesToAssign = solver.config.getQueueFactory().clone(solver.variablesToAssign, occurencesList);
			Stack<Collection<Clause>> removedClauses = new Stack<Collection<Clause>>();

			this.lock = lock;
			this.solver = new Solver(solver.config, solver.cnf, solver.threadManager, assignment, occurencesList, variablesToAssign, removedClauses);
			this.solver.doDecision(variableId, phase);
			this.nSteps = nSteps + 1;
			this.nMaxSteps = nMaxSteps;
			this.result = null;
			this.exception = null;
		}
		
		public boolean isFinished()
		{
			return (this.result != null) || (this.exception != null);
		}
		
		public boolean hasFailed()
		{
			return this.exception != null;
		}
		
		public Exception getException()
		{
			return this.exception;
		}
		
		public boolean getResult()
		{
			return this.result != null ? this.result : false;
		}
		
		@Override
		public void run()
		{
			try
			{
				this.result = this.solver.solve(this.nSteps, this.nMaxSteps);
			}
			catch(InterruptedException ex)
			{
				Thread.currentThread().interrupt();
				this.result = null;
			}
			catch(SolverException ex)
			{
				this.exception = ex;
			}
			finally
			{
				// Notifies in every outcome so forkAndSolve checks both jobs again.
				synchronized(this.lock)
				{
					this.lock.notifyAll();
				}
			}
		}
	}
}
