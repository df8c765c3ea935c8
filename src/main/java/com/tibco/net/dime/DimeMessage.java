package com.tibco.net.dime;

import java.util.Iterator;

/**
 * A DIME message is a list of DimeRecords.
 * <br><br>
 * DIME messages are structured as a sequence of entity records, in a way
 * that allows them to be parsed in a single pass.
 */
public interface DimeMessage {
	
	public Iterator iterator();
	
	public DimeRecord getRecord(String id);
	
}
