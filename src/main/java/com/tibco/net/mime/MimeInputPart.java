package com.tibco.net.mime;

import java.io.IOException;
import java.util.Map;

/**
 * A MIME part abstraction, giving access to the headers of a part and its
 * position within a containing part.
 */
public interface MimeInputPart
{
	/**
	 * Return the complete header set for this part.
	 * 
	 * @return Map containing entries for each header's values, either a
	 * string or an array of strings.
	 */
	public Map getAllHeaders();

	/**
	 * Get all the values of the named header as strings.
	 * 
	 * @param headerName String of the header whose value(s) is/are requested.
	 * @return A string array containing the entries for headerName.
	 */
	public String[] getHeaderValues(String headerName);

	/**
	 * Get the value of the named header as a single string.
	 * 
	 * @param headerName Name of the header whose value is being requested.
	 * @return String value of the header.
	 */
	public String getHeaderString(String headerName);

	/**
	 * Parse the header possibly containing structured data into its component
	 * parts. This method should generally be used for headers such as
	 * Content-Type, Content-Disposition, and MIME-Version.
	 * 
	 * @param headerName Name of the header whose value is being requested.
	 * @param target A map in which to store parsed parameters.
	 * @return String value of the header.
	 */
	public String getStructuredHeader(String headerName, Map target);

	/**
	 * Get the MIME message parent if this MIME part is part of a MIME message
	 * 
	 * @return Parent MIME part (if present), or <code>null</code> if this is
	 * a top-level MIME part.
	 */
	public MimeContainerInputPart getParent();

	/**
 	 * Closes the MIME part, freeing stream resources.
	 *
	 * @throws IOException Thrown on I/O errors.
	 */
	public void close()
	throws IOException;

	/**
	 * Check if this part has been closed.
	 * 
	 * @return <code>true</code> if the part has been closed, otherwise
	 * <code>false</code>.
	 */
	public boolean isClosed();
}
