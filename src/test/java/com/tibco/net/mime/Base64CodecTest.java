/*
 * Checks Base64Codec and MimeCodec's base64 methods: decoding skips spaces and line breaks,
 * malformed input is rejected, and encoding breaks lines at 76 characters when asked.
 */
package com.tibco.net.mime;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

/**
 * Base64 both ways.
 */
public class Base64CodecTest
{
	@Test
	public void decodeSkipsLineBreaksAndSpaces()
	{
		assertArrayEquals("Hello, world".getBytes(), Base64Codec.decodeBase64("SGVs bG8s\r\nIHdv cmxk\r\n"));
		// Whitespace is skipped even between the two padding characters.
		assertArrayEquals("Hi!?".getBytes(), Base64Codec.decodeBase64("SGkh\r\nPw= =\r\n"));
	}

	@Test
	public void decodeRejectsShortGroupsAndForeignCharacters()
	{
		// Each string is malformed, whether by group length, a character outside the alphabet, or
		// text after padding; any that decodes makes fail report it.
		String[] bad = { "SGVsbG8", "SGVs*G8=", "SGVsbG8=x", "SGVsbG=", "SGVsbGh=" };
		for (int i = 0; i < bad.length; i++)
		{
			try
			{
				Base64Codec.decodeBase64(bad[i]);
				fail(bad[i]);
			}
			catch (IllegalArgumentException expected)
			{
			}
		}
	}

	@Test
	public void encodeBreaksLinesAt76WhereAsked() throws Exception
	{
		byte[] data = new byte[100];
		String broken = Base64Codec.encodeBase64(data);
		assertEquals(76, broken.indexOf("\r\n"));
		// 100 bytes give 34 four-character groups, 136 characters, written as a 76-character line
		// and a 60-character line, each ending in CRLF, for 140 in all.
		assertEquals(136 + 4, broken.length());
		assertEquals(broken, MimeCodec.encodeBase64(data, true));
		assertEquals(broken.replace("\r\n", ""), MimeCodec.encodeBase64(data, false));
		assertEquals("SGk=", MimeCodec.encodeBase64("Hi", false));
		// With line breaking on, even a single short group ends with CRLF.
		assertEquals("SGk=\r\n", MimeCodec.encodeBase64("Hi", true));
	}

	@Test
	public void everyByteValueRoundTrips()
	{
		byte[] all = new byte[256];
		for (int i = 0; i < all.length; i++)
			all[i] = (byte) i;
		// All 256 byte values survive encoding with line breaks and decoding.
		assertArrayEquals(all, MimeCodec.decodeBase64(MimeCodec.encodeBase64(all, true)));
	}
}
