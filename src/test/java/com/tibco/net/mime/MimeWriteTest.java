/*
 * Writes MIME parts with OutputContainerMimePart and OutputBodyMimePart and reads them back with
 * parseMimeMessage. It also round-trips the quoted-printable and base64 filter streams, and checks
 * that writing throws IllegalStateException when the stream or the content is missing. Writing
 * follows a set order: setOutputStream, writeHeaders, then writePart.
 */
package com.tibco.net.mime;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.tibco.util.ByteBuffer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

import org.junit.Test;

/**
 * Writing MIME parts, read back with parseMimeMessage.
 */
public class MimeWriteTest
{
	/**
	 * Holds é, a '=' and a first line much longer than 76 characters, so quoted-printable encoding
	 * needs escapes and soft breaks.
	 */
	static final String LATIN = "caf\u00e9 = ok, and a line that runs on well past the seventy-six characters a quoted-printable line may hold\r\nlast line";

	/**
	 * ByteBuffer.append keeps each char's low 8 bits, so the text is stored as ISO-8859-1 bytes.
	 */
	static ByteBuffer bytes(String text)
	{
		ByteBuffer buffer = new ByteBuffer();
		for (int i = 0; i < text.length(); i++)
			buffer.append(text.charAt(i));
		return buffer;
	}

	static byte[] readAll(InputStream in) throws IOException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int b = in.read(); b != -1; b = in.read())
			out.write(b);
		return out.toByteArray();
	}

	/**
	 * The type is given to the factory and set again on the part; a null encoding leaves the
	 * part's default.
	 */
	static OutputBodyMimePart body(OutputContainerMimePart parent, String type, String encoding, byte[] content)
	{
		OutputBodyMimePart part = (OutputBodyMimePart) MimeMessageFactory.createOutputMimePart(parent, type);
		part.setType(type);
		if (encoding != null)
			part.setTransferEncoding(encoding);
		part.setContent(new ByteArrayInputStream(content));
		parent.addPart(part);
		return part;
	}

	@Test
	public void writtenMessageReadsBack() throws IOException
	{
		byte[] all = new byte[256];
		for (int i = 0; i < all.length; i++)
			all[i] = (byte) i;
		OutputContainerMimePart container = (OutputContainerMimePart) MimeMessageFactory.createOutputMimePart(null, "multipart/mixed");
		// A boundary containing '=', a character that quoted-printable text escapes, so it cannot
		// collide with the encoded third part.
		container.setBoundary("=_b0und");
		// setting the type again keeps the boundary parameter
		container.setType("multipart/mixed");
		container.setVersion("1.0");
		container.setPreamble(bytes("This is a preamble."));
		container.setEpilogue(bytes("\r\nepilogue"));
		body(container, "text/plain", null, "Hello, world".getBytes("US-ASCII"));
		body(container, "application/octet-stream", "base64", all);
		body(container, "text/plain; charset=ISO-8859-1", "quoted-printable", LATIN.getBytes("ISO-8859-1"));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		container.setOutputStream(out);
		container.writeHeaders();
		container.writePart();

		InputStream in = new ByteArrayInputStream(out.toByteArray());
		Map headers = MimeCodec.extractHeaders(in);
		// setVersion comes out as the mime-version header, read back under its lowercased name.
		assertEquals("1.0", headers.get("mime-version"));
		MimeContainerInputPart message = (MimeContainerInputPart) MimeMessageFactory.parseMimeMessage(headers, in, MimeConstants.LINESEP_UNKNOWN);
		// The preamble reads back without the line break that precedes the first delimiter.
		assertEquals("This is a preamble.", new String(message.getPreamble(), "US-ASCII"));

		MimeDataInputPart text = (MimeDataInputPart) message.nextPart();
		assertEquals("text/plain", text.getHeaderString("content-type"));
		assertEquals("Hello, world", new String(readAll(text.getInputStream()), "US-ASCII"));

		MimeDataInputPart binary = (MimeDataInputPart) message.nextPart();
		assertEquals("base64", binary.getContentTransferEncoding());
		// getDecodedStream undoes base64, returning all 256 byte values.
		assertArrayEquals(all, readAll(binary.getDecodedStream()));

		MimeDataInputPart quoted = (MimeDataInputPart) message.nextPart();
		assertEquals("text/plain; charset=ISO-8859-1", quoted.getHeaderString("content-type"));
		// The raw stream gives the quoted-printable text as written, so line lengths can be
		// checked before decoding.
		byte[] encoded = readAll(quoted.getInputStream());
		String[] lines = new String(encoded, "US-ASCII").split("\r\n");
		for (int i = 0; i < lines.length; i++)
			assertTrue(lines[i], lines[i].length() <= 76);
		assertEquals(LATIN, new String(readAll(new QuotedPrintableFilterInputStream(new ByteArrayInputStream(encoded))), "ISO-8859-1"));
		assertNull(message.nextPart());
	}

	@Test
	public void quotedPrintableStreamsRoundTrip() throws IOException
	{
		// Mixes '=', a tab, é, ÿ, interior spaces and a long run of digits, so the encoder has to
		// escape some bytes and break lines softly.
		String text = "a=b\t\u00e9\u00ff " + "0123456789".replace('5', ' ') + "0123456789012345678901234567890123456789012345678901234567890123456789";
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		OutputStream qp = new QuotedPrintableFilterOutputStream(out);
		qp.write(text.getBytes("ISO-8859-1"));
		qp.close();
		String encoded = out.toString("US-ASCII");
		// Escapes use lowercase hex, while a tab and a space in mid-line stay literal.
		assertTrue(encoded, encoded.startsWith("a=3db\t=e9=ff "));
		assertTrue(encoded, encoded.contains("=\r\n"));
		InputStream in = new QuotedPrintableFilterInputStream(new ByteArrayInputStream(out.toByteArray()));
		assertEquals(text, new String(readAll(in), "ISO-8859-1"));
	}

	@Test
	public void base64StreamsRoundTripEveryRemainder() throws IOException
	{
		// Lengths 0 to 5 cover each remainder modulo 3 twice, testing padding for every case.
		for (int length = 0; length < 6; length++)
		{
			byte[] data = new byte[length];
			for (int i = 0; i < length; i++)
				data[i] = (byte) (0xF0 + i);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			OutputStream base64 = new Base64FilterOutputStream(out);
			base64.write(data);
			base64.close();
			// The filter stream's output must match Base64Codec's line-broken encoding exactly.
			assertEquals(Base64Codec.encodeBase64(data, true), out.toString("US-ASCII"));
			assertArrayEquals(data, readAll(new Base64FilterInputStream(new ByteArrayInputStream(out.toByteArray()))));
		}
	}

	@Test
	public void writingNeedsAStreamAndContent() throws IOException
	{
		OutputContainerMimePart container = (OutputContainerMimePart) MimeMessageFactory.createOutputMimePart(null, "multipart/mixed");
		OutputBodyMimePart part = (OutputBodyMimePart) MimeMessageFactory.createOutputMimePart(container, "text/plain");
		container.setBoundary("b");
		container.addPart(part);
		try
		{
			// The container has parts and a boundary but no stream, so writeHeaders throws
			// IllegalStateException.
			container.writeHeaders();
			fail("headers without a stream");
		}
		catch (IllegalStateException expected)
		{
		}
		try
		{
			part.writePart();
			fail("part without a stream");
		}
		catch (IllegalStateException expected)
		{
		}
		// Once a stream is set, writePart still fails because the part has no content.
		part.setOutputStream(new ByteArrayOutputStream());
		try
		{
			part.writePart();
			fail("part without content");
		}
		catch (IllegalStateException expected)
		{
		}
	}
}
