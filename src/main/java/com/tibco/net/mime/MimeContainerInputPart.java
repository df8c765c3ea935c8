package com.tibco.net.mime;

import java.io.IOException;

/**
 * Interface for the return of MIME parts from the MIME factory methods.
 * This interface applies to containers (multipart and message types).
 */
public interface MimeContainerInputPart
extends MimeInputPart
{
	/**
	 * Get the preamble (prologue) of this container-type MIME part. This part
	 * is intended for readers of a body, not for consumption by MIME parsers.
	 * 
	 * @return The preamble that occurs between the header section and the
	 * first boundary delimiter occurring in the body.
	 */
	public byte[] getPreamble();

	/**
	 * Advance to the next part within this container-type part.
	 * 
	 * @return The next part within this container.
	 */
	public MimeInputPart nextPart()
	throws IOException;
}
