package com.tibco.net.mime;

import java.io.IOException;
import java.io.InputStream;
import java.io.StreamCorruptedException;

/**
 * An {@link InputStream} which decodes Base64 data read from
 * an underlying stream.
 */

public class Base64FilterInputStream extends InputStream {

    /**
     * Constructor.
     *
     * @param is
     *            the Base64 encoded input stream to be filtered.
     */
    public Base64FilterInputStream(final InputStream is) {
        source = is;
    }

    /**
     * Reads the next decoded octet from the stream.
     *
     * @return the next octet or -1 at end of stream
     * @exception IOException
     *                upon an underlying I/O problem.
     */
    @Override
    public int read() throws IOException
    {
    	// -1 marks that the end of the stream was reached; later calls return at once.
    	if(position == -1){
        	return -1;
    	}
    	if(decoded == null || position == decoded.length){
    		// Each refill decodes at most 1024 non-whitespace characters. 1024 is a multiple of 4,
    		// so only the last batch can be short.
    		this.encodedBuffer.delete(0, this.encodedBuffer.length());
    		int read = 0;
        	while(encodedBuffer.length() < 1024 && (read = source.read()) != -1){
        		char nextByte = (char) read;
        		if(!Character.isWhitespace(nextByte)){
        			this.encodedBuffer.append(nextByte);
        		}
        	}
        	// At the end of the source, the collected characters must still form whole 4-character
        	// groups.
        	if(read == -1 && this.encodedBuffer.length() % 4 != 0){
        		//this shouldn't happen when reading the encoded data
        		throw new StreamCorruptedException("Unexpected end of file");
        	}
        	if(this.encodedBuffer.length() <= 0){
        		//we should be at end of file
        		position = -1;
        		decoded = null;
        		return -1;
        	}
			decoded =  Base64Codec.decodeBase64(this.encodedBuffer.toString());
			position = 0;
    	}
    	byte b = decoded[position++];
    	// The signed byte is mapped to 0–255 so that -1 stays reserved for end of stream.
    	if(b < 0){
    		return b + 256;
    	}
    	else{
    		return b;
    	}
    }

    @Override
    public void close() throws IOException
    {
    	this.source.close();
    }

    StringBuffer encodedBuffer = new StringBuffer();
    private InputStream source;
    /**
     * Any value but -1 works here, because decoded being null forces the first refill.
     */
    private int position = 3;
    private byte[] decoded = null;
}
