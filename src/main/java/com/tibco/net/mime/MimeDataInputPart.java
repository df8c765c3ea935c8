package com.tibco.net.mime;

import java.io.InputStream;

/**
 * Content part in a MIME message. All headers in a body part pertain to the
 * content being encapsulated.
 * <p>
 * For more information about these headers and how to interpret them, see
 * the following references:<br>
 * <ul>
 * <li>RFC 1521, 5. The Content-Type Header Field</li>
 * <li>RFC 2045, 6. Content-Type Header Field</li>
 * <li>RFC 2047, 2. Syntax of encoded-words</li>
 * <li>RFC 2183, 2. The Content-Disposition Type</li>
 * </ul>
 */
public interface MimeDataInputPart
extends MimeInputPart
{
	/**
	 * Determine the length of the MIME part and return that value.
	 * 
	 * @return Length of the MIME part (in bytes).
	 */
	public long getLength();

	/**
	 * Get the MIME part data as a stream.
	 *
	 * @return The stream containing the data for the part.
	 */
	public InputStream getInputStream();

    /**
     * Get the decoded MIME part data as a stream.
     *
     * @return The stream containing the decoded data for the part.
     */
    public InputStream getDecodedStream();

    /**
     * Check whether the part's Content-Transfer-Encoding is supported.
     *
     * @return <code>true</code> if the encoding is supported.
     */
    public boolean isSupportedContentTransferEncoding();

    /**
     * Get the value of the Content-Transfer-Encoding header.
     * 
     * @return Value of the header.
     */
    public String getContentTransferEncoding();
    
	/**
	 * Get the content length (CONTENT-LENGTH header).
	 * 
	 * @return Value of the CONTENT-LENGTH header.
	 */
	public long getContentLength();
}
