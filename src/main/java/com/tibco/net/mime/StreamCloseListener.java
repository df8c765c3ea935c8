package com.tibco.net.mime;

import java.io.InputStream;

/**
 * Provides notification of events relating to streams.
 * 
 */
interface StreamCloseListener {

    // The possible boundary states while scanning for the boundary delimiter.
    static final int DATA = 0;
    /**
     * These only need to differ from each other and from DATA, which every boundary stream starts
     * in.
     */
    static final int MIDDLE_BOUNDARY = 1;
    static final int CLOSE_BOUNDARY = 2;
    static final int END_OF_STREAM = 3;

    /**
     * Called when an InputStream associated with an object implementing this
     * class receives a close.
     * 
     * @param stream
     *            the stream that has been closed
     */
    public void onStreamClosed(InputStream stream);

}
