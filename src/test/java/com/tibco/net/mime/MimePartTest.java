package com.tibco.net.mime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

/**
 * Reading a MIME message with the line-based part model.
 */
public class MimePartTest
{
	/**
	 * Reads byte by byte until -1 and maps each byte to one char, so any byte value comes back
	 * unchanged; CodecTest reuses this helper.
	 */
	static String read(InputStream in) throws IOException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int b = in.read(); b != -1; b = in.read())
			out.write(b);
		return new String(out.toByteArray(), "ISO-8859-1");
	}

	/**
	 * A mutable header map holding only content-type, to which callers add more headers.
	 */
	static Map headers(String type)
	{
		Map headers = new HashMap();
		headers.put("content-type", type);
		return headers;
	}

	// the epilogue of a whole message is read without waiting out the reader's time limit
	@Test(timeout = 1000)
	public void readsMultipartMixedPartByPart() throws IOException
	{
		// In this line-based model each body keeps the line break before the next delimiter, and
		// the last part is never read before nextPart is called again.
		String message = "preamble\r\n"
			+ "--xyz\r\nContent-Type: text/plain\r\n\r\nfirst body\r\n"
			+ "--xyz\r\nContent-Type: text/html\r\n\r\n<p>second</p>\r\n"
			+ "--xyz\r\nContent-Type: application/octet-stream\r\n\r\nlone\rCR\r\n"
			+ "--xyz\r\nContent-Type: text/plain\r\n\r\nskipped\r\n"
			+ "--xyz--\r\nepilogue\r\n";
		ContainerMimePart container = (ContainerMimePart) MimeMessageFactory.createMimeMessage(
			headers("multipart/mixed; boundary=xyz"), new ByteArrayInputStream(message.getBytes("US-ASCII")));
		assertEquals("preamble\r\n", new String(container.getPreamble(), "US-ASCII"));

		MimePart part = container.nextPart();
		assertEquals("text/plain", part.getType());
		assertEquals("first body\r\n", read(part.getInputStream()));
		part = container.nextPart();
		assertEquals("text/html", part.getType());
		assertEquals("<p>second</p>\r\n", read(part.getInputStream()));
		// A lone CR inside the body does not end the part.
		assertEquals("lone\rCR\r\n", read(container.nextPart().getInputStream()));
		// a skip past the part's end counts only the bytes up to the boundary
		assertEquals(9, container.nextPart().getInputStream().skip(100));
		// After the closing delimiter there are no more parts, and the epilogue is passed over.
		assertNull(container.nextPart());
	}

	@Test
	public void nestedContainerKeepsItsPreamble() throws IOException
	{
		// an LF-only message, whose line separator the preamble tells
		String message = MimeReadTest.NESTED;
		ContainerMimePart outer = (ContainerMimePart) MimeMessageFactory.createMimeMessage(
			headers("multipart/mixed; boundary=outer"), new ByteArrayInputStream(message.getBytes("US-ASCII")));
		assertEquals("first\n", read(outer.nextPart().getInputStream()));
		ContainerMimePart inner = (ContainerMimePart) outer.nextPart();
		assertEquals("inner preamble\n", new String(inner.getPreamble(), "US-ASCII"));
		MimePart part = inner.nextPart();
		assertEquals("text/plain", part.getType());
		assertEquals("inner text\n", read(part.getInputStream()));
		part = inner.nextPart();
		assertEquals("application/octet-stream", part.getType());
		// The base64 body comes back raw, as it stands in the message, with no decoding.
		assertEquals("SGVsbG8s\nIHdvcmxk\n", read(part.getInputStream()));
		assertNull(inner.nextPart());
	}

	@Test
	public void singlePartIsBoundedByContentLength() throws IOException
	{
		Map headers = headers("text/plain");
		headers.put("content-length", "5");
		MimePart part = MimeMessageFactory.createMimeMessage(headers, new ByteArrayInputStream("Hello, world".getBytes("US-ASCII")));
		assertEquals("Hello", read(part.getInputStream()));
		// The stream returned for the part can be closed once read.
		part.getInputStream().close();

		// without a Content-Length a skip has no limit
		part = MimeMessageFactory.createMimeMessage(headers("text/plain"), new ByteArrayInputStream("Hello, world".getBytes("US-ASCII")));
		// getInputStream returns a stream that continues where the skip left off, so "world" is
		// what remains of the 12 bytes.
		assertEquals(7, part.getInputStream().skip(7));
		assertEquals("world", read(part.getInputStream()));
	}

	@Test
	public void partStreamReadsLinesWithinItsPart() throws IOException
	{
		// the byte looked at after a lone CR is read next
		PartInputStream in = new PartInputStream(new ByteArrayInputStream("a\rb".getBytes("US-ASCII")));
		// readLine returns "a\r" and keeps the byte it peeked after the CR, so read returns 'b'
		// next.
		assertEquals("a\r", in.readLine());
		assertEquals('b', in.read());

		Map headers = headers("text/plain");
		headers.put("content-length", "6");
		in = new PartInputStream(new ByteArrayInputStream("ab\r\ncd\r\nnext".getBytes("US-ASCII")));
		MimeMessageFactory.createMimeMessage(headers, in);
		// createMimeMessage sets a 6-byte limit on the stream passed in, so readLine gives
		// "ab\r\n", then "cd", then null instead of reaching "next".
		assertEquals("ab\r\n", in.readLine());
		assertEquals("cd", in.readLine());
		assertNull(in.readLine());
	}
}
