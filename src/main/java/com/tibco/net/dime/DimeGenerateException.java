package com.tibco.net.dime;

/**
 * An exception indicating a problem creating a stream representation
 * of a DIME message.
 */
public class DimeGenerateException extends Exception {

	
}
