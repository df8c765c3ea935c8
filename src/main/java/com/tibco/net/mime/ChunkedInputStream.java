package com.tibco.net.mime;

import java.io.IOException;
import java.io.InputStream;

/**
 * An input stream which understands the chunked transfer-encoding
 * algorithm as defined by the HTTP 1.1 specification.
 * 
 * <p>
 * This class can be used to wrap an input stream which was part of an HTTP
 * 1.1 connection.
 * </p>
 * 
 */
public class ChunkedInputStream extends InputStream 
{   
    /**
     * The underlying stream from which chunked data
     * will be read.
     */
    protected InputStream m_originalStream;
    
    /**
     * The number of bytes remaining in the current
     * chunk.
     */
    protected int m_remainingChunkBytes;
    
    /**
     * <code>true</code> if the end of the current chunk
     * has been reached but the next chunk header
     * has not been parsed yet.
     */
    protected boolean m_atEndOfChunkData;
    
    /**
     * <code>true</code> if there are no more
     * bytes to read from the underlying stream. I.e.
     * the terminating chunk may have been received.
     */
    protected boolean m_done;
    
    /**
     * Creates a new chunked input stream from an
     * existing input stream.
     * 
     * @param originalStream the stream from which 
     *		to read the chunk header and associated data
     */
    public ChunkedInputStream(InputStream originalStream)
    {
    	m_originalStream = originalStream;
    	m_remainingChunkBytes = 0;
    	m_atEndOfChunkData = false;
    }
    
    /**
     * See base class for method description.
     * 
     * @throws IOException
     * 		If there is a problem reading from the underlying
     * 		stream.
     */
    @Override
    public synchronized int read()
    	throws IOException
    {
    	//
    	// If we are done, then don't try to read anything
    	//
    	if(m_done) {
    		return -1;
    	}
    	
    	//
    	// Start a new chunk when the current one is exhausted
    	//
    	if(m_remainingChunkBytes == 0) {
    		//
    		// If we have already started a chunk, make sure
    		// we have skipped any trailer
    		//
    		if(m_atEndOfChunkData) {
    			// skipTrailer reads lines until an empty one. The first such line is the CRLF that
    			// ends the previous chunk's data.
    			skipTrailer();
    		} 
    		
    		//
    		// Read the new chunkdata
    		//
    		m_remainingChunkBytes = readChunkSize();
    		// A size of zero marks the last chunk; the lines after it are not read.
    		m_done = (m_remainingChunkBytes == 0);
    	}
    	
    	//
    	// Check to see if we really at the end of the current
    	// chunk (corner case where an empty chunk size was
    	// read).
    	//
    	if(m_remainingChunkBytes == 0) {
    		m_done = true;
    		
    		return -1;
    	}
    	
    	//
    	// Read in a byte
    	//
    	m_remainingChunkBytes--;
    	// Flags that the next chunk header must be preceded by skipping the line ending after this
    	// data.
    	m_atEndOfChunkData = (m_remainingChunkBytes == 0);
    	
    	return m_originalStream.read();
    }
    
    /** 
     * Reads and parses the chunk header.
     * 
     * @return the number of bytes remaining in this
     * 		chunk.
     * @throws IOException
     * 		If the chunk header cannot be read or the
     * 		length cannot be extracted.
     */
    private int readChunkSize()
    	throws IOException
    {
    	// Only the hex digits before ';' count; e.g. "1a;name=x" gives 26. Text that is not hex
    	// throws NumberFormatException.
    	String str = readLine();
    	
    	// Break off the chunk-extension, if any.
    	if(str.indexOf(';') >= 0) {
    		str = str.substring(0, str.indexOf(';'));
		}
    	
    	// Parse the string and return the value.
    	return Integer.parseInt(str.trim(),16);
    }
    
    /**
     * Reads and discards the chunk trailer.
     * 
     * @throws IOException
     * 		If a trailer line cannot be skipped. 
     */
    private void skipTrailer()
    	throws IOException
    {
    	String str;
    	
    	do {
    		str = readLine();
    	} while(str.length() != 0);
    	
    	m_atEndOfChunkData = false;
    }
    
    /**
     * See base class for method description. Counts only the bytes of the
     * current chunk that the underlying stream has ready.
     * 
     * @throws IOException
     * 		If the underlying stream cannot tell what it has ready.
     */
    @Override
    public synchronized int available()
    	throws IOException
    {
    	if(m_done) {
    		return 0;
    	}
    	else {
    		return Math.min(m_remainingChunkBytes, m_originalStream.available());
    	}
    }
    
    /**
     * See base class for method description.
     * 
     * @throws IOException
     * 		If there is a problem closing the underlying
     * 		stream.
     */
    @Override
    public synchronized void close()
    	throws IOException
    {
    	m_originalStream.close();
    	// Marks the stream done so later reads return -1 without touching the closed stream.
    	m_done = true;
    }

    /**
     * Helper that reads a line of text, terminated
     * by LF. CR characters are dropped.
     *
     * @return One line of text, without the terminating line
     *	    separator characters.
     * @throws IOException
     *	    passed from the input stream.
     */
    protected String readLine()
	throws IOException
    {
    	int chr;
    	StringBuffer out = new StringBuffer();
    	
    	while (true) {
    		chr = m_originalStream.read();
    		
    		// End of stream also ends the line, so the partial text read so far is returned. An
    		// empty result then fails to parse in readChunkSize.
    		if (chr == -1 || chr == '\n') {
    			break;
    		}
    		
    		if (chr != '\r') {
    			out.append((char)chr);
    		}
    	}
    	
    	return out.toString();
    }
}
