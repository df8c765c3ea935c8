package com.tibco.net.dime;

import java.util.List;

/**
 * DIME chunked records expose a list of DimeRecords that represent the
 * payload chunks.
 */
public interface DimeChunkedRecords {
	
	/**
	 * Return a List holding the DimeRecord chunks.
	 */
	public List getChunks();
	
	
}
