package com.tibco.net.servlet;

import java.io.IOException;

/**
 * Client of this code will register a concrete implementation of this class with
 * the HttpFormDataHelper.
 */
public interface HttpFormDataClient
{
    /**
     * Called to determine the maximum allowable size for an incoming upload
     * file.
     */
    public int getMaxSizeForIncomingFile(HttpFormDataServletRequest req,
                                         String parameterName,
                                         long partLength,     // from content-length header on the part
                                         Object clientData)   // client slot passed to wrapper
      throws IOException;

    /**
     * Invoked if a part is too big.
     */
    public void partTooBig(String parameterName);
}
