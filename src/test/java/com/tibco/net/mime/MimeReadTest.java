/*
 * Reads MIME messages through MimeMessageFactory.parseMimeMessage, which drops the line break
 * before each delimiter from preambles and bodies, unlike the line-based model in MimePartTest.
 * The tests cover nested containers, decoded base64 bodies, transfer codings applied in layers,
 * Content-Length, a near-delimiter in the first line, and unknown codings or a missing boundary.
 */
package com.tibco.net.mime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

import org.junit.Test;

/**
 * Reading a MIME message part by part with parseMimeMessage.
 */
public class MimeReadTest
{
	/**
	 * An LF-only message whose second outer part is itself a multipart with boundary inner; NESTED
	 * is shared with MimePartTest.
	 */
	static final String NESTED = "outer preamble\n"
		+ "--outer\nContent-Type: text/plain\n\nfirst\n"
		+ "--outer\nContent-Type: multipart/alternative; boundary=inner\n\ninner preamble\n"
		+ "--inner\nContent-Type: text/plain\n\ninner text\n"
		+ "--inner\nContent-Type: application/octet-stream\nContent-Transfer-Encoding: base64\n\nSGVsbG8s\nIHdvcmxk\n"
		+ "--inner--\n"
		+ "--outer\nContent-Type: text/html\n\n<p>last</p>\n"
		+ "--outer--\nepilogue\n";

	/**
	 * LINESEP_UNKNOWN leaves the parser to work out the line separator from the data.
	 */
	static MimeInputPart parse(Map headers, byte[] body) throws IOException
	{
		return MimeMessageFactory.parseMimeMessage(headers, new ByteArrayInputStream(body), MimeConstants.LINESEP_UNKNOWN);
	}

	static String text(MimeInputPart part) throws IOException
	{
		return MimePartTest.read(((MimeDataInputPart) part).getInputStream());
	}

	@Test
	public void walksNestedContainers() throws IOException
	{
		MimeContainerInputPart outer = (MimeContainerInputPart) parse(MimePartTest.headers("multipart/mixed; boundary=outer"), NESTED.getBytes("US-ASCII"));
		// The preamble lacks its trailing LF, which belongs to the first delimiter.
		assertEquals("outer preamble", new String(outer.getPreamble(), "US-ASCII"));
		assertEquals("first", text(outer.nextPart()));

		MimeContainerInputPart inner = (MimeContainerInputPart) outer.nextPart();
		assertEquals("inner preamble", new String(inner.getPreamble(), "US-ASCII"));
		assertEquals("inner text", text(inner.nextPart()));
		MimeDataInputPart binary = (MimeDataInputPart) inner.nextPart();
		binary.getDecodedStream();
		// Calling getDecodedStream twice is allowed, and the second stream still yields all of the
		// decoded content.
		assertEquals("Hello, world", MimePartTest.read(binary.getDecodedStream()));
		try
		{
			// Once the decoded stream has been taken, asking for the raw stream throws
			// IllegalArgumentException.
			binary.getInputStream();
			fail("raw stream after the decoded one");
		}
		catch (IllegalArgumentException expected)
		{
		}
		assertNull(inner.nextPart());

		// The outer container carries on after the inner one has ended.
		MimeInputPart last = outer.nextPart();
		assertEquals("text/html", last.getHeaderString("content-type"));
		assertEquals("<p>last</p>", text(last));
		assertNull(outer.nextPart());
	}

	@Test
	public void undoesTransferCodingsAndHonoursContentLength() throws IOException
	{
		ByteArrayOutputStream zipped = new ByteArrayOutputStream();
		GZIPOutputStream gzip = new GZIPOutputStream(zipped);
		gzip.write("--b\nContent-Type: text/plain\n\nzipped\n--b--\n".getBytes("US-ASCII"));
		gzip.close();
		byte[] gz = zipped.toByteArray();
		ByteArrayOutputStream chunked = new ByteArrayOutputStream();
		// The chunk size is written in hex, as the chunked coding requires.
		chunked.write((Integer.toHexString(gz.length) + "\r\n").getBytes("US-ASCII"));
		chunked.write(gz);
		chunked.write("\r\n0\r\n\r\n".getBytes("US-ASCII"));
		Map headers = MimePartTest.headers("multipart/mixed; boundary=b");
		// The codings are listed in the order they were applied, gzip then chunked, so the parser
		// removes chunked first and then gunzips.
		headers.put("transfer-encoding", new String[] { "gzip", "chunked" });
		MimeContainerInputPart message = (MimeContainerInputPart) parse(headers, chunked.toByteArray());
		assertEquals("zipped", text(message.nextPart()));

		Map single = MimePartTest.headers("text/plain");
		single.put("content-length", "5");
		// Content-Length 5 bounds the single part to "Hello".
		assertEquals("Hello", text(parse(single, "Hello, world".getBytes("US-ASCII"))));
	}

	@Test
	public void delimiterWithTextAfterItOnTheFirstLineIsPreamble() throws IOException
	{
		// The same body is read with the separator both unknown and given as LF, so that path must
		// work for both.
		int[] eolStates = { MimeConstants.LINESEP_UNKNOWN, MimeConstants.LINESEP_LF };
		for (int i = 0; i < eolStates.length; i++)
		{
			// "--bx" starts with the delimiter but has text after it, so it is preamble rather
			// than a boundary line.
			byte[] body = "--bx\n--b\nContent-Type: text/plain\n\nhi\n--b--\n".getBytes("US-ASCII");
			MimeContainerInputPart message = (MimeContainerInputPart) MimeMessageFactory.parseMimeMessage(
				MimePartTest.headers("multipart/mixed; boundary=b"), new ByteArrayInputStream(body), eolStates[i]);
			assertEquals("--bx", new String(message.getPreamble(), "US-ASCII"));
			assertEquals("hi", text(message.nextPart()));
			assertNull(message.nextPart());
		}
	}

	@Test
	public void rejectsUnknownCodingsAndMissingBoundaries() throws IOException
	{
		Map headers = MimePartTest.headers("text/plain");
		headers.put("transfer-encoding", "compress");
		try
		{
			// A transfer coding the parser does not know makes parsing fail with IOException.
			parse(headers, new byte[0]);
			fail("unknown transfer coding");
		}
		catch (IOException expected)
		{
		}
		try
		{
			// A multipart type with no boundary parameter is rejected with
			// IllegalArgumentException.
			parse(MimePartTest.headers("multipart/mixed"), new byte[0]);
			fail("multipart without a boundary");
		}
		catch (IllegalArgumentException expected)
		{
		}
	}
}
