package at.selrovan;

import at.garnorio.io.OutputFormatter;
import at.selrovan.solver.AsyncSolver;
import at.selrovan.solver.AsyncSolverFactory;
import at.selrovan.solver.AsyncSolverListener;
import at.selrovan.solver.process.AsyncProcessSolverFactory;
import at.selrovan.solver.thread.AsyncThreadSolverFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Runs one garnorio worker per -w option on the same file and prints the result of the first that
 * solves it, for example
 * <code>java -jar selrovan.jar -k=threads -c=-t=2 -w=-q=inverting "-w=-s=7 -q=random" x.cnf</code>.
 * <p>
 * Each worker writes into its own buffers, so only the winner's output is printed and nothing a
 * stopped worker writes, or the closing of its streams by kill(), reaches the standard streams.
 */
public final class Main implements AsyncSolverListener
{
	private final List<AsyncSolver> workers = new ArrayList<>();
	private final List<ByteArrayOutputStream> outs = new ArrayList<>(), errs = new ArrayList<>();
	private AsyncSolver winner = null;
	private int failures = 0;
	
	public static void main(String[] args) throws InterruptedException
	{
		System.exit(new Main().run(args));
	}
	
	/**
	 * Options have garnorio's form -name=value or --name=value; the first argument without a
	 * leading dash is the file.
	 */
	private int run(String[] args) throws InterruptedException
	{
		AsyncSolverFactory factory = new AsyncProcessSolverFactory();
		String common = "";
		final List<String> arguments = new ArrayList<>();
		File file = null;
		try
		{
			for(String arg : args)
			{
				if(!arg.startsWith("-"))
				{
					file = new File(arg);
					break;
				}
				final String name = arg.substring(1, Math.max(1, arg.indexOf('='))), value = arg.substring(arg.indexOf('=') + 1);
				if(name.equals("k") || name.equals("-kind"))
				{
					factory = null;
					for(AsyncSolverFactory kind : new AsyncSolverFactory[] {new AsyncProcessSolverFactory(), new AsyncThreadSolverFactory()})
						if(kind.getName().equals(value))
							factory = kind;
					if(factory == null)
						throw new IllegalArgumentException("Unknown worker kind: " + value);
				}
				else if(name.equals("c") || name.equals("-common"))
					common = value;
				else if(name.equals("w") || name.equals("-worker"))
					arguments.add(value);
				else
					throw new IllegalArgumentException("Unknown option: " + arg);
			}
			if(arguments.isEmpty())
				throw new IllegalArgumentException("No worker given");
			if(file == null)
				throw new IllegalArgumentException("No file given");
			if(!file.isFile())
				throw new IllegalArgumentException("No such file: " + file);
		}
		catch(IllegalArgumentException e)
		{
			System.err.println(e.getMessage());
			return 1;
		}
		
		for(String argument : arguments)
		{
			outs.add(new ByteArrayOutputStream());
			errs.add(new ByteArrayOutputStream());
			factory.create(this, outs.get(outs.size() - 1), errs.get(errs.size() - 1), argument);
		}
		for(AsyncSolver worker : workers)
		{
			try
			{
				worker.start(common, file);
			}
			catch(Exception e)
			{
				new PrintStream(worker.getErr()).println(OutputFormatter.getErrorString(e.toString()));
				failed(worker);
			}
		}
		synchronized(this)
		{
			while(winner == null && failures < workers.size())
				wait();
		}
		
		if(winner == null)
		{
			for(ByteArrayOutputStream err : errs)
				System.err.writeBytes(err.toByteArray());
			return 1;
		}
		for(AsyncSolver worker : workers)
			if(worker != winner)
				worker.kill();
		System.out.writeBytes(outs.get(workers.indexOf(winner)).toByteArray());
		return 0;
	}
	
	@Override
	public void enroll(AsyncSolver sender)
	{
		workers.add(sender);
	}
	
	@Override
	public synchronized void solved(AsyncSolver sender)
	{
		if(winner == null)
			winner = sender;
		notifyAll();
	}
	
	@Override
	public synchronized void failed(AsyncSolver sender)
	{
		failures++;
		notifyAll();
	}
}
