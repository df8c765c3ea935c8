package com.tibco.net.dime;

/**
 * A record option, made of an option type, a length and the option data.
 */

public interface MutableDimeOptionElement extends DimeOptionElement {

	/**
	 * Set the length of an option.
	 * @param length the length
	 */
	public void setLength(int length);

	
	/**
	 * Set the option type.
	 * @param optionType the type
	 */
	public void setOptionType(int optionType);
	
	
	/**
	 * Add the byte content for this option. Note that calling
	 * this method changes the internal length of the option.
	 * @param optionData the content
	 */
	public void setOptionData(byte[] optionData);
	
	

}
