package com.tibco.net.dime;

import com.tibco.net.dime.impl.DefaultDimeMessage;
import com.tibco.net.dime.impl.DefaultDimeParser;

import java.io.InputStream;

/**
 * Factory for creating DIME entities.
 */
public class DimeFactory {
	
	
	/**
	 * Create a DIME message entity from the passed stream.
	 * @param stream the stream containing a DIME message
	 * @return the entity
	 */
	public static DimeMessage createMessage(InputStream stream) {
		return createMessage(new DefaultDimeParser(stream));
	}

	
	/**
	 * Create a DIME message entity with the passed parser.
	 * @param parser the parser to use to create the message
	 * @return the message entity
	 */
	public static DimeMessage createMessage(DimeParser parser) {
		return new DefaultDimeMessage(parser);
	}

	
}
