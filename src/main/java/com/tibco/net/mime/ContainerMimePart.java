package com.tibco.net.mime;

import com.tibco.util.ByteBuffer;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * MIME part that contains other parts,
 * such as <code>multipart/*</code>
 */
public class ContainerMimePart extends MimePart
{
	protected ContainerMimePart parent;
    protected ByteBuffer preamble;
    protected ByteBuffer epilogue;
    
    public ContainerMimePart(Map mimeHeaders, InputStream inStream)
    	throws IOException
    {
    	super(mimeHeaders, inStream);
    	
    	/*
    	 * With multipart, nested parts can be terminated by
    	 * the parent e.g.,
    	 *
    	 *<code>
    	 * --outerbound
    	 * Content-Type: multipart/mixed; boundary=innerbound
    	 *
    	 * --innerbound
    	 * Content-Type: text/plain
    	 *
    	 * --outerbound
    	 *</code>
    	 *
    	 * Is actually terminated by outerbound not innerbound
    	 */
    	stream.setPart(this);
    	
    	stream.setContentLength(-1L);
    	// the preamble's first line break tells the message's line separator
    	lineSeparator = LINESEP_UNKNOWN;
    	parsePreamble();
    }
    
    protected ContainerMimePart(ContainerMimePart parent, String type)
    {
        super(new HashMap(), null);
        this.parent = parent;
        if (type != null &&
                (type.startsWith("multipart") ||
                 type.startsWith("message")))
        {
            mh.type = type;
            this.lineSeparator = LINESEP_CRLF;
        }
        else
        {
            throw new IllegalArgumentException("Invalid content type " +
                    "for MIME container: " + type);
        }
    }
    
    protected ContainerMimePart(ContainerMimePart parent,
    		Map mimeHeaders,
    		PartInputStream inStream,
    		int lineSeparator)
    	throws IOException
    {
    	this(mimeHeaders, inStream);
    	this.parent = parent;
    	// Nested containers inherit closePermitted from the parent.
    	closePermitted = parent.closePermitted;
    	inStream.setPart(this);
    	inStream.setContentLength(-1L);
    	this.lineSeparator = lineSeparator;
    }

    /**
     * Gets preamble content for a container.
     *
     * @return the preamble data if present
     */
    public byte[] getPreamble()
    {
    	if (preamble == null)
    	{
    		return new byte[] { };
    	}
    	else
    	{
    		return preamble.getBytes();
    	}
    }

    /**
     * Get the next MIME part in the stream.
     *
     * @return next part or <code>null</code> if no more parts
     * @exception IOException
     *                if problems are encountered reading the stream
     */
    public MimePart nextPart() throws IOException
    {
        int b = -1;
        MimePart nextPart = null;
        
        // Only parts with a boundary have sub-parts. Any unread rest of the current part is
        // drained before the boundary is checked.
        if (mh != null && mh.boundary != null)
        {
        	/* Double-check we've reached end of part */
        	for (b = stream.read(); b != -1; b = stream.read())
        	{
        		
        	}

            // After the closing boundary the epilogue is read and null is returned. Otherwise the
            // next part's headers decide whether it is a body part or another container.
            if (stream.isAtLastBoundary())
            {
            	readEpilogue();
            	resetBodyStream();
            }
            else
            {
            	stream.clearBoundary();
            	stream.resetPartStream();
            	Map partHeaders = new HashMap();
            	// The line separator returned by extractHeaders is kept for the following parts.
            	lineSeparator = MimeCodec.extractHeaders(stream, partHeaders, lineSeparator);
            	if(typeIsBody(partHeaders))
            	{
            		nextPart = new MimePart(this, partHeaders, stream, lineSeparator);
            	}
            	else
            	{
            		nextPart = new ContainerMimePart(this,
    	    				partHeaders,
    	    				stream,
    	    				lineSeparator);
            	}
            }
            
            return nextPart;
        }
        
        return null;
    }

    /**
     * Gets the parent part of a container.
     *
     * @return the parent of this part or <code>null</code>
     * 		if this part is the top-level part of the stream
     */
    @Override
    public MimePart getParent()
    {
    	return parent;
    }

    /**
     * Parse a MIME part's preamble.
     */
    private void parsePreamble() throws IOException
    {
    	// The preamble is whatever the stream yields until read() returns -1, and is only read
    	// when a boundary is set.
    	if (mh != null && mh.boundary != null)
    	{
    		preamble = new ByteBuffer();

    		for (int b = stream.read(); b != -1; b = stream.read())
    		{
    			preamble.append(b);
    		}
    	}
    }

    /**
     * Parse a MIME part's epilogue (any data after the
     * closing boundary of this container)
     */
    private void readEpilogue() throws IOException
    {
    	stream.clearBoundary();

    	if (parent != null)
    	{
    		// A nested container hands the stream back to its parent, so its epilogue is read
    		// under the parent part.
    		stream.setPart(parent);
    	}
    	
    	epilogue = new ByteBuffer();
    	
    	if (parent != null)
    	{
    		for (int ch = stream.read(); ch != -1;
    		ch = stream.read())
    		{
    			epilogue.append(ch);
    		}
    	}
    	else
    	{
    		/*
    		 * The top-level epilogue is read on a separate thread
    		 * that is interrupted if it does not finish in time.
    		 */
    		
    		Thread t = new Thread(new Runnable()
			{
    			@Override
    			public void run()
    			{
    				int ch = -1;
    				while(!Thread.currentThread().isInterrupted())
    				{
    					try
						{
    						for(ch = stream.read(); ch != -1; ch = stream.read())
        					{
        						epilogue.append(ch);
        					}
    						return; // the end of the stream ends the epilogue
						}
						catch (IOException e) {
							// An IOException sets the interrupt flag, which ends the loop.
							Thread.currentThread().interrupt(); //force closing
						}
    				}
    			}
			});
    		
    		t.start();
    		
    		try
			{
				// The main thread waits 3000 / 2 = 1500 ms, then interrupts the reader if it is
				// still running.
				t.join(3000L / 2);
			}
			catch (InterruptedException e) {}
			
			if(t.isAlive())
			{
				t.interrupt();
			}
    	}
    	// Only the top-level container sets closePermitted, once its epilogue is read.
    	if(parent == null)
    	{
    		closePermitted = true;
    	}
    }
}
