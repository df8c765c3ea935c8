package com.tibco.net.mime;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

/**
 * This provides methods for writing a body MIME part.
 *
 */
public interface MutableBodyMimePart {
	/**
	 * Set the parent container.
	 * 
	 * @param parent
	 * 		  the parent part
	 */
	void setParent(MutableContainerMimePart parent);
	/**
	 * Set the MIME version.
	 * 
	 * @param version
	 * 		  the MIME version
	 */
	void setVersion(String version);
	/**
	 * Set the MIME type, e.g. <code>application/octet-stream</code> or
	 * <code>application/text; charset=us-ascii</code>.
	 * 
	 * @param type
	 * 		  the MIME type
	 */
	void setType(String type);
	/**
	 * Set the transfer encoding, e.g. <code>binary</code> or 
	 * <code>base64</code>.
	 * 
	 * @param transferEncoding
	 * 		  the transfer encoding
	 */
	void setTransferEncoding(String transferEncoding);
	/**
	 * Set the encoding, e.g. <code>gzip</code>.
	 * 
	 * @param encoding
	 * 		  the encoding
	 */
	void setEncoding(String encoding);
	/**
	 * Set the content length.
	 * 
	 * @param length
	 * 		  the content length in bytes
	 */
	void setLength(long length);
	/**
	 * Set the content description.
	 * 
	 * @param description
	 * 		  the content description
	 */
	void setDescription(String description);
	/**
	 * Set the content disposition, e.g. <code>inline</code> or 
	 * <code>attachment</code>.
	 * 
	 * @param disposition
	 * 		  the content disposition
	 */
	void setDisposition(String disposition);
	/**
	 * Set extra MIME headers.
	 * 
	 * @param headers
	 * 		  the extra headers
	 */
	void setExtraHeaders(Map headers);
	/**
	 * Set the content location.
	 * 
	 * @param location
	 * 		  the content location
	 */
	void setLocation(String location);
	/**
	 * Set the content id.
	 * 
	 * @param id
	 * 		  the content id
	 */
	void setId(String id);
	
	/**
	 * Set the stream to write to.
	 * 
	 * @param stream
	 * 		  the stream to write to
	 */
	void setOutputStream(OutputStream stream);
	
	/**
	 * Test if part is ready to write on the stream.  The part is ready when
	 * an <code>OutputStream</code> has been set, the content type has been 
	 * set and the body input stream or parts has been set. 
	 * 
	 * @return true if ready
	 */
	boolean isReady();
	
	/**
	 * Write out the headers for the part on the given stream.
	 * This assumes that writing the headers indicates the start of a new MIME
	 * part and therefore the headers will be separated from any preceding
	 * body.
	 * 
	 * @throws IOException
	 * 		   if an I/O error occurs writing the data
	 */
	void writeHeaders() throws IOException;
	
	/**
	 * Write out the body input stream for the part from the current position
	 * to the end of the stream to the given stream.
	 * 
	 * @throws IOException
	 * 		   if an I/O error occurs writing the data
	 */
	void writePart() throws IOException;
	
	/**
	 * Set the stream to use for reading the body content.
	 * 
	 * @param stream to read the body from
	 */
	void setContent(InputStream stream);
}
