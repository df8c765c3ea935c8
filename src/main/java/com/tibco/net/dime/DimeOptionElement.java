package com.tibco.net.dime;

/**
 * A record option, made of an option type, a length and the option data.
 */

public interface DimeOptionElement {
	
	public int getLength();
	
	public int getOptionType();
	
	public byte[] getOptionData();
	
}
