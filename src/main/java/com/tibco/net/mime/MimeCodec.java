package com.tibco.net.mime;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.StringTokenizer;

/**
 * A class implementing various encoding and parsing methods for use in MIME
 * processing.
 */
public class MimeCodec
implements MimeConstants
{
	/**
	 * Extract the headers from the start of a stream and store them in a
	 * {@link java.util.Map Map} instance. The {@link InputStream InputStream}
	 * will be advanced to point to the first byte of content data after the
	 * headers.
	 * 
	 * @param input The {@link InputStream InputStream} to read from.
	 * @return A {@link java.util.Map Map} of the headers.
	 * @exception IOException Thrown on I/O errors.
	 */
	public static Map extractHeaders(
		InputStream input)
	throws IOException
	{
		// The line separator detected by the three-argument overload is discarded here. Callers
		// that need it should use that overload.
		Map headers = new HashMap();
		extractHeaders(input, headers, LINESEP_UNKNOWN);
		
		return headers;
	}
	
	/**
	 * Extract the headers from the start of a stream and store them in a
	 * {@link java.util.Map Map} instance provided by the caller. This method
	 * allows the caller to provide a line separator expectation, if known. A
	 * detected subsequent line separator is returned, so that callers of this
	 * method may reuse it in subsequent operations. The {@link Map Map} must
	 * be passed in. It is populated with headers read.
	 * 
	 * @param input The {@link InputStream InputStream} to read from.
	 * @param headers A {@link Map Map} instance to populate. 
	 * @param expectedLineSeparator The line separator expectation. Use
	 * {@link MimeConstants#LINESEP_CRLF LINESEP_CRLF},
	 * {@link MimeConstants#LINESEP_LF LINESEP_LF}, 
	 * {@link MimeConstants#LINESEP_CR LINESEP_CR}, or 
	 * {@link MimeConstants#LINESEP_UNKNOWN LINESEP_UNKNOWN}.
	 * @return The line separator detected in subsequent header processing.
	 * @exception IOException Thrown on I/O errors.
	 */
	public static int extractHeaders(
		InputStream input,
		Map headers,
		int expectedLineSeparator)
	throws IOException
	{
		// Start without knowing what aspect of a logical line might be in
		// one or more actual textual lines.
		StringBuffer physicalLine = new StringBuffer();
		// Holds the physical lines of one header: its first line plus any following lines that
		// begin with a space or tab.
		List logicalLine = new ArrayList();
		
		// Prime the read.
		int providedLineSeparator = expectedLineSeparator;
		// The separator returned by each read is passed into the next read, so a separator found
		// on the first line becomes the expectation for every later line.
		providedLineSeparator = MimeHeaders.readLine(
										input,
										providedLineSeparator,
										physicalLine);

		String line = physicalLine.toString();
		// The first empty line ends the header section. If the very first line is empty, nothing
		// is stored and the map is left unchanged.
		while (line.equals("") == false)
		{
			// Detect the beginning of a new header or continuation.
			if (! line.startsWith(" ")
			&&  ! line.startsWith("\t")
			&&  logicalLine.size() > 0)
			{
				// A line that does not start with whitespace begins a new header, so the lines
				// gathered so far form one complete header. On the first line the list is still
				// empty and nothing is stored. A continuation line that arrives first is simply
				// collected as the start of a header.
				storeHeader(logicalLine, headers);
				logicalLine.clear();
			}
			
			// Fetch the current line and continue.
			logicalLine.add(line);
			providedLineSeparator = MimeHeaders.readLine(
										input,
										providedLineSeparator,
										physicalLine);
			line = physicalLine.toString();
		}
		
		// Process the last headers read.
		storeHeader(logicalLine, headers);
		
		// Notify the caller of the discovered line separator.
		return providedLineSeparator;
	}
	
	/**
	 * Extract the headers from the start of a stream and store them in a
	 * {@link java.util.Map Map} instance provided by the caller.
	 * 
	 * @param input The {@link InputStream InputStream} to read from.
	 * @param headers A {@link Map Map} instance to populate. 
	 * @exception IOException Thrown on I/O errors.
	 */
	public static void extractHeaders(
		InputStream input,
		Map headers)
	throws IOException
	{
		extractHeaders(input, headers, LINESEP_UNKNOWN);
	}

	/**
	 * Write the headers for the given content and type to the
	 * {@link java.io.OutputStream OutputStream}. If a part is given, only
	 * headers in the content-* namespace are written.
	 * 
	 * @param headers The headers to write, using the {@link Map Map} structure
	 * stored in {@link MimePart MimePart} objects (and {@link MimeDataInputPart
	 * MimeDataInputPart} and {@link MimeContainerInputPart
	 * MimeContainerInputPart} objects).
	 * @param target An {@link OutputStream OutputStream} to write to.
	 * @param part The {@link MimePart MimePart} to which the headers belong,
	 * or <code>null</code> if no part information is available.
	 * @exception IOException Thrown on I/O errors.
	 */
	public static void writeHeaders(
		Map headers,
		OutputStream target,
		MimePart part)
	throws IOException
	{
		// Content-only filtering is the default whenever a part is supplied.
		writeHeaders(headers, target, part, true);
	}

	/**
	 * Write the headers for the given content and type to the
	 * {@link java.io.OutputStream OutputStream}. This method allows control
	 * over whether headers outside the content-* namespace (such as
	 * mime-version) are written out or not.
	 * 
	 * @param headers The headers to write, using the {@link Map Map} structure
	 * stored in {@link MimePart MimePart} objects (and {@link MimeDataInputPart
	 * MimeDataInputPart} and {@link MimeContainerInputPart
	 * MimeContainerInputPart} objects).
	 * @param target An {@link OutputStream OutputStream} to write to.
	 * @param part The {@link MimePart MimePart} to which the headers belong,
	 * or <code>null</code> if no part information is available.
	 * @param onlyContentHeaders If part is not <code>null</code>, only write
	 * those headers that are within the content-* namespace.
	 * @exception IOException Thrown on I/O errors.
	 */
	public static void writeHeaders(
		Map headers,
		OutputStream target,
		MimePart part,
		boolean onlyContentHeaders)
	throws IOException
	{
		// Any of these is a null-op.
		if (target == null || headers == null) return;
		// With nothing to write, even the terminating blank line is left out, so the target
		// receives no bytes at all.
		if (headers.size() == 0) return;
		
		// Predeclare variables outside the loops.
		String headerName;
		Object headerValueStructure;
		String[] headerValues;
		String line;
	
		// Go through the keys.
		HEADERS:
		for (Iterator it = headers.keySet().iterator(); it.hasNext(); )
		{
			// Get the header name.
			headerName = (String)it.next();

			// Without a part, skip header names that use improper syntax.
			if (part == null)
			{
				// Without a part, a name is written only if every character is printable ASCII (33
				// to 126) other than ':' (0x3A). A space, control or non-ASCII character anywhere
				// skips the whole header.
				for (int charPtr = 0; charPtr < headerName.length(); charPtr++)
				{
					char ch = headerName.charAt(charPtr);
					if (ch < 33 || ch > 126 || ch == 0x3A)
						continue HEADERS;
				}
			}
			else
			{
				// Ignore non-content headers that appear.
				if (onlyContentHeaders
				&&  headerName.toLowerCase().startsWith(MimeConstants.CONTENT_PREFIX) == false)
				{
					// The name is lower-cased before the prefix test, so "Content-Type" and
					// "CONTENT-TYPE" both pass. When a part is given, names are not checked for
					// syntax.
					continue HEADERS;
				}
			}
				
			headerValueStructure = headers.get(headerName);
			
			// Entries with a null value produce no output.
			if (headerValueStructure == null) continue;
			
			// Handle Initial-Caps.
			headerName = headerName.substring(0, 1).toUpperCase()
							+ headerName.substring(1);

			// Iterate the Object if it is not a String
			headerValues = null;
			// A value is either one String or a String[]; any other type fails with
			// ClassCastException. Each array element becomes its own line, so a repeated header is
			// written once per value, in array order.
			if (headerValueStructure instanceof String)
				headerValues = new String[]{ (String)headerValueStructure };
			else
				headerValues = (String[])headerValueStructure;
			for (int ptr = 0; ptr < headerValues.length; ptr++)
			{
				// Only the first letter was upper-cased, so "content-type" is written as
				// "Content-type: ...".
				line = headerName + ": " + headerValues[ptr] + "\r\n";
				try
				{
					// Lines always end in CRLF, whatever separator was seen on input. Characters
					// that US-ASCII cannot map are replaced by getBytes with the charset's default
					// replacement byte.
					target.write(line.getBytes(CHARSET_ASCII));
				}
				catch (UnsupportedEncodingException e)
				{
					// This must never occur.
				}
			}
		}
		
		
		// This empty CRLF line closes the header block.
		target.write("\r\n".getBytes());
	}

	/**
	 * Encode / quote a string for inclusion in a header such as a Subject
	 * header.
	 * 
	 * @param str String to encode / quote.
	 * @param charset Name of the ASCII-compatible charset in which the string
	 * is encoded.
	 * @param forSubjectHeader If <code>true</code>, build a Base64 ("B")
	 * encoded-word; otherwise build a quoted-printable ("Q") encoded-word.
	 * @return An encoded string appropriate for inclusion in the specified
	 * header. No additional quoting is needed/used.
	 */
	public static String encodeAtom(
		String str,
		String charset,
		boolean forSubjectHeader)
	{
		// The result has the form "=?" + charset + "?B?" or "?Q?" + encoded text + "?=". The
		// string's bytes in the charset are encoded, on one line. A null str throws
		// NullPointerException here.
		StringBuffer sb = new StringBuffer(str.length());
		sb.append(ENCODED_WORD_START).append(charset).append(QMARK);
		
		try
		{
			if (forSubjectHeader)
			{
				sb.append('B').append(QMARK)
						.append(encodeBase64(str.getBytes(charset), false));
			}
			else
			{
				sb.append('Q').append(QMARK)
						.append(encodeQuotedPrintable(new String(str.getBytes(charset), "ISO-8859-1")));
			}
		}
		catch (UnsupportedEncodingException e)
		{
			// will not happen
		}
		
		sb.append(ENCODED_WORD_END);
		
		// Apply an additional step for QP subject headers.
		if (! forSubjectHeader)
		{
			// Go in reverse, since the replacement may be longer.
			for (int ptr = sb.length() - 1; ptr >= 0; ptr--)
			{
				// Each space becomes "=20", so "a b" becomes "a=20b". The scan covers the whole
				// word, including the charset label, and changes no character other than a space.
				if (sb.charAt(ptr) == ' ') sb.replace(ptr, ptr + 1,
						new StringBuffer()
							.append(QUOTED_ESCAPE).append("20").toString());
			}
		}
		
		return sb.toString();
	}
	
	/**
	 * Decode a string encoded as per the built-in methods, including the RFC
	 * 2047 encoded-word methods.
	 * 
	 * @param str String to decode.
	 * @return The decoded string.
	 */
	public static String decodeAtom(String str)
	{
		StringBuffer sb = new StringBuffer(str.length());
		
		if (str.startsWith(ENCODED_WORD_START))
		{
			// Find the end of the charset.
			int charsetEnd = str.indexOf(QMARK, ENCODED_WORD_START.length() + 1);
			// The search for '?' starts at index 3, one past "=?", so the charset must be at least
			// one character long. Any hit is therefore greater than 1, and this test only
			// separates found from not found.
			if (charsetEnd > 1)
			{
				// For "=?UTF-8?Q?a?=" the '?' is at 7, giving charset "UTF-8", encoding 'Q' at 8,
				// and encoded text "a" from index 10 up to the final "?=".
				String charset = str.substring(ENCODED_WORD_START.length(), charsetEnd);
				char transferEncoding = str.charAt(charsetEnd + 1);
				
				// If the charset is not supported, the encoded word is kept as it is.
				try
				{
					if (transferEncoding == 'Q' || transferEncoding == 'q')
					{
						// The text is assumed to end in "?="; the last two characters are cut off
						// without being checked.
						sb.append(decodeQuotedPrintable(
									str.substring(charsetEnd + 3, str.length() - ENCODED_WORD_END.length()),
									charset));
					}
					else if (transferEncoding == 'B' || transferEncoding == 'b')
					{
						sb.append(decodeBase64(
									str.substring(charsetEnd + 3, str.length() - ENCODED_WORD_END.length()),
									charset));
					}
					else
					{
						// Unknown encoding: keep the encoded text as it is.
						sb.append(str.substring(charsetEnd + 3, str.length() - ENCODED_WORD_END.length()));
					}
				}
				catch (UnsupportedEncodingException e)
				{
					sb.append(str);
				}
			}
			else
			{
				// For "=?" with no further '?', the prefix is stripped and the rest is decoded as
				// quoted-printable without a charset.
				try
				{
					sb.append(decodeQuotedPrintable(
								str.substring(ENCODED_WORD_START.length())));
				}
				catch (UnsupportedEncodingException e)
				{
					// Should not happen
				}
			}
		}
		else
		{
			try
			{
				// Text without the "=?" prefix is still quoted-printable decoded, so '=' sequences
				// in a plain value are treated as escapes.
				sb.append(decodeQuotedPrintable(str));
			}
			catch (UnsupportedEncodingException e)
			{
				// Should not happen
			}
		}
		
		return sb.toString();
	}

	/**
	 * Parse a header of the general form "mime-type/mime-subtype ; x=y ... ".
	 * The returned {@link String String[] String[]} array contains the
	 * mime-type and subtype, as well as any parameters in name=value format.
	 * 
	 * @param header The header to parse.
	 * @return A parsed out array of the header string's values.
	 */
	public static String[] parseHeaderParameters(String header)
	{
		// Splits on ';' outside double quotes. Quotes and backslashes stay in the tokens, and each
		// token is trimmed. For example, text/plain; name="a;b" gives "text/plain" and name="a;b".
		List tokens = new ArrayList();
		int ptr = 0;
		StringBuffer sb = new StringBuffer();
		
		while (ptr < header.length())
		{
			char ch = header.charAt(ptr++);
			if (ch == ';')
			{
				tokens.add(sb.toString().trim());
				sb.delete(0, sb.length());
			}
			else if (ch == '\"')
			{
				// Quoted string.
				sb.append(ch);
				// An unterminated quoted string reads past the end, and charAt throws
				// StringIndexOutOfBoundsException.
				ch = header.charAt(ptr++);
				while (ch != '\"')
				{
					if (ch == '\\')
					{
						// Quoted pair.
						sb.append(ch);
						// After a backslash, the next character is copied as is, so an escaped
						// quote does not end the quoted string.
						ch = header.charAt(ptr++);
					}
					
					sb.append(ch);
					ch = header.charAt(ptr++);
				}
				sb.append(ch);
			}
			else
			{
				sb.append(ch);
			}
		}
		
		// A trailing ';' adds no empty token, but empty tokens between delimiters, as in "a;;b",
		// are kept. An empty header gives an empty array.
		if (sb.length() > 0)
			tokens.add(sb.toString().trim());
		
		return (String[])tokens.toArray(
								new String[tokens.size()]);
	}
	
	/**
	 * Get a parameter value from a header string's parameters.
	 * <p>
	 * Example:<br>
	 * <code>parameter= Content-Type mime-type1/mime-subtype2 ; charset="UTF-8"</code>
	 * <p>
	 * Following this example, the parameter value returned would be:<br>
	 * <code>UTF-8</code>.
	 *
	 * @param header The header to get the paramater value from.
	 * @param parameter The name of the parameter (for example, "charset"). Case
	 * must match the case in the header.
	 * @return Value of the named parameter, if found, otherwise null.
	 */
	public static String getParameterValue(
		String header,
		String parameter)
	{
		String value = null;

		if (parameter != null && header != null)
		{
			// Element 0 is the type/subtype itself. It is searched too, but it only matches if it
			// contains '=' and its left side equals the name.
			String[] params = MimeCodec.parseHeaderParameters(header);

			for (int i = 0; value == null && i < params.length; i++)
			{
				// startsWith is only a quick filter. The exact, case-sensitive comparison below
				// keeps "charsets=x" from matching "charset". The first matching parameter wins.
				if (params[i].startsWith(parameter))
				{
					int equalsIndex = params[i].indexOf("=");
					// A parameter without '=', or one starting with '=', is skipped.
					if (equalsIndex > 0)
					{
						if (parameter.equals(params[i].substring(0, equalsIndex).trim()))
						{
							value = decodeQuotedStrings(params[i].substring(equalsIndex + 1).trim());
						}
					}
				}
			}
		}

		return value;
	}

	/**
	 * Parse a header string potentially containing quoted strings. This can
	 * be used for values such as file names where backslash-quoting may be
	 * needed.
	 * 
	 * @param str String potentially containing quoted strings, which are
	 * delimited with the '\"' character.
	 * @return Parsed version of the string with the surrounding quotes removed
	 * and backslash escapes resolved. If the string does not start with a
	 * quote, it is returned unchanged.
	 */
	public static String decodeQuotedStrings(String str)
	{
		// Only a leading quote is recognised. An empty or unquoted string is returned unchanged,
		// backslashes included.
		if (str.length() == 0 || str.charAt(0) != '\"')
			return str;
		
		// We only concern ourselves with whether the string starts with a
		// quote.  What happens with the middle of the string is unclear.
		int ptr = 1;
		
		// Resolve backslash escapes.
		StringBuffer sb = new StringBuffer();
		// The last character is taken to be the closing quote and is dropped whatever it is. The
		// 6-character input "a\"b" (with its outer quotes) yields a"b.
		while (ptr < str.length() - 1)
		{
			char ch = str.charAt(ptr++);
			if (ch == '\\')
			{
				// A backslash just before the last character consumes that character, so "a\" with
				// its outer quotes becomes a".
				ch = str.charAt(ptr++);
				sb.append(ch);
				continue;
			}
			
			sb.append(ch);
		}
		
		str = sb.toString();
		
		return str;
	}
	
	/**
	 * Break a header string into atoms (non-whitespace).
	 * 
	 * @param atoms String containing whitespace-delimited atoms.
	 * @return Array of the atoms read.
	 */
	public static String[] parseHeaderAtoms(String atoms)
	{
		List tokens = new ArrayList();
		
		// StringTokenizer splits on space, tab, newline, carriage return and form feed. An empty
		// or all-whitespace string gives an empty array.
		StringTokenizer st = new StringTokenizer(atoms);
		
		while (st.hasMoreTokens())
		{
			tokens.add(st.nextToken());
		}
		
		return (String[])tokens.toArray(
							new String[tokens.size()]);
	}
	
	/**
	 * Encode a String into its Base64 (RFC 1521) equivalent.
	 *
	 * @param str String to encode.
	 * @return Encoded version of the string.
	 * @throws UnsupportedEncodingException Thrown if the encoding is not supported.
	 */
	public static String encodeBase64(String str)
	throws UnsupportedEncodingException
	{
		return Base64Codec.encodeBase64(str);
	}
		

	/**
	 * Encode a String into its Base64 (RFC 1521) equivalent.
	 *
	 * @param str String to encode.
	 * @param breakLines Whether to break the encoded output into lines.
	 * @return Encoded version of the string.
	 * @throws UnsupportedEncodingException Thrown if the encoding is not supported.
	 */
	public static String encodeBase64(String str, boolean breakLines)
	throws UnsupportedEncodingException
	{
		return Base64Codec.encodeBase64(str, !breakLines);
	}
	
	/**
	 * Encode a byte array into its Base64 (RFC 1521) equivalent.
	 * 
	 * @param str Bytes to encode in Base64.
	 * @return Encoded version of the bytes.
	 * @throws UnsupportedEncodingException Thrown if the encoding is not supported.
	 */
	public static String encodeBase64(byte[] str)
	throws UnsupportedEncodingException
	{
		return Base64Codec.encodeBase64(str);
	}

	/**
	 * Encode a byte array into its Base64 (RFC 1521) equivalent.
	 * 
	 * @param str Bytes to encode in Base64.
	 * @param lineBreaks Whether to break the encoded output into lines.
	 * @return Encoded version of the bytes.
	 */
	public static String encodeBase64(byte[] str, boolean lineBreaks)
	{
		return Base64Codec.encodeBase64(str, !lineBreaks);
	}
	
	/**
	 * Decode an ASCII String from its Base64 (RFC 1521) equivalent.
	 *
	 * @param base64 Input string to decode to the desired encoding.
	 * @param charset Name of the desired output character set encoding (UTF-8,
	 * US-ASCII, etc.).
	 * @return Decoded version of the Base64 input text in the required encoding.
	 * @throws UnsupportedEncodingException Thrown if the charset is not supported.
	 */
	public static String decodeBase64(String base64, String charset)
	throws UnsupportedEncodingException
	{
		return Base64Codec.decodeBase64(base64, charset);
	}
	
	/**
	 * Decode an ASCII String from its Base64 (RFC 1521) equivalent to its
	 * 8-bit byte array representation.
	 *
	 * @param base64 Input string to decode to the byte array.
	 * @return Decoded version of the Base64 input text as a byte array.
	 */
	public static byte[] decodeBase64(String base64)
	{
		return Base64Codec.decodeBase64(base64);
	}
	
	/**
	 * Encode a String into its Quoted-Printable (RFC 1521) equivalent.
	 *
	 * @param str String to encode.
	 * @return Encoded version of the string.
	 */
	public static String encodeQuotedPrintable(String str)
	{
		return QuotedPrintableCodec.encodeQuotedPrintable(str);
	}
	
	/**
	 * Decode an ASCII String from its Quoted-Printable (RFC 1521) equivalent.
	 *
	 * @param qp Quoted printable engoded text.
	 * @return Decoded version of the string.
	 * @throws UnsupportedEncodingException Thrown if the encoding is not supported.
	 */
	public static String decodeQuotedPrintable(String qp)
	throws UnsupportedEncodingException
	{
		return QuotedPrintableCodec.decodeQuotedPrintable(qp);
	}
	
	/**
	 * Decode an ASCII String from its Quoted-Printable (RFC 1521) equivalent.
	 *
	 * @param qp QP-encoded text.
	 * @param charset The character set of the decoded string.
	 * @return Decoded version of the string in the required charset.
	 * @throws UnsupportedEncodingException Thrown if the charset is not supported.
	 */
	public static String decodeQuotedPrintable(String qp, String charset)
	throws UnsupportedEncodingException
	{
		return QuotedPrintableCodec.decodeQuotedPrintable(qp, charset);
	}

	/**
	 * Generate a MIME message boundary. Use this value in the header parameter
	 * <code>boundary="&lt;boundary&gt;"</code>.
	 * <p>
	 * Boundaries generated all lie in the range 1-64 characters.
	 * 
	 * @return A MIME-friendly boundary.
	 */
	public static String generateBoundary()
	{
		// nextIndex() yields 0 to 63, so lengths run from 1 to 64, inside the 1-70 range the other
		// overload accepts.
		return generateBoundary(boundaryRandom.nextIndex() + 1);
	}

	/**
	 * Generate a MIME message boundary using the MIME-legal character set
	 * allowed for boundaries.
	 * 
	 * @param length Length of the boundary. This value must be in the range 1-70.
	 * @return A MIME-friendly boundary.
	 */
	public static String generateBoundary(int length)
	{
		if (length < 1 || length > 70)
			throw new IllegalArgumentException(
						"MIME boundaries must have length 1-70");

		StringBuffer sb = new StringBuffer(length);
		for (int ptr = 0; ptr < length; ptr++)
		{
			// Each index is 0 to 63, so BOUNDARY_CHARACTERS must keep exactly 64 characters for
			// every index to be valid and every character reachable.
			sb.append(BOUNDARY_CHARACTERS.charAt(
						boundaryRandom.nextIndex()));
		}
		
		return sb.toString();
	}

	
	/**
	 * Store a header value for the header named, replacing any existing
	 * value; a Content-Type keeps the existing parameters that the new value
	 * does not set.
	 * 
	 * @param headerName Name of the header whose value is being merged in.
	 * @param headerValue String value of the header to store.
	 * @param target Map containing headers in a <code>MIMEPart</code>'s
	 * native form.
	 */
	static void mergeHeaderValue(
		String headerName,
		String headerValue,
		Map target)
	{
		// Keys are compared in lower case, so the target map is expected to hold lower-case names,
		// as storeHeader produces. A mixed-case key already present is not seen.
		headerName = headerName.toLowerCase();
		Object existingValue = target.get(headerName);
		
		if (existingValue == null)
			target.put(headerName, headerValue);
		else if (headerName.equals(CONTENT_TYPE))
		{
			// Merge the mime-type parameters.
			String[] existingParams =
					MimeCodec.parseHeaderParameters((String)existingValue);
			String[] newParams =
					MimeCodec.parseHeaderParameters(headerValue);
			
			List newTokens = new ArrayList();
			newTokens.add(newParams[0]);

			boolean found;
			for (int ptr = 1; ptr < existingParams.length; ptr++)
			{
				String name = existingParams[ptr].substring(
								0,
								existingParams[ptr].indexOf("="));
				found = false;
				for (int ptrNew = 1; ptrNew < newParams.length; ptrNew++)
				{
					String newName = newParams[ptrNew].substring(
									0,
									newParams[ptrNew].indexOf("="));
					if (name.equals(newName))
					{
						// Drop the old value.
						found = true;
						newTokens.add(newParams[ptrNew]);
						break;
					}
				}
				
				if (found == false)
				{
					// Only keep an old parameter that has a value.
					if (existingParams[ptr].length() != name.length() + 1)
						newTokens.add(existingParams[ptr]);
				}
			}
			
			// Parameters that only the new value has are kept too.
			for (int ptrNew = 1; ptrNew < newParams.length; ptrNew++)
			{
				if (!newTokens.contains(newParams[ptrNew]))
					newTokens.add(newParams[ptrNew]);
			}
			
			// Join the merged parameters.
			StringBuffer sb = new StringBuffer();
			for (Iterator it = newTokens.iterator();
					it.hasNext(); )
			{
				if (sb.length() > 0)
					sb.append(PARAMETER_DELIMITER).append(' ');
				sb.append((String)it.next());
			}
			
			// The merged value is stored.
			target.put(headerName, sb.toString());
		}
		else
		{
			// At this point, use the source's value.
			target.put(headerName, headerValue);
		}
	}
	
	/**
	 * Random source yielding six bits per call, used to pick boundary
	 * lengths and characters.
	 */
	private static class BoundaryRandom
	extends Random
	{
		public BoundaryRandom()
		{
			super();
		}
		
		/**
		 * Get the next byte index from the pseudo-random source.
		 * 
		 * @return A byte index in the range 0-63 (inclusive).
		 */
		public int nextIndex()
		{
			// Random.next(6) returns the next 6 pseudo-random bits, a value from 0 to 63.
			return next(6);
		}
	}
	/**
	 * One generator is shared by all calls. java.util.Random instances may be used from several
	 * threads.
	 */
	private static BoundaryRandom boundaryRandom =
										new BoundaryRandom();
	
	private static void storeHeader(
		List lines,
		Map headers)
	throws IOException, ClassCastException
	{
		// An empty list, as when the header section is empty, stores nothing.
		if (lines.size() == 0) return;
		
		// Join continuation lines with single spaces.
		Iterator it = lines.iterator();
		String line = "";
		while (it.hasNext())
		{
			// Each physical line is trimmed and joined with one space, so "Subject: a" followed by
			// "\tb" becomes "Subject: a b".
			if (line.length() > 0) line += " ";
			line += ((String)it.next()).trim();
		}
		
		// Now we have the full line.
		int colonPos = line.indexOf(":");
		// A header without ':' aborts with IOException. Headers stored before it remain in the
		// map.
		if (colonPos < 0)
			throw new IOException("Malformed header: " + line);
		
		// Names are lower-cased but not trimmed, so a space before the colon stays part of the
		// name.
		String name = line.substring(0, colonPos).toLowerCase();
		String value = line.substring(colonPos + ":".length()).trim();
		
		Object existingValue = headers.get(name);
		// A repeated header turns a String into a two-element array, or grows an existing array by
		// one, keeping values in the order read. Any other stored type throws ClassCastException.
		if (existingValue != null)
		{
			if (existingValue instanceof String)
			{
				headers.put(name, new String[]{ (String)existingValue, value });
			}
			else
			{
				String[] existingValues = ((String[])existingValue);
				String[] newValues = new String[existingValues.length + 1];
				System.arraycopy(existingValues, 0, newValues, 0, existingValues.length);
				newValues[existingValues.length] = value;
				headers.put(name, newValues);
			}
		}
		else
			headers.put(name, value);
				
		// Clears the caller's list so it can be reused for the next header.
		lines.clear();
	}

}
