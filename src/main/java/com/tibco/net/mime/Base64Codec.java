package com.tibco.net.mime;

import com.tibco.util.ByteBuffer;
import com.tibco.util.StringUtilities;

import java.io.UnsupportedEncodingException;

/**
 * Codec for converting byte arrays to base 64 encoding as per
 * RFC 2045 section 6.8 (MIME content transfer encoding Base64).
 * This aims to be RFC 2045 conformant and so ensures the following:
 * - no character encoding
 * - line length is 76 characters
 * - line ending is CRLF by default
 * - character set 'A-Z', 'a-z', '0-9', '+', '/'
 * - no special symbol other than "="
 */
public class Base64Codec implements MimeConstants
{
	/**
	 * Resolve a string to base 64 conforming to RFC 2045.
	 * @param data data to encode
	 * @return a string of base 64 encoded data
	 * @exception UnsupportedEncodingException
	 *			Exception caused by unsupported chracter encoding
	 *			requested.
	 */
	public static String encodeBase64(String data) throws UnsupportedEncodingException
	{
		return encodeBase64(data, false);
	}

	/**
	 * Resolve a string to base 64.
	 * @param data data to encode
	 * @param noLineBreaks <code>true</code> to have no line breaks, otherwise
	 * 			   	the format is compliant with RFC 2045 section 6.8,
	 * 				i.e. 76 char lines terminated with CRLF '\r\n'.
	 * @return a string of base 64 encoded data
	 * @exception UnsupportedEncodingException
	 *			Exception caused by unsupported chracter encoding
	 *			requested.
	 */
	public static String encodeBase64(String data, boolean noLineBreaks) throws UnsupportedEncodingException
	{
		return encodeBase64(data.getBytes("US-ASCII"), noLineBreaks);
	}

	public static String encodeBase64(byte[] data)
	{
		return encodeBase64(data, "\r\n");
	}

	public static String encodeBase64(byte[] data, boolean noLineBreaks)
	{
		return encodeBase64(data, noLineBreaks ? null : "\r\n");
	}

	/**
	 * lineEnding may be null or empty for no breaks, "\r\n" or "\n"; anything else is rejected. A
	 * line ending follows every 76 output characters and is also added once at the end.
	 */
	public static String encodeBase64(byte[] data, String lineEnding)
	{
		int ctr = 0;

		if ((lineEnding == null) || (lineEnding.length() == 0))
		{
			lineEnding = null;
		}
		else if ((lineEnding != null) &&
				!lineEnding.equals("\r\n") &&
				!lineEnding.equals("\n"))
		{
			throw new IllegalArgumentException("Illegal value for " +
				"lineEnding: \"" + lineEnding + "\"");
		}

		StringBuffer sb = new StringBuffer();
		// Whole 3-byte groups come first, 4 characters each. The masks undo the sign extension of
		// negative bytes.
		for (int i = 0; i + 2 < data.length; i += 3)
		{
			sb.append(sextetToChar((data[i] >> 2) & 0x3f));
			sb.append(sextetToChar(((data[i] & 0x3) << 4) | ((data[i+1] >> 4) & 0xf)));
			sb.append(sextetToChar(((data[i+1] & 0xf) << 2) | ((data[i+2] >> 6) & 0x3)));
			sb.append(sextetToChar(data[i+2] & 0x3f));
			ctr += 4;

			// 19 groups make one 76-character line.
			if (ctr >= 76)
			{
				if (lineEnding != null)
				{
					sb.append(lineEnding);
				}
				ctr = 0;
			}
		}

		// A remainder of 1 or 2 bytes is encoded with zero low bits and padded with '=' to 4
		// characters; e.g. 4 input bytes give 8 characters ending in "==".
		switch(data.length % 3)
		{
		case 2:
			sb.append(Base64Codec.sextetToChar((data[data.length - 2] >> 2) & 0x3f));
			sb.append(Base64Codec.sextetToChar(((data[data.length - 2] & 0x3) << 4) |
							((data[data.length - 1] >> 4) & 0xf)));
			sb.append(Base64Codec.sextetToChar((data[data.length - 1] & 0xf) << 2));
			sb.append('=');
			break;

		case 1:
			sb.append(Base64Codec.sextetToChar((data[data.length - 1] >> 2) & 0x3f));
			sb.append(Base64Codec.sextetToChar((data[data.length - 1] & 0x3) << 4));
			sb.append('=').append('=');
			break;

		default:
			// all bytes were a multiple of three and already converted
		}

		// The final line ending is appended even for empty input.
		if (lineEnding != null)
		{
			sb.append(lineEnding);
		}

		return sb.toString();
	}

	/**
	 * Decodes base 64 data into a string.
	 * @param data
	 * @param charsetName the character set of the decoded bytes.
	 * @return a decoded string.
	 * @throws UnsupportedEncodingException
	 *             Exception caused by unsupported character encoding requested.
	 */
	public static String decodeBase64(String data, String charsetName) throws UnsupportedEncodingException
	{
        return new String(decodeBase64(data), charsetName);
	}

	/**
	 * Whitespace is ignored anywhere. A '=' ends the data, and only whitespace may follow it. Bad
	 * characters or an incomplete final group throw IllegalArgumentException.
	 */
	public static byte[] decodeBase64(String data)
	{
		// Holds the three output bytes being assembled from up to four sextets.
		byte[] sextets = new byte[3];
		int count = 0;
		ByteBuffer oct = new ByteBuffer();

		decode:
		for (int i = 0; i < data.length(); i++)
		{
			char c = data.charAt(i);

			if (c == '=')
			{
				// padding ends the encoded data
				if (count < 2)
				{
					throw new IllegalArgumentException("Short block at offset " + i);
				}
				// count - 1 whole bytes are complete: 2 sextets give 1 byte and 3 give 2. Fewer
				// than 2 is rejected above.
				for (int j = 0; j < count - 1; j++)
				{
					oct.append(sextets[j]);
				}
				// the bits covered by the padding must be zero
				for (int j = count - 1; j < 3; j++)
				{
					if (sextets[j] != 0)
					{
						int offset = i - (count - 1);
						char bad = data.charAt(offset);

						throw new IllegalArgumentException(
							"Illegal character " +
							bad + " at offset " + offset);
					}
				}
				if (count == 2)
				{
					// a second padding character is required
					i++;
					// One whitespace character is allowed between the two '=' characters.
					if (i < data.length() && StringUtilities.isWhiteChar(data.charAt(i)))
					{
						i++;
					}
					if (i >= data.length() || '=' != data.charAt(i))
					{
						throw new IllegalArgumentException("Short padding at offset " + i);
					}
				}
				count = 0;
				char next;
				do
				{
					i++;
					if (i >= data.length())
					{
						break decode;
					}
					next = data.charAt(i);
				}
				while (StringUtilities.isWhiteChar(next));
				throw new IllegalArgumentException("Illegal characters after padding '" +
					next + "'");
			}
			else if (!StringUtilities.isWhiteChar(c))
			{
				byte sextet = charToSextet(c);
				if (sextet < 0)
				{
					throw new IllegalArgumentException("Illegal " +
						"character '" + c + "'" +
						" at offset " + i);
				}

				switch (count)
				{
				// The four sextets fill the three bytes as 6 bits, then 2+4, then 4+2, then 6.
				case 0:
					count++;
					sextets[0] = (byte) (sextet << 2);
					break;

				case 1:
					count++;
					sextets[0] |= sextet >> 4;
					sextets[1] = (byte) (sextet << 4);
					break;

				case 2:
					count++;
					sextets[1] |= sextet >> 2;
					sextets[2] = (byte) (sextet << 6);
					break;

				default:
					count = 0;
					sextets[2] |= sextet;

					// The fourth sextet completes three bytes, and the buffer is cleared for the
					// next group.
					for (int j = 0; j < sextets.length; j++)
					{
						oct.append(sextets[j]);
						sextets[j] = 0;
					}
					break;
				}
			}
		}

		// Input such as "QUJ" with no padding fails here.
		if (count != 0)
		{
			throw new IllegalArgumentException("Encoded data not in " +
				"multiples of four");
		}
		return oct.getBytes();
	}

	static char sextetToChar(int sextet)
	{
		if (sextet < 26) /* 0 - 25 -> A - Z */
		{
			return (char) ('A' + sextet);
		}
		else if (sextet < 52) /* 26 - 51 -> a - z */
		{
			return (char) ('a' + sextet - 26);
		}
		else if (sextet < 62) /* 52 - 61 -> 0 - 9 */
		{
			return (char) ('0' + sextet - 52);
		}
		else
		{
			return (sextet == 62 ? '+' : '/');
		}
	}

	static byte charToSextet(char c)
	{
		if (c >= 'A' && c <= 'Z') /* A - Z -> 0 - 25 */
		{
			return (byte) (c - 'A');
		}
		else if (c >= 'a' && c <= 'z') /* a - z -> 26 - 51 */
		{
			return (byte) (26 + c - 'a');
		}
		else if (c >= '0' && c <= '9') /* 0 - 9 -> 52 - 61 */
		{
			return (byte) (52 + c - '0');
		}
		else if (c == '+')
		{
			return 62;
		}
		else if (c == '/')
		{
			return 63;
		}
		return -1;
	}
}
