package at.selrovan.solver;

import at.selrovan.util.SequenceInsertingOutputStream;

import java.io.File;
import java.io.OutputStream;

/**
 * Base class of a solver worker that runs asynchronously.
 * <p>
 * Every line written to the output and error streams of a worker is tagged with the id of the worker.
 * 
 */
public abstract class AsyncSolver
{
	/**
	 * The byte that SequenceInsertingOutputStream matches on; the worker tag is inserted just
	 * before every newline written.
	 */
	private static final byte[] NEWLINE = "\n".getBytes();
	private final int id;
	private final AsyncSolverListener callback;
	private final OutputStream out, err;
	private final String argument;
	
	public AsyncSolver(int id, final AsyncSolverListener callback, final OutputStream out, final OutputStream err, final String argument)
	{
		this.id = id;
		this.callback = callback;
		final byte[] postfix = String.format(" (worker %d)", id).getBytes();
		this.out = new SequenceInsertingOutputStream(out, NEWLINE, postfix);
		this.err = new SequenceInsertingOutputStream(err, NEWLINE, postfix);
		this.argument = argument;
		// Called last so the listener receives a worker whose streams and fields are already set;
		// subclass fields are not yet initialised at this point.
		callback.enroll(this);
	}
	
	public int getId()
	{
		return id;
	}
	
	public String getArguments()
	{
		return argument;
	}
	
	public OutputStream getOut()
	{
		return out;
	}
	
	public OutputStream getErr()
	{
		return err;
	}
	
	protected void fireSolved()
	{
		callback.solved(this);
	}
	
	protected void fireFailed()
	{
		callback.failed(this);
	}
	
	/**
	 * commonArguments and the worker argument are split on single spaces, so an argument cannot
	 * itself contain a space.
	 */
	public abstract void start(String commonArguments, File inputFile) throws Exception;
	
	public abstract void kill() throws InterruptedException;
}
