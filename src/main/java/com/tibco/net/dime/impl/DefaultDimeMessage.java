package com.tibco.net.dime.impl;

import com.tibco.net.dime.DimeParser;
import com.tibco.net.dime.DimeRecord;
import com.tibco.net.dime.MutableDimeMessage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * A DIME message is a list of DimeRecords.
 */
public class DefaultDimeMessage implements MutableDimeMessage {


	//------------------------------------------------------
	// Static
	//------------------------------------------------------

	/** nice, clean horizontal line separator */
	private static final String RECORD_SEPARATOR =
		"\n-------------------------------------------------------------------------------\n";


	//------------------------------------------------------
	// Constructor
	//------------------------------------------------------

	/**
	 * Construct an empty message.
	 */
	public DefaultDimeMessage() {

	}


	/**
	 * Construct from a parser.
	 */
	public DefaultDimeMessage(DimeParser parser) {
		setParser(parser);
	}


	/**
	 * Construct with a list of DimeRecords.
	 */
	public DefaultDimeMessage(List records) {
		replaceRecords(records);
	}



	//------------------------------------------------------
	// Object
	//------------------------------------------------------

	/**
	 * Render to a string.
	 */
	public String toString() {
		StringBuffer buf = new StringBuffer();
		int recNum = 0;
		for (Iterator i = iterator(); i.hasNext();) {
			buf.append(RECORD_SEPARATOR);
			buf.append("record #").append(recNum++).append("\n");
			buf.append(((DimeRecord) i.next()).toString());
			buf.append(RECORD_SEPARATOR);
		}
		// the count is taken once the loop has pulled every record off the parser
		buf.insert(0, "DefaultDimeMessage (" + getRecords().size() + " records): ");
		return buf.toString();
	}


	/**
	 * Return true if both objects are instances of DefaultDimeMessage and
	 * their list of DimeRecords are equal.
	 */
	public boolean equals(Object o) {
		boolean isEq = false;
		if (o instanceof DefaultDimeMessage) {
			DefaultDimeMessage m = (DefaultDimeMessage) o;
			isEq = (records == null) ? (m.records == null) : records.equals(m.records);
		}
		return isEq;
	}


	/**
	 * Hash the list of DimeRecords, as equals compares it.
	 */
	public int hashCode() {
		return (records == null) ? 0 : records.hashCode();
	}



	//------------------------------------------------------
	// MutableDimeMessage
	//------------------------------------------------------

	/**
	 * Get the message record with the passed ID.
	 * @param id the record id
	 * @return the record, null if not found
	 */
	public synchronized DimeRecord getRecord(String id) {
		DimeRecord record = (DimeRecord) getRecordsById().get(id);
		while (record==null && getParser() != null && getParser().hasNext()) {
			DimeRecord rec = (DimeRecord) getParser().next();
			addRecord(rec);
			if (rec != null && (id==null ? rec.getPayloadId()==null : id.equals(rec.getPayloadId()))) {
				record = rec;
			}
		}
		return record;
	}

	
	public Iterator iterator() {
		return new DimeRecordIterator(this);
	}
	
	/**
	 * Return the record at a given slot, pulling records off the parser
	 * as needed; null if there is none.
	 */
	private DimeRecord recordAt(int slot) {
		DimeRecord rec = null;
		if (slot < 0) {
			throw new IllegalArgumentException("illgal index: " + slot);
		} else if (slot < getRecords().size()) {
			// already got it
			rec = (DimeRecord) getRecords().get(slot);
		} else {
			// see if we can pull one off the parser
			if (getParser() != null) {
				for (int i = getRecords().size(); i<=slot && getParser().hasNext(); i++) {
					DimeRecord parsed = (DimeRecord) getParser().next();
					addRecord(parsed);
					if (getRecords().size() == slot + 1) {
						rec = parsed;
					}
				}
			}
		}
		return rec;
	}


	//------------------------------------------------------
	// Records
	//------------------------------------------------------

	/**
	 * Return the list of records.
	 */
	private List getRecords() {
		if (records==null) {
			records = new ArrayList();
		}
		return records;
	}


	/**
	 * Add a DimeRecord to the message.
	 */
	public void addRecord(DimeRecord record) {
		if (record != null) {
			getRecords().add(record);
			// update the cache
			getRecordsById().put(record.getPayloadId(), record);
		}
	}

	
	/**
	 * Replace the records.
	 */
	private void replaceRecords(List records) {
		this.records = records;
		// update the cache
		getRecordsById().clear();
		for(Iterator i = records.iterator(); i.hasNext();) {
			DimeRecord rec = (DimeRecord) i.next();
			getRecordsById().put(rec.getPayloadId(), rec);
		}
	}


	//------------------------------------------------------
	// Properties
	//------------------------------------------------------

	public DimeParser getParser() {
		return parser;
	}
	
	
	public void setParser(DimeParser parser) {
		this.parser = parser;
	}
	
	
	/**
	 * Get the map of records by id.
	 */
	private Map getRecordsById() {
		if (recordsById==null) {
			recordsById = new HashMap();
		}
		return recordsById;
	}


	//------------------------------------------------------
	// Inner classes
	//------------------------------------------------------

	/**
	 * Iterator of DimeRecords.
	 */
	public class DimeRecordIterator implements Iterator {
		
		public DimeRecordIterator(DefaultDimeMessage m) {
			this.message = m;
		}

		public boolean hasNext() {
			// make sure there's a record at the next slot
			DimeRecord rec = message.recordAt(index);
			if (rec != null) return true;
			return false;
		}

		public Object next() {
			DimeRecord rec = message.recordAt(index);
			if (rec != null) index++;
			return rec;
		}

		public void remove() {
			throw new UnsupportedOperationException("remove disallowed");
		}

		private DefaultDimeMessage message;
		int index = 0;
	}



	//------------------------------------------------------
	// Variables
	//------------------------------------------------------

	private List records;
	
	private Map recordsById;  // id to DimeRecord
	
	private DimeParser parser;

}
