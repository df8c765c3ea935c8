/*
 * Exercises QuotedPrintableCodec in both directions and ChunkedInputStream on an HTTP/1.1 chunked
 * body, including a chunk extension and a size that is not hex.
 */
package com.tibco.net.mime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import org.junit.Test;

/**
 * Quoted-printable strings and HTTP/1.1 chunked bodies.
 */
public class CodecTest
{
	@Test
	public void quotedPrintableEncodes() throws IOException
	{
		// '=' becomes =3d, a space or tab just before a line break is escaped, and a bare LF comes
		// out as CRLF.
		assertEquals("a=3db =20\r\nnext=09\r\nend", QuotedPrintableCodec.encodeQuotedPrintable("a=b  \r\nnext\t\nend"));
		assertEquals("=01=01", QuotedPrintableCodec.encodeQuotedPrintable("\u0101"));
		StringBuffer longLine = new StringBuffer();
		for (int i = 0; i < 100; i++)
			longLine.append('x');
		String encoded = QuotedPrintableCodec.encodeQuotedPrintable(longLine.toString());
		// Exactly three characters are added, which is one soft line break "=\r\n" splitting the
		// 100-character line.
		assertEquals(longLine.length() + 3, encoded.length());
		assertEquals(longLine.toString(), QuotedPrintableCodec.decodeQuotedPrintable(encoded));
	}

	@Test
	public void quotedPrintableDecodes() throws IOException
	{
		// Uppercase hex escapes decode, and soft breaks ending in either CRLF or bare LF are
		// removed.
		assertEquals("a=b long line", QuotedPrintableCodec.decodeQuotedPrintable("a=3Db lo=\r\nng li=\nne"));
		// a soft line break ending the data
		assertEquals("end", QuotedPrintableCodec.decodeQuotedPrintable("end="));
		assertEquals("end", QuotedPrintableCodec.decodeQuotedPrintable("end=\n"));
		assertEquals("caf\u00e9", QuotedPrintableCodec.decodeQuotedPrintable("caf=C3=A9"));
		// Without a charset the escaped bytes decode as UTF-8; naming ISO-8859-1 turns the single
		// byte E9 into é.
		assertEquals("caf\u00e9", QuotedPrintableCodec.decodeQuotedPrintable("caf=E9", "ISO-8859-1"));
		// MimeCodec's decoder keeps an escape that is not valid hex as literal text.
		assertEquals("\u00e9=zz", MimeCodec.decodeQuotedPrintable("=C3=A9=zz"));
	}

	@Test
	public void chunkedBodyDecodes() throws IOException
	{
		ChunkedInputStream in = new ChunkedInputStream(new ByteArrayInputStream(
			"5\r\nHello\r\n7;x=y\r\n, world\r\n0\r\n\r\n".getBytes("US-ASCII")));
		assertEquals("Hello, world", new String(MimePartTest.read(in)));
		try
		{
			MimePartTest.read(new ChunkedInputStream(new ByteArrayInputStream("zz\r\nHello\r\n".getBytes("US-ASCII"))));
			// A size line that is not hex makes the read throw NumberFormatException.
			fail("chunk size that is not hex");
		}
		catch (NumberFormatException expected)
		{
		}
	}
}
