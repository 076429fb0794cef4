/*
 * Collects written bytes in a growable in-memory buffer and passes them to the wrapped stream only
 * on flush or close.
 */
package at.selrovan.util;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;

public class BufferingOutputStream extends OutputStream
{
	private final OutputStream out;
	private byte[] buffer;
	private int size;
	
	public BufferingOutputStream(OutputStream out)
	{
		if(out == null)
			throw new NullPointerException();
		this.out = out;
		this.buffer = new byte[1024];
		this.size = 0;
	}
	
	private void ensureCapacity(int minimumCapacity)
	{
		// Doubling once per call is enough because each write adds one byte: 1024 becomes 2048
		// when the 1025th byte arrives.
		if(buffer.length < minimumCapacity)
			buffer = Arrays.copyOf(buffer, buffer.length * 2);
	}
	
	@Override
	public void write(int datum)
	{
		write((byte) datum);
	}
	
	public void write(byte datum)
	{
		ensureCapacity(size + 1);
		buffer[size++] = datum;
	}
	
	@Override
	public void flush() throws IOException
	{
		out.write(buffer, 0, size);
		size = 0;
		out.flush();
	}
	
	@Override
	public void close() throws IOException
	{
		flush();
		out.close();
	}
}
