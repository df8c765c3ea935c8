package com.tibco.net.dime;

/**
 * A DIME message is a list of DimeRecords.
 */
public interface MutableDimeMessage extends DimeMessage {
	
	public void addRecord(DimeRecord record);
	
}
