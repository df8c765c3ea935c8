package com.tibco.net.dime.impl;

import com.tibco.net.dime.DimeChunkedRecords;
import com.tibco.net.dime.DimeRecord;
import com.tibco.net.dime.MutableDimeChunkedRecords;

import java.util.ArrayList;
import java.util.List;

/**
 * DIME chunked records expose a list of DimeRecords that represent the
 * payload chunks.
 */
public class DefaultDimeChunkedRecords extends DefaultDimeRecord implements MutableDimeChunkedRecords {


	//------------------------------------------------------
	// Constructor
	//------------------------------------------------------


	/**
	 * Use this to construct a chunked record, versus constructing a
	 * DefaultDimeRecord.
	 *
	 */
	public DefaultDimeChunkedRecords() {

	}



	//------------------------------------------------------
	// Object
	//------------------------------------------------------

	/** 
	 * Returns true only if both objects are DimeChunkedRecords
	 * and their chunks are equal.
	 */
	public boolean equals(Object o) {
		boolean isEq = false;
		if (o instanceof DimeChunkedRecords) {
			DimeChunkedRecords o2 = (DimeChunkedRecords) o;
			isEq = (getChunks() == null) ?
				(o2.getChunks() == null) :
				getChunks().equals(o2.getChunks());
		}
		return isEq;
	}


	/**
	 * Hash the chunks, as equals compares them.
	 */
	public int hashCode() {
		return getChunks().hashCode();
	}



	//------------------------------------------------------
	// MutableDimeChunkedRecords
	//------------------------------------------------------

	/**
	 * Return a List holding the DimeRecord chunks.
	 */
	public List getChunks() {
		if (chunks == null) {
			chunks = new ArrayList();
		}
		return chunks;
	}

	
	/**
	 * Add a chunk.
	 * @param chunk a DimeRecord chunk
	 */
	public void addChunk(DimeRecord chunk) {
		getChunks().add(chunk);
	}


	//------------------------------------------------------
	// Properties
	//------------------------------------------------------

	public void setChunks(List chunks) {
		this.chunks = chunks;
	}


	//------------------------------------------------------
	// Variables
	//------------------------------------------------------

	private List chunks;

}
