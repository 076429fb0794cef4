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
		// On a mismatch the bytes matched after the first one are matched again, so a match may
		// start inside them or at the current byte.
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
		else if(position > 0)
		{
			/*
			 * The current datum does not continue the prefix, so write its first byte and match the rest again.
			 */
			final int matched = position;
			out.write(postfix[0]);
			position = 0;
			for(int i = 1; i < matched; i++)
				write(postfix[i]);
			write(b);
		}
		else
		{
			out.write(datum);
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
		position = 0;
		out.flush();
	}
	
	@Override
	public void close() throws IOException
	{
		flush();
		out.close();
	}
}
