package com.tibco.net.dime.impl;

import com.tibco.net.dime.DimeConstants;
import com.tibco.net.dime.DimeOptionElement;
import com.tibco.net.dime.DimeRecord;
import com.tibco.net.dime.MutableDimeRecord;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A DIME record is an entity in a message.
 */
public class DefaultDimeRecord implements MutableDimeRecord {


	//------------------------------------------------------
	// Constructor
	//------------------------------------------------------

	public DefaultDimeRecord() {

	}


	public DefaultDimeRecord(String payloadType, String payloadId) {
		setPayloadType(payloadType);
		setPayloadId(payloadId);
	}



	//------------------------------------------------------
	// Object
	//------------------------------------------------------

	/** 
	 * Returns true only if both objects are DimeRecords
	 * and their fields are equal.
	 */
	public boolean equals(Object o) {
		boolean isEq = false;
		if (o instanceof DimeRecord) {
			DimeRecord o2 = (DimeRecord) o;
			if (versionNumber != o2.getVersionNumber()) {
				return false;
			}
			if (payloadTypeType != o2.getPayloadTypeType()) {
				return false;
			}
			if (payloadType == null) {
				if (o2.getPayloadType() != null) {
					return false;
				}
			} else {
				if (!payloadType.equals(o2.getPayloadType())) {
					return false;
				}
			}
			if (payloadId == null) {
				if (o2.getPayloadId() != null) {
					return false;
				}
			} else {
				if (!payloadId.equals(o2.getPayloadId())) {
					return false;
				}
			}
			if (payload != null && o2.getPayload() != null && payload.length != o2.getPayload().length) {
				return false;
			}
			if (!Arrays.equals(payload, o2.getPayload())) {
				return false;
			}
			isEq = (getOptions() == null) ? (o2.getOptions() == null) : getOptions().equals(o2.getOptions());
		}
		return isEq;
	}


	/**
	 * Hash the fields that equals compares.
	 */
	public int hashCode() {
		int hash = 31 * versionNumber + payloadTypeType;
		hash = 31 * hash + (payloadType == null ? 0 : payloadType.hashCode());
		hash = 31 * hash + (payloadId == null ? 0 : payloadId.hashCode());
		hash = 31 * hash + Arrays.hashCode(payload);
		return 31 * hash + getOptions().hashCode();
	}


	/**
	 * Render to a string.
	 */
	public String toString() {
		StringBuffer buf = new StringBuffer("DefaultDimeRecord: ");
		buf.append("version = ").append(versionNumber);
		buf.append("; type_type = ").append(payloadTypeType);
		buf.append("; type = ").append(payloadType);
		buf.append("; id = ").append(payloadId);
		buf.append("; options unavailable");
		buf.append("; length = ").append(payload == null ? 0 : payload.length);
		buf.append("\n   payload: ").append(payload == null ? "" : new String(payload));

		return buf.toString();
	}



	//------------------------------------------------------
	// MutableDimeRecord
	//------------------------------------------------------

	/**
	 * Get the Type Type value.
	 * @return the type type
	 */
	public int getPayloadTypeType() {
		return payloadTypeType;
	}


	/**
	 * Set the Type Type.
	 * @param payloadTypeType the type type
	 */
	public void setPayloadTypeType(int payloadTypeType) {
		this.payloadTypeType = payloadTypeType;
	}

	/**
	 * Get the Payload Type.
	 * @return the type
	 */
	public String getPayloadType() {
		return payloadType;
	}

	/**
	 * Set the Payload Type.
	 * @param payloadType the type
	 */
	public void setPayloadType(String payloadType) {
		this.payloadType = payloadType;
	}


	/**
	 * Get the Payload ID.
	 * @return the ID
	 */
	public String getPayloadId() {
		return payloadId;
	}


	/**
	 * Set the Payload ID.
	 * @param payloadId the id
	 */
	public void setPayloadId(String payloadId) {
		this.payloadId = payloadId;
	}


	/**
	 * Get the DIME Version Number for this record.
	 * @return the version
	 */
	public int getVersionNumber() {
		return versionNumber;
	}


	/**
	 * Set the version number.
	 * @param versionNumber the version
	 */
	public void setVersionNumber(int versionNumber) {
		this.versionNumber = versionNumber;
	}
	

	/**
	 * Get the list of DimeOptionElements, empty if none.
	 * @return the options
	 */
	public List getOptions() {
		if (options == null) {
			options = new ArrayList();
		}
		return options;
	}


	/**
	 * Add a DimeOptionElements.
	 * @param option the option
	 */
	public void addOption(DimeOptionElement option) {
		getOptions().add(option);
	}


	/**
	 * Set the list of options.
	 * @param options the options
	 */
	public void setOptions(List options) {
		this.options = options;
	}


	/**
	 * Returns the payload.
	 * @return the payload
	 */
	public byte[] getPayload() {
		return payload;
	}


	/**
	 * Set the payload.
	 * @param payload the payload
	 */
	public void setPayload(byte[] payload) {
		this.payload = payload;
	}



	//------------------------------------------------------
	// Variables
	//------------------------------------------------------

	/** 
	 * This field specifies how to interpret the value of the Type field,
	 * defaulting to 3 (UNKNOWN). 0x00 is UNCHANGED, which means this
	 * record is not the first chunk.  See DimeConstants.
     */
	private int payloadTypeType = DimeConstants.TYPE_UNKNOWN;

	/**
	 * The type of the payload.
	 */
	private String payloadType;

	/**
	 * The identifier for this record's payload.
	 */
	private String payloadId;

	/**
	 * The version number, defaults to 1.
	 */
	private int versionNumber = DimeConstants.VERSION_NUMBER;

	/**
	 * This field contains a set of zero or more record Options.
	 * The list holds DimeOptionElements.
	 */
	private List options;

	/**
	 * The byte content of the payload.
	 */
	private byte[] payload;


}
