package com.tibco.net.dime;

/**
 * DIME chunked records.
 */
public interface MutableDimeChunkedRecords extends DimeChunkedRecords {
	
	/**
	 * Add a chunk.
	 * @param chunk a DimeRecord chunk
	 */
	public void addChunk(DimeRecord chunk);

	
}
