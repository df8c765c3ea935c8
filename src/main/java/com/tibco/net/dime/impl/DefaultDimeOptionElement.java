package com.tibco.net.dime.impl;

import com.tibco.net.dime.DimeOptionElement;
import com.tibco.net.dime.MutableDimeOptionElement;

import java.util.Arrays;

/**
 * A record option, made of an option type, a length and the option data.
 */

public class DefaultDimeOptionElement implements MutableDimeOptionElement {
	

	//------------------------------------------------------
	// Constructor
	//------------------------------------------------------
	
	/** Construct */
	public DefaultDimeOptionElement() {
		
	}
	

	/**
	 * Construct with the option type.
	 * @param optionType the type
	 */
	public DefaultDimeOptionElement(int optionType) {
		this(optionType, null);
	}


	/**
	 * Construct with the option type and option data.
	 * @param optionType the type
	 * @param optionData the data
	 */
	public DefaultDimeOptionElement(int optionType, byte[] optionData) {
		setOptionType(optionType);
		setOptionData(optionData);
	}
	
	
	
	//------------------------------------------------------
	// Object
	//------------------------------------------------------

	/** 
	 * Returns true only if both objects are DimeOptionElements
	 * and their length, type and data are equal.
	 */
	public boolean equals(Object o) {
		boolean isEq = false;
		if (o instanceof DimeOptionElement) {
			DimeOptionElement other = (DimeOptionElement) o;
			if (getLength() == other.getLength() && getOptionType() == other.getOptionType()) {
				isEq = Arrays.equals(getOptionData(), other.getOptionData());
			}
		}
		return isEq;
	}


	/**
	 * Hash the type and data, as equals compares them.
	 */
	public int hashCode() {
		return 31 * getOptionType() + Arrays.hashCode(getOptionData());
	}

	
	//------------------------------------------------------
	// MutableDimeOptionElement
	//------------------------------------------------------
	
	/**
	 * Get the length of an option.
	 * @return the length
	 */
	public int getLength() {
		return length;
	}
	
	
	/**
	 * Set the length.
	 */
	public void setLength(int length) {
		this.length = length;
	}

	/**
	 * Get the option type.
	 * @return the type
	 */
	public int getOptionType() {
		return optionType;
	}
	
	
	/**
	 * Set the option type.
	 * @param optionType the type
	 */
	public void setOptionType(int optionType) {
		this.optionType = optionType;
	}	
	
	
	/**
	 * Get the btye content for this option.
	 * @return the content
	 */
	public byte[] getOptionData() {
		return optionData;
	}
	
	
	/**
	 * Add the byte content for this option. Note that calling
	 * this method changes the internal length of the option.
	 * @param optionData the content
	 */
	public void setOptionData(byte[] optionData) {
		if (optionData != null) {
			setLength(optionData.length);
		} else {
			setLength(0);
		}
		this.optionData = optionData;
	}
	

	//------------------------------------------------------
	// Variables
	//------------------------------------------------------
	
	private int length;  // the length
	
	private int optionType;  // the option type
	
	private byte[] optionData;  // the options data

}
