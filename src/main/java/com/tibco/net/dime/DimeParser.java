package com.tibco.net.dime;

import java.util.Iterator;

/**
 * An iterator of DimeRecords, with a means to check versions.
 *
 */
public interface DimeParser extends Iterator {
	
	/**
	 * Get an indication of whether or not the passed version number
	 * is supported by this parser.
	 * @param versionNumber the version to check
	 * @return true if supported, else false
	 */
	public boolean isVersionSupported(int versionNumber);
	
}
