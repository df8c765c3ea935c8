package com.tibco.net.dime;

/**
 * A DIME record is an entity in a message.  
 */
public interface MutableDimeRecord extends DimeRecord {
	
	
	/**
	 * Set the Payload Type Type value.
	 * @param payloadTypeType the type type
	 */
	public void setPayloadTypeType(int payloadTypeType);
	
	
	/**
	 * Set the Payload Type.
	 * @param payloadType the type
	 */
	public void setPayloadType(String payloadType);
	
	
	/**
	 * Set the Payload ID.
	 * @param payloadId the ID
	 */
	public void setPayloadId(String payloadId);
	
	/**
	 * Set the version number.
	 * @param versionNumber the version
	 */
	public void setVersionNumber(int versionNumber);
	
	
	/**
	 * Add a DimeOptionElements.
	 * @param option the option
	 */
	public void addOption(DimeOptionElement option);
	
	
	/**
	 * Set the payload.
	 * @param payload the payload
	 */
	public void setPayload(byte[] payload);
	
	
}
