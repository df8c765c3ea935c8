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
 * Job 5: reading a MIME message with the line-based part model.
 */
public class MimePartTest
{
	static String read(InputStream in) throws IOException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int b = in.read(); b != -1; b = in.read())
			out.write(b);
		return new String(out.toByteArray(), "ISO-8859-1");
	}

	static Map headers(String type)
	{
		Map headers = new HashMap();
		headers.put("content-type", type);
		return headers;
	}

	@Test
	public void readsMultipartMixedPartByPart() throws IOException
	{
		String message = "preamble\r\n"
			+ "--xyz\r\nContent-Type: text/plain\r\n\r\nfirst body\r\n"
			+ "--xyz\r\nContent-Type: text/html\r\n\r\n<p>second</p>\r\n"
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
		assertNull(container.nextPart());
	}

	@Test
	public void nestedContainerKeepsItsPreamble() throws IOException
	{
		String message = MimeReadTest.NESTED.replace("\n", "\r\n");
		ContainerMimePart outer = (ContainerMimePart) MimeMessageFactory.createMimeMessage(
			headers("multipart/mixed; boundary=outer"), new ByteArrayInputStream(message.getBytes("US-ASCII")));
		assertEquals("first\r\n", read(outer.nextPart().getInputStream()));
		ContainerMimePart inner = (ContainerMimePart) outer.nextPart();
		assertEquals("inner preamble\r\n", new String(inner.getPreamble(), "US-ASCII"));
		MimePart part = inner.nextPart();
		assertEquals("text/plain", part.getType());
		assertEquals("inner text\r\n", read(part.getInputStream()));
		part = inner.nextPart();
		assertEquals("application/octet-stream", part.getType());
		assertEquals("SGVsbG8s\r\nIHdvcmxk\r\n", read(part.getInputStream()));
		assertNull(inner.nextPart());
	}

	@Test
	public void singlePartIsBoundedByContentLength() throws IOException
	{
		Map headers = headers("text/plain");
		headers.put("content-length", "5");
		MimePart part = MimeMessageFactory.createMimeMessage(headers, new ByteArrayInputStream("Hello, world".getBytes("US-ASCII")));
		assertEquals("Hello", read(part.getInputStream()));
	}
}
