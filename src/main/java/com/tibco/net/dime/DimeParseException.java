package com.tibco.net.dime;

/**
 * An exception parsing a DIME message.
 */
public class DimeParseException extends java.lang.Exception {


	public DimeParseException(String message) {
		super(message);
	}


}
