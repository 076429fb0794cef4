package at.selrovan.solver.process;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies an input stream to an output stream on a daemon thread.
 * <p>
 * Copying stops when <em>in</em> reaches <code>EOF</code>, an I/O error occurs, or <code>close()</code> is called on this
 * instance, which also closes both streams.
 * 
 */
public class PollingRedirection
{
	private final InputStream in;
	private final OutputStream out;
	private final Thread worker;
	
	public PollingRedirection(final InputStream in, final OutputStream out)
	{
		this(in, out, PollingRedirection.class.getName());
	}
	
	public PollingRedirection(final InputStream in, final OutputStream out, final String name)
	{
		// Non-short-circuit |, so both operands are evaluated; either being null throws.
		if(in == null | out == null)
			throw new NullPointerException();
		this.in = in;
		this.out = out;
		worker = new Thread(new Copier());
		worker.setName(name);
		// Daemon, so a blocked copy never keeps the VM alive.
		worker.setDaemon(true);
		worker.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler()
		{
			@Override
			public void uncaughtException(Thread t, Throwable e)
			{
				// Do nothing.
			}
		});
		worker.start();
	}
	
	public void close() throws IOException, InterruptedException
	{
		// Closing the input first unblocks a pending read, which interrupt alone does not; join
		// then ensures no write follows out.close().
		in.close();
		worker.interrupt();
		worker.join();
		out.close();
	}
	
	private final class Copier implements Runnable
	{
		@Override
		public void run()
		{
			assert Thread.currentThread().equals(worker);
			try
			{
				final byte[] buffer = new byte[1024];
				int n;
				// Reaching EOF sets the interrupt flag, which ends the loop without another read.
				while(!worker.isInterrupted())
				{
					n = in.read(buffer);
					if(n < 0)
						worker.interrupt();
					else
						out.write(buffer, 0, n);
				}
			}
			catch(IOException e)
			{
				/*
				 * Do nothing with errors. There are many kinds of valid errors: io.EOFException, io.InterruptedIOException,
				 * io.IOException "Stream closed", io.IOException "Broken pipe", ...
				 */
			}
		}
	}
}
