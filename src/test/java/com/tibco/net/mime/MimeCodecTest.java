/*
 * Covers MimeCodec's header handling: extracting a header block with folding and repeated names,
 * writing headers with and without a part, splitting parameters that contain quoted strings,
 * encoded words in B and Q form, and generated boundaries.
 */
package com.tibco.net.mime;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Test;

/**
 * Header blocks, header parameters, quoted strings, encoded words and boundaries.
 */
public class MimeCodecTest
{
	static Map extract(String block) throws IOException
	{
		// ISO-8859-1 maps each char to one byte, so the block reaches extractHeaders exactly as
		// written.
		return MimeCodec.extractHeaders(new ByteArrayInputStream(block.getBytes("ISO-8859-1")));
	}

	@Test
	public void extractHeadersFoldsAndRepeats() throws IOException
	{
		Map headers = extract("Subject: a long\r\n\tsubject\r\nReceived: one\r\nReceived: two\r\nX-Y: z\r\n\r\nbody");
		// Names are lowercased, and a folded line is joined with its continuation into one value
		// separated by a single space.
		assertEquals("a long subject", headers.get("subject"));
		// A name that repeats maps to a String array in arrival order; a single occurrence maps to
		// a plain String.
		assertArrayEquals(new String[] { "one", "two" }, (String[]) headers.get("received"));
		assertEquals("z", headers.get("x-y"));
		try
		{
			// A line without a colon inside the block fails the whole extraction with IOException.
			extract("Good: yes\r\nno colon here\r\n\r\n");
			fail("header without a colon");
		}
		catch (IOException expected)
		{
		}
	}

	@Test
	public void writeHeadersWithAndWithoutAPart() throws IOException
	{
		Map headers = new TreeMap();
		headers.put("content-type", "text/plain");
		headers.put("received", new String[] { "one", "two" });
		headers.put("bad name", "dropped");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		MimeCodec.writeHeaders(headers, out, null);
		// Names come out with only the first letter capitalized, an array gives one line per
		// value, the name containing a space is dropped, and a blank line ends the block.
		assertEquals("Content-type: text/plain\r\nReceived: one\r\nReceived: two\r\n\r\n", out.toString("US-ASCII"));

		out.reset();
		MimePart part = MimeMessageFactory.createOutputMimePart(null, "text/plain");
		MimeCodec.writeHeaders(headers, out, part);
		// With a part given, only the content-type line is written from this map.
		assertEquals("Content-type: text/plain\r\n\r\n", out.toString("US-ASCII"));
	}

	@Test
	public void headerParametersAndQuotedStrings()
	{
		String header = "form-data; name=\"a;b\"; filename=\"c:\\\\dir\\\"x\\\".txt\"";
		String[] parts = MimeCodec.parseHeaderParameters(header);
		// Semicolons inside quotes do not split parameters, and the quotes and backslash escapes
		// are kept in each piece.
		assertArrayEquals(new String[] { "form-data", "name=\"a;b\"", "filename=\"c:\\\\dir\\\"x\\\".txt\"" }, parts);
		assertEquals("a;b", MimeCodec.getParameterValue(header, "name"));
		// getParameterValue removes the quotes and undoes backslash escapes.
		assertEquals("c:\\dir\"x\".txt", MimeCodec.getParameterValue(header, "filename"));
		// "nam" is a prefix of "name" and still finds nothing, so matching is on the whole
		// parameter name.
		assertEquals(null, MimeCodec.getParameterValue(header, "nam"));
		assertEquals("plain", MimeCodec.decodeQuotedStrings("plain"));
		// Atoms split on any run of space, tab, CR or LF, with empty pieces dropped.
		assertArrayEquals(new String[] { "a", "b", "c" }, MimeCodec.parseHeaderAtoms(" a\tb \r\nc "));
	}

	@Test
	public void encodedWordsBothWays() throws IOException
	{
		String[] charsets = { "UTF-8", "ISO-8859-1" };
		String text = "caf\u00e9 au lait";
		for (int i = 0; i < charsets.length; i++)
		{
			String b = MimeCodec.encodeAtom(text, charsets[i], true);
			String q = MimeCodec.encodeAtom(text, charsets[i], false);
			// The B form must not contain a line feed and the Q form must not contain a space.
			assertTrue(b, b.startsWith("=?" + charsets[i] + "?B?") && b.indexOf('\n') < 0);
			assertTrue(q, q.startsWith("=?" + charsets[i] + "?Q?") && q.indexOf(' ') < 0);
			assertEquals(text, MimeCodec.decodeAtom(b));
			assertEquals(text, MimeCodec.decodeAtom(q));
		}
		assertEquals("=?US-ASCII?B?SGVsbG8gd29ybGQ=?=", MimeCodec.encodeAtom("Hello world", "US-ASCII", true));
		assertEquals("caf\u00e9", MimeCodec.decodeAtom("=?UTF-8?Q?caf=C3=A9?="));
		assertEquals("caf\u00e9", MimeCodec.decodeAtom("=?ISO-8859-1?Q?caf=E9?="));

		Map headers = new TreeMap();
		headers.put("subject", MimeCodec.encodeAtom(text, "UTF-8", true));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		MimeCodec.writeHeaders(headers, out, null);
		// An encoded subject survives writeHeaders and extractHeaders and still decodes to the
		// original text.
		assertEquals(text, MimeCodec.decodeAtom((String) extract(out.toString("US-ASCII")).get("subject")));
	}

	@Test
	public void boundariesUseTheBoundaryAlphabet()
	{
		// Lengths 1, 24, 47 and 70 are tried; 70 is the largest accepted.
		for (int length = 1; length <= 70; length += 23)
		{
			String boundary = MimeCodec.generateBoundary(length);
			assertEquals(length, boundary.length());
			for (int i = 0; i < length; i++)
				assertTrue(boundary, MimeConstants.BOUNDARY_CHARACTERS.indexOf(boundary.charAt(i)) >= 0);
		}
		int length = MimeCodec.generateBoundary().length();
		assertTrue(length >= 1 && length <= 64);
		try
		{
			MimeCodec.generateBoundary(71);
			fail("boundary longer than 70");
		}
		catch (IllegalArgumentException expected)
		{
		}
	}
}
