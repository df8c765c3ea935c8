package com.tibco.net.mime;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Class representing a part of a MIME composition.  It provides a base from
 * which all MIME parts descend.
 */
public class MimePart implements MimeConstants {
	
	/**
	 * Any stream that is not already a PartInputStream is wrapped, null included, so the stream
	 * field is set even for parts built for output. Headers are parsed here, before any subclass
	 * constructor body runs, so mh is loaded by then.
	 */
	protected MimePart(Map allHeaders, InputStream stream) {
		this.allHeaders = allHeaders;
		if (stream instanceof PartInputStream)
			this.stream = (PartInputStream)stream;
		else
			this.stream = new PartInputStream(stream);
		loadHeaders(allHeaders);
	}
	
	protected MimePart(ContainerMimePart parent, Map headers, 
			PartInputStream stream, int lineSeparator) {
		// Runs first so mh holds this part's headers before getLength is read below.
		this(headers, stream);
		this.parent = parent;
		// setPart resets the remaining count to -1, so the content length has to be applied after
		// it.
		stream.setPart(this);
		stream.setContentLength(getLength());
		this.lineSeparator = lineSeparator;
		// The parent's boundary replaces any boundary parsed from this part's own Content-Type.
		if (parent != null) {
			// by default inherit the parent boundary
			this.mh.boundary = parent.getBoundary();
			// inherit the close permitted setting from the top level part
			this.closePermitted = parent.closePermitted;
		}
	}
	
	/**
	 * Builds a part for output with an empty header map. A null type becomes text/plain. Multipart
	 * and message types throw, because this part cannot hold sub-parts. The line separator is CRLF.
	 */
	protected MimePart(ContainerMimePart parent, String type) {
		this(new HashMap(), null);
		this.parent = parent;
		this.lineSeparator = LINESEP_CRLF;
		if (type == null) {
			this.mh.type = "text/plain";
		} else if (type.startsWith("multipart") || type.startsWith("message")) {
			throw new IllegalArgumentException("A MIME content part may not be composite: "+type);
		} else
			this.mh.type = type;
		if (parent != null) {
			// by default inherit the parent boundary
			this.mh.boundary = parent.getBoundary();
		}
	}
	
	/**
	 * Get a map of all MIME headers for this part.
	 * 
	 * @return a Map of all MIME headers
	 */
	public Map getAllHeaders() { return allHeaders; }
	/**
	 * Get the MIME version of this part.
	 * 
	 * @return MIME version
	 */
	public String getVersion() { return mh.version; }
	/**
	 * Get the MIME content type of this part.
	 * This includes media type, subtype and parameters.
	 * 
	 * @return content type
	 */
	public String getType() {
		// RFC 2045 says default type should be "text/plain"
		if (mh.type == null)
			return "text/plain";
		return mh.type;
	}
	/**
	 * Get the boundary of this part.  
	 * 
	 * @return boundary
	 */
	public String getBoundary() { return mh.boundary; }
	/**
	 * Get the Content-Transfer-Encoding of this part.
	 * 
	 * @return transfer encoding
	 */
	public String getTransferEncoding() { return mh.transferEncoding; }
	/**
	 * Get the Content-Encoding of this part.
	 * 
	 * @return encoding
	 */
	public String getEncoding() { return mh.encoding; }
	/**
	 * Get the MIME id of this part.
	 * 
	 * @return id
	 */
	public String getId() { return mh.id; }
	/**
	 * Get the MIME location of this part.
	 * 
	 * @return location
	 */
	public String getLocation() { return mh.location; }
	/**
	 * Get the MIME description of this part.
	 * 
	 * @return description
	 */
	public String getDescription() { return mh.description; }
	/**
	 * Get the MIME disposition of this part.
	 * 
	 * @return disposition
	 */
	public String getDisposition() { return mh.disposition; }
	/**
	 * Get the MIME content length of this part.
	 * 
	 * @return content length
	 */
	public long getLength() { 
		// Header values of 0 or below are reported as -1, meaning no usable length.
		if (mh.length > 0)
			return mh.length;
		else // no content length or < 1
			return -1; 
	}
	
	/**
	 * Test if a boundary string is one of the delimiters present in the
	 * part.
	 *
	 * @param boundaryText
	 * 		  the string to test
	 * @return true if the string is a boundary
	 */
	public boolean isBoundary(String boundaryText) {
		if (boundaryText == null)
			return false;
		if (!boundaryText.startsWith("--"))
			return false;
		if (!boundaryText.startsWith("--" + mh.boundary))
			return false;
		// Trimming drops the line terminator kept in the buffer. With boundary "abc", "--abc\r\n"
		// and "--abc--" match, but "--abcd" does not.
		if (!(boundaryText.trim().equals("--" + mh.boundary) || 
				boundaryText.trim().equals("--" + mh.boundary + "--")))
			return false;
		return true;
	}
	/**
	 * Test if a boundary string is the last delimiter present in the
	 * part.
	 *
	 * @param boundaryText
	 * 		  the string to test
	 * @return true if the string is the last boundary
	 */
	public boolean isLastBoundary(String boundaryText) {
		// Unlike isBoundary, this needs non-null text. With boundary "abc", "--abc--" matches and
		// "--abc" does not.
		if (boundaryText.trim().equals("--" + mh.boundary + "--"))
			return true;
		else
			return false;
	}
	
	/**
	 * Set the close permitted flag.
	 * 
	 * @param closePermitted
	 * 		  flag to indicate stream may be closed when container stream
	 * 		  is closed
	 */
	public void setClosePermitted(boolean closePermitted) {
		this.closePermitted = closePermitted;
	}
	
	/**
	 * Get the body stream for the part.
	 * The stream is limited to the size given in the Content-Length header
	 * or the MIME part boundary.
	 * 
	 * @return the body stream
	 */
	public InputStream getInputStream() {
		// One bounded stream is created lazily and cached, so every caller shares the same read
		// position.
		if (stream != null) {
			if (myStream == null)
				myStream = new BoundedPartInputStream(stream);
			return myStream;
		} else
			return stream;
	}
	
	/**
	 * Get the parent part.
	 * 
	 * @return parent part
	 */
	public MimePart getParent() { return parent; }
	
	/**
	 * Header names match case-insensitively. If the map holds two names that differ only in case,
	 * whichever the iterator returns last wins. Headers other than Content-* and MIME-Version are
	 * ignored.
	 */
	protected static void extractMimeHeaders(Map map, MimeHeaders headers) {
		Set keys = map.keySet();
		Iterator it = keys.iterator();
		String key = null;
		while (it.hasNext()) {
			key = (String)it.next();
			String lowerKey = key.toLowerCase();
			if (lowerKey.startsWith("content-")) {
				if (lowerKey.equals("content-type")) {
					headers.type = (String)map.get(key);
				} else if (lowerKey.equals("content-encoding")) {
					headers.encoding = (String)map.get(key);
				} else if (lowerKey.equals("content-transfer-encoding")) {
					headers.transferEncoding = (String)map.get(key);
				} else if (lowerKey.equals("content-id")) {
					headers.id = (String)map.get(key);
				} else if (lowerKey.equals("content-location")) {
					headers.location = (String)map.get(key);
				} else if (lowerKey.equals("content-disposition")) {
					headers.disposition = (String)map.get(key);
				} else if (lowerKey.equals("content-description")) {
					headers.description = (String)map.get(key);
				} else if (lowerKey.equals("content-length")) {
					try {
						headers.length = Long.valueOf((String)map.get(key)).longValue();
						// Example: "0" or "-7" become -1, "-1" stays -1 and "512" stays 512.
						// Unparsable text also gives -1.
						if (headers.length < -1 || headers.length == 0)
							headers.length = -1; // we treat 0 and -1 the same way
					} catch (NumberFormatException ne) {
						headers.length = -1; // set to -1
					}
				}
			} else if (lowerKey.equals("mime-version")) {
				headers.version = (String)map.get(key);
			}
		}
		
		// The boundary is only taken from Content-Type, so a part without a type keeps a null
		// boundary here.
		if (headers.type != null) extractBoundary(headers);
	}
	
	/**
	 * Decides from the headers alone whether the part is a plain body (true) or composite (false).
	 * Message types, and multipart types with a boundary, are composite. A part with no type
	 * counts as a body.
	 */
	protected static boolean typeIsBody(Map allHeaders) {
		MimeHeaders headers = new MimeHeaders();
		extractMimeHeaders(allHeaders, headers);
		if (headers.type != null) {
			String[] parsedValues = MimeCodec.parseHeaderParameters(headers.type);
			if (parsedValues.length > 0) {
				String type = parsedValues[0].toLowerCase();
				if (type.startsWith("multipart")) {
					// Without a boundary a multipart body cannot be split, so it is rejected. The
					// exception is when the com.tibco.net.mime.mpwob property is "true", in which
					// case it is read as a single body.
					if (headers.boundary == null) {
						// Ignore exception for multipart without boundary if system property is set
						if ("true".equalsIgnoreCase(System.getProperty("com.tibco.net.mime.mpwob")))
							return true;
						throw new IllegalArgumentException("Multipart content requires a boundary parameter: "+headers.type);
					} else
						return false;
				} else if (type.startsWith("message")) {
					return false;
				}
			}
		}
		return true;
	}
	
	void setLineSeparator(int lineSeparator) {
		this.lineSeparator = lineSeparator;
	}
	
	int getLineSeparator() { return lineSeparator; }
	
	boolean isClosePermitted() { return closePermitted; }
	
	/**
	 * Creates the bounded stream if no caller has asked for it yet, so it can still be marked
	 * ended.
	 */
	void resetBodyStream() {
		if (stream != null) {
			if (myStream == null)
				myStream = new BoundedPartInputStream(stream);
			myStream.markEnded();
		}
	}
	
	private void loadHeaders(Map allHeaders) {
		if (mh == null)
			mh = new MimeHeaders();
		extractMimeHeaders(allHeaders, mh);
	}
	
	/**
	 * Takes the first parameter whose name starts with "boundary" in any case and keeps the text
	 * after its first '='. It cuts at a ';' found after the first character. Example:
	 * "boundary=abc;x" gives "abc".
	 */
	private static void extractBoundary(MimeHeaders headers) {
		String[] parsedValues = MimeCodec.parseHeaderParameters(headers.type);
		if (parsedValues.length > 0) {
			for (int i = 0; i < parsedValues.length; i++) {
				if (parsedValues[i].toLowerCase().startsWith("boundary")) {
					headers.boundary = parsedValues[i].substring(parsedValues[i].indexOf("=") + 1);
					if (headers.boundary.length() > 0 && headers.boundary.indexOf(";") > 0)
						headers.boundary = headers.boundary.substring(0, headers.boundary.indexOf(";"));
					return;
				}
			}
		}
	}
	
	protected static class MimeHeaders {
		String version;
		String type;
		String boundary;
		String transferEncoding;
		String encoding;
		String id;
		String location;
		String description;
		String disposition;
		/**
		 * -1 means no Content-Length, or one that is not positive.
		 */
		long   length = -1;
	}
	
	protected Map allHeaders;
	protected MimeHeaders mh;
	protected PartInputStream stream;
	protected BoundedPartInputStream myStream;
	
	protected boolean closePermitted = true;
	
	protected int lineSeparator;
	
	protected ContainerMimePart parent;
	
	public final static String LINEFEED_CRLF = "\r\n";
	public final static String LINEFEED_LF = "\n";
	public final static String LINEFEED_CR = "\r";
	
}
