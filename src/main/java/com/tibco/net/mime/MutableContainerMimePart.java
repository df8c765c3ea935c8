package com.tibco.net.mime;

import com.tibco.util.ByteBuffer;

import java.io.IOException;

/**
 * This interface extends the {@link MutableBodyMimePart} interface 
 * to provide methods for writing a container MIME part.
 *
 */
public interface MutableContainerMimePart 
extends MutableBodyMimePart {
	
	/**
	 * Set the preamble data.  This data will be written out on the output
	 * stream before the boundary of the first sub-part.
	 * 
	 * @param data
	 * 		  the preamble data
	 */
	void setPreamble(ByteBuffer data);
	
	/**
	 * Set the epilogue data.  This data will be written out on the output
	 * stream after the boundary of the last sub-part.
	 * 
	 * @param data
	 * 		  the epilogue data
	 */
	void setEpilogue(ByteBuffer data);
	
	/**
	 * Add a sub-part.
	 * 
	 * @param part
	 * 		  the sub-part to add
	 */
	void addPart(MutableBodyMimePart part);
	
	/**
	 * Set the MIME boundary for the container.
	 * 
	 * @param boundary
	 * 		  the boundary string
	 */
	void setBoundary(String boundary);
	
	/**
	 * Write out the boundary for the given part.  If <code>null</code> is passed in,
	 * write out the boundary for the container.  If a part passed in is not the
	 * last part of the container, then write out a normal boundary, if it is the
	 * last write out the end boundary.
	 * 
	 * @param part
	 * 		  the part to write out the boundary for
	 * @throws IOException
	 * 		   if an I/O error occurs writing the data
	 */
	void writeBoundary(MutableBodyMimePart part) throws IOException;
}
