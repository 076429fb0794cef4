package at.selrovan.util;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Inserts a byte sequence before every occurrence of a postfix in a byte stream.
 * 
 */
public final class SequenceInsertingOutputStream extends OutputStream
{
	private final OutputStream out;
	private final byte[] postfix, sequence;
	/**
	 * Number of leading postfix bytes matched so far but not yet written.
	 */
	private int position;
	
	public SequenceInsertingOutputStream(final OutputStream out, final byte[] postfix, final byte[] sequence)
	{
		if(out == null || postfix == null || sequence == null)
			throw new NullPointerException();
		if(postfix.length == 0)
			throw new IllegalArgumentException("Length of prefix must be greater than zero!");
		this.out = out;
		this.postfix = postfix.clone();
		this.sequence = sequence.clone();
		this.position = 0;
	}
	
	@Override
	public void write(int b) throws IOException
	{
		final byte datum = (byte) b;
		// Single-byte matching without backtracking; for a multi-byte postfix a mismatch resets to
		// zero even when the byte could start a new match.
		if(postfix[position] == datum)
		{
			// Found one more byte of the postfix.
			position++;
			if(position == postfix.length)
			{
				// Done: Now insert the sequence before the postfix.
				out.write(sequence);
				// For a newline postfix and sequence " (worker 3)", "a\n" becomes "a (worker
				// 3)\n".
				out.write(postfix);
				position = 0;
			}
		}
		else
		{
			/*
			 * The current datum is not the prefix, so write also the prefix matched here.
			 */
			out.write(postfix, 0, position);
			out.write(datum);
			position = 0;
		}
	}
	
	@Override
	public void flush() throws IOException
	{
		/*
		 * First write the prefix so far matched, because it never became an insertion location. This is always the start of the
		 * fixed byte sequence.
		 */
		out.write(postfix, 0, position);
		out.flush();
	}
	
	@Override
	public void close() throws IOException
	{
		flush();
		out.close();
	}
}
