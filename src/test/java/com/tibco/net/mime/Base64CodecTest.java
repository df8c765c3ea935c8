package com.tibco.net.mime;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

/**
 * Job 8: Base64 both ways.
 */
public class Base64CodecTest
{
	@Test
	public void decodeSkipsLineBreaksAndSpaces()
	{
		assertArrayEquals("Hello, world".getBytes(), Base64Codec.decodeBase64("SGVs bG8s\r\nIHdv cmxk\r\n"));
		assertArrayEquals("Hi!?".getBytes(), Base64Codec.decodeBase64("SGkh\r\nPw= =\r\n"));
	}

	@Test
	public void decodeRejectsShortGroupsAndForeignCharacters()
	{
		String[] bad = { "SGVsbG8", "SGVs*G8=" };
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
}
