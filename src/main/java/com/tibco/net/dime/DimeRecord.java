package com.tibco.net.dime;

import java.util.List;

/**
 * A DIME record is an entity in a message.  
 * <br><br>
 * DIME requires alignment to 4-octet boundaries. 
 */
public interface DimeRecord {
	

	/**
	 * Get the Payload Type type.
	 * @return the type type
	 */
	public int getPayloadTypeType();
	
	
	/**
	 * Get the Payload Type.
	 * @return the type
	 */
	public String getPayloadType();
	
	
	/**
	 * Get the Payload ID.
	 * @return the ID
	 */
	public String getPayloadId();
	
	/**
	 * Get the DIME Version Number for this record.
	 * @return the version
	 */
	public int getVersionNumber();
		
	/**
	 * Get the list of DimeOptionElements, empty if none.
	 * @return the options
	 */
	public List getOptions();
	
	
	/**
	 * Returns the payload.
	 * @return the payload
	 */
	public byte[] getPayload();
	

}
