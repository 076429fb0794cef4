package at.selrovan.util;

import java.io.IOException;
import java.io.OutputStream;

/**
 * An output stream that swallows everything. Every call has no effect and every operation succeeds.
 * 
 */
public class NullOutputStream extends OutputStream
{
	@Override
	public void write(int b) throws IOException
	{
		// Do nothing.
	}
}
