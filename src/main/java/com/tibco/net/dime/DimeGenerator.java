package com.tibco.net.dime;

import java.io.InputStream;

/**
 * Interface for a class that creates DIME message streams.
 */
public interface DimeGenerator {
	
	
	
	/**
	 * Create an InputStream that returns the octets that comprise the
	 * passed DIME message.
	 * @param message the message
	 * @return the stream
	 */
	public InputStream createStream(DimeMessage message);
	
	
}
