package com.tibco.net.mime;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * This is the class that implements the {@link MutableBodyMimePart} interface.
 *
 */
public class OutputBodyMimePart 
extends MimePart
implements MutableBodyMimePart {

	/**
	 * Create a MIME part to be written using the given MIME media type and
	 * subtype.
	 * 
	 * @param parent container
	 * @param type the MIME media type and subtype
	 */
	protected OutputBodyMimePart(OutputContainerMimePart parent, String type) {
		this(parent, type, true);
	}
	
	/**
	 * Create a MIME part to be written using the given MIME media type and
	 * subtype.
	 * 
	 * @param parent container
	 * @param type the MIME media type and subtype
	 * @param restrictHeadersToMime when <code>true</code> restrict the
	 * 		  written headers to MIME headers
	 */
	protected OutputBodyMimePart(OutputContainerMimePart parent, String type,
			boolean restrictHeadersToMime) {
		super(parent, type);
		this.m_restrictHeadersToMime = restrictHeadersToMime;
	}
	
	/**
	 * Only a part with no parent carries MIME-Version; calls on nested parts do nothing.
	 */
	public void setVersion(String version) {
		if (parent == null) { // only set version if part is top-level part
			mh.version = version;
			MimeCodec.mergeHeaderValue(
					"mime-version", 
					version, 
					allHeaders);
		}
	}
	
	/**
	 * Null and composite types are ignored, so the constructor's type stays in place. The field
	 * and the header map are updated together.
	 */
	public void setType(String type) {
		if (type == null)
			return;
		if (type.startsWith("multipart") || 
				type.startsWith("message")) {
			// ignore, can only accept non-composite types
		} else {
			mh.type = type;
			MimeCodec.mergeHeaderValue(
					"content-type", 
					type, 
					allHeaders);
		}
	}
	
	public void setTransferEncoding(String encoding) {
		mh.transferEncoding = encoding;
		MimeCodec.mergeHeaderValue(
				"content-transfer-encoding", 
				encoding, 
				allHeaders);
	}
	
	public void setEncoding(String encoding) {
		mh.encoding = encoding;
		MimeCodec.mergeHeaderValue(
				"content-encoding", 
				encoding, 
				allHeaders);
	}
	
	/**
	 * mh.length limits how much writePart copies, and only positive values enable that limit. The
	 * header map still gets the value as passed, so 0 is written as "0".
	 */
	public void setLength(long length) {
		mh.length = -1; // set to -1 to disable and not corrupt data
		// note we can't verify the actual length unless everything is
		// present already
		if (length > 0)
			mh.length = length;
		else
			mh.length = -1; // set to -1
		MimeCodec.mergeHeaderValue(
				"content-length", 
				String.valueOf(length), 
				allHeaders);
	}
	
	public void setDescription(String description) {
		mh.description = description;
		MimeCodec.mergeHeaderValue(
				"content-description", 
				description, 
				allHeaders);
	}
	
	public void setDisposition(String disposition) {
		mh.disposition = disposition;
		MimeCodec.mergeHeaderValue(
				"content-disposition", 
				disposition, 
				allHeaders);
	}
	
	public void setLocation(String location) {
		mh.location = location;
		MimeCodec.mergeHeaderValue(
				"content-location", 
				location, 
				allHeaders);
	}
	
	public void setId(String id) {
		mh.id = id;
		MimeCodec.mergeHeaderValue(
				"content-id", 
				id, 
				allHeaders);
	}
	
	public void setExtraHeaders(Map map) {
		Set keys = map.keySet();
		Iterator it = keys.iterator();
		String key = null;
		while (it.hasNext()) {
			key = (String)it.next();
			MimeCodec.mergeHeaderValue(
					key, 
					(String)map.get(key), 
					allHeaders);
		}
	}
	
	public void setOutputStream(OutputStream stream) {
		this.oStream = stream;
	}
	
	public boolean isReady() {
		// need output stream and content
		if (oStream != null && content != null && mh.type != null)
			return true;
		return false;
	}
	
	public void writeHeaders() throws IOException {
		if (oStream == null) {
			throw new IllegalStateException("No output stream to write to");
		}
		MimeCodec.writeHeaders(allHeaders, oStream, parent, m_restrictHeadersToMime);
	}
	
	/**
	 * The transfer encoding is matched by prefix after trimming and lower-casing. Any other value,
	 * or none, copies the bytes unencoded.
	 */
	public void writePart() throws IOException {
		if (oStream == null)
			throw new IllegalStateException("No output stream to write to");
		if (content == null)
			throw new IllegalStateException("No content for body of part");
		
		OutputStream os = oStream;
		// filter the output stream according to the transfer encoding
		String encoding = mh.transferEncoding;
		if (encoding != null) {
			if (encoding.trim().toLowerCase().startsWith("base64"))
				os = new Base64FilterOutputStream(oStream);
			else if (encoding.trim().toLowerCase().startsWith("quoted-printable"))
				os = new QuotedPrintableFilterOutputStream(oStream);
		}
		
		byte[] buffer = new byte[BUF_SIZE];
		int count = content.read(buffer);
	    if (mh.length <= 0) { // no content length so just write it out
	    	while (count != -1) {
	    		os.write(buffer, 0, count);
	    		count = content.read(buffer);
	    	}
	    } else { // make sure we don't write more than content length
	    	// With a length of 10 and a first read of 4096 bytes, only 10 bytes are written and
	    	// total becomes 10. One more read is still made from the content before the loop ends.
	    	long total = 0;
	    	while (count != -1 && total < mh.length) {
	    		if ((total + count) < mh.length) {
	    			os.write(buffer, 0, count);
		    		total += count;
	    		} else {
	    			os.write(buffer, 0, (int)(mh.length - total));
	    			total = mh.length;
	    		}
	    		count = content.read(buffer);
	    	}
	    }
	    // Finish the encoding filter (Base64's padded last group, quoted-printable's last line)
	    // without closing the caller's stream, on which the boundary follows.
	    if (os instanceof Base64FilterOutputStream)
	    	((Base64FilterOutputStream)os).flush(true);
	    else
	    	os.flush();
	    // The parent follows the body with its boundary, closed with "--" when this is its last
	    // part.
	    if (parent != null) { // if top-level part don't write the bounding boundary
	    	((MutableContainerMimePart)parent).writeBoundary(this);
	    }
	}
	
	/**
	 * Containers of any other type are ignored and the current parent is kept.
	 */
	public void setParent(MutableContainerMimePart mcmp) {
		if (mcmp instanceof OutputContainerMimePart) {
			parent = (OutputContainerMimePart)mcmp;
		}
	}
	
	public void setContent(InputStream content) {
		this.content = content;
	}

	protected InputStream content;
	protected OutputStream oStream;
	
	protected boolean m_restrictHeadersToMime = true;
	
	protected int BUF_SIZE = 4096;
}
