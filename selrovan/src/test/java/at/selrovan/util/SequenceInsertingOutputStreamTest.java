/*
 * Checks that a flush arriving midway through "\r\n" neither repeats the held "\r" nor inserts the
 * tag early; the tag goes only before the "\r\n" that follows b.
 */
package at.selrovan.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;

import org.junit.jupiter.api.Test;

class SequenceInsertingOutputStreamTest
{
	@Test
	void flushInsidePostfixWritesItsBytesOnce() throws Exception
	{
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		final SequenceInsertingOutputStream stream = new SequenceInsertingOutputStream(out, "\r\n".getBytes(), " (worker 1)".getBytes());
		stream.write("a\r".getBytes());
		stream.flush();
		stream.write("b\r\n".getBytes());
		stream.close();
		assertEquals("a\rb (worker 1)\r\n", out.toString());
	}
}
