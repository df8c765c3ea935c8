package com.tibco.net.mime;

import com.tibco.util.ByteBuffer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * This is the class that implements the {@link MutableContainerMimePart} 
 * interface.
 *
 */
public class OutputContainerMimePart 
extends ContainerMimePart
implements MutableContainerMimePart {
	
	/**
	 * Create a MIME part to be written using the given MIME media type and
	 * subtype.
	 * 
	 * @param parent container
	 * @param type the MIME media type and subtype
	 */
	protected OutputContainerMimePart(ContainerMimePart parent, String type) {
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
	protected OutputContainerMimePart(ContainerMimePart parent, String type,
			boolean restrictHeadersToMime) {
		super(parent, type);
		this.restrictHeadersToMime = restrictHeadersToMime;
	}
	
	/**
	 * Output containers are not parsed, so there is no next part to read; sub-parts live in the
	 * parts list.
	 */
	public MimePart nextPart() {
		// no parser here
		return null;
	}
	
	public void setVersion(String version) {
		if (parent == null) { // only set version if top-level part
			mh.version = version;
			MimeCodec.mergeHeaderValue(
					"mime-version", 
					version, 
					allHeaders);
		}
	}
	
	/**
	 * This is the reverse of the body part rule: only multipart and message types are taken, and
	 * anything else is ignored.
	 */
	public void setType(String type) {
		if (type == null)
			return;
		if (type.startsWith("multipart") || 
				type.startsWith("message")) {
			mh.type = type;
			MimeCodec.mergeHeaderValue(
					"content-type", 
					type, 
					allHeaders);
		}
		// can't change type for parts within a container if not composite
	}
	
	public void setTransferEncoding(String transferEncoding) {
		mh.transferEncoding = transferEncoding;
		MimeCodec.mergeHeaderValue(
				"content-transfer-encoding", 
				transferEncoding, 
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
	 * A container never carries a length. The argument is ignored and no Content-Length header is
	 * merged.
	 */
	public void setLength(long length) {
		mh.length = -1; // we don't allow this to be set for a multipart part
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
	
	/**
	 * Only parts already added receive the stream. addPart does not pass it on, so a part added
	 * later needs its stream set before writing.
	 */
	public void setOutputStream(OutputStream stream) {
		this.outputStream = stream;
		if (parts.size() > 0) {
			Iterator it = parts.iterator();
			MutableBodyMimePart part = null;
			while (it.hasNext()) {
				part = (MutableBodyMimePart)it.next();
				part.setOutputStream(stream);
			}
		}
	}
	
	/**
	 * Only the first sub-part's readiness is checked. A container with no parts is never ready.
	 */
	public boolean isReady() {
		// need output stream and type
		if (outputStream == null || mh.type == null)
			return false;
		// need at least one part
		if (parts.size() > 0) {
			Iterator it = parts.iterator();
			if (it.hasNext()) {
				return ((MutableBodyMimePart)it.next()).isReady();
			}
		}
		return false;
	}
	
	public void writeHeaders() throws IOException {
		if (outputStream == null) {
			throw new IllegalStateException("No output stream to write on");
		}
		MimeCodec.writeHeaders(allHeaders, outputStream, parent, restrictHeadersToMime);
	}
	
	/**
	 * Writes, in order: preamble, opening delimiter, each sub-part's headers and body, then the
	 * epilogue. Each sub-part writes the delimiter after itself, and this container's own trailing
	 * delimiter comes last, written by its parent. For boundary "b" with one part: preamble,
	 * "\r\n--b\r\n", headers, body, "\r\n--b--\r\n", epilogue.
	 */
	public void writePart() throws IOException {
		if (outputStream == null) 
			throw new IllegalStateException("No output stream to write on");
		writePreamble();
		writeBoundary(null);
		// write sub parts
		if (parts.size() > 0) {
			MutableBodyMimePart part = null;
			Iterator it = parts.iterator();
			while (it.hasNext()) {
				part = (MutableBodyMimePart)it.next();
				part.writeHeaders();
				part.writePart();
			}
		} else if (content != null) {
			byte[] buffer = new byte[4096];
			int count = content.read(buffer);
			while (count != -1) {
				outputStream.write(buffer, 0, count);
				count = content.read(buffer);
		    }
		}
		writeEpilogue();
		if (parent != null) { // if top-level part don't write the bounding boundary
		    ((MutableContainerMimePart)parent).writeBoundary(this);
		}
	}
	
	public void setParent(MutableContainerMimePart mcmp) {
		if (mcmp instanceof OutputContainerMimePart) {
			parent = (OutputContainerMimePart)mcmp;
		}
	}
	
	public void setPreamble(ByteBuffer buffer) {
		preamble = buffer;
	}
	
	public void setEpilogue(ByteBuffer buffer) {
		epilogue = buffer;
	}
	
	/**
	 * Insertion order is write order, and the last part added is the one whose delimiter gets the
	 * closing "--".
	 */
	public void addPart(MutableBodyMimePart part) {
		parts.add(part);
		part.setParent(this);
	}
	
	/**
	 * Rebuilds Content-Type from the media type and every parameter not starting with "boundary"
	 * (case-sensitive), then appends the new boundary. Example: "multipart/mixed; a=1;
	 * boundary=old" becomes "multipart/mixed; a=1; boundary=new". Without a type, only the field
	 * changes.
	 */
	public void setBoundary(String boundary) {
		mh.boundary = boundary;
		// now update the type header
		if (mh.type != null) {
			String[] values = MimeCodec.parseHeaderParameters(mh.type);
			StringBuffer buf = new StringBuffer();
			buf.append(values[0]);
			for (int i = 1; i < values.length; i ++) { // skip first one
				if (!values[i].startsWith("boundary")) { // but skip boundary
					buf.append(";").append(" ").append(values[i]);
				}
			}
			// add boundary
			buf.append(";").append(" ").append("boundary").append("=").append(boundary);
			mh.type = buf.toString();
			MimeCodec.mergeHeaderValue(
					"content-type", 
					mh.type, 
					allHeaders);
		}
	}
	
	/**
	 * Emits CRLF, "--", the boundary, an extra "--" when the part is the last one added, and a
	 * final CRLF. Null selects the opening delimiter, which never gets the extra "--". The leading
	 * CRLF separates the delimiter from the preceding body. CRLF is used whatever line separator
	 * was recorded, and the boundary must be set.
	 */
	public void writeBoundary(MutableBodyMimePart part) throws IOException {
		// we handle writing the boundary differently from the way
		// the parser breaks it down, as the boundaries can be written on
		// their own
		
		if (outputStream == null) 
			throw new IllegalStateException("No output stream to write on");
		
		outputStream.write(LINEFEED_CRLF.getBytes("US-ASCII"));
		outputStream.write("--".getBytes("US-ASCII"));
		outputStream.write(mh.boundary.getBytes("US-ASCII"));
		if (part != null) { // write boundary after part
			// it's the last part, write the -- as well
			if (parts.size() > 0 && part == parts.get(parts.size() - 1)) {
				outputStream.write("--".getBytes("US-ASCII"));
			}
		}
		outputStream.write(LINEFEED_CRLF.getBytes("US-ASCII"));
	}
	
	public void setContent(InputStream content) {
		this.content = content;
	}
	
	/**
	 * Writes the preamble bytes unchanged before the first delimiter; nothing is written when none
	 * is set.
	 */
	private void writePreamble() throws IOException {
		if (outputStream == null) 
			throw new IllegalStateException("No output stream to write on");
		
		if (preamble != null) {
			outputStream.write(preamble.getBytes());
		}
	}
	
	/**
	 * Writes the epilogue bytes unchanged after the last delimiter; nothing is written when none
	 * is set.
	 */
	private void writeEpilogue() throws IOException {
		if (outputStream == null) 
			throw new IllegalStateException("No output stream to write on");
		
		if (epilogue != null) {
			outputStream.write(epilogue.getBytes());
		}
	}
	
	private OutputStream outputStream;
	private List parts = new ArrayList();
	
	private boolean restrictHeadersToMime = true;
	
	protected InputStream content;
}
