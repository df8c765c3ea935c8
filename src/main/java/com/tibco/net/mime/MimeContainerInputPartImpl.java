package com.tibco.net.mime;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Implements the MimeContainerInputPart interface. This object is created for a
 * container type.
 *
 */
class MimeContainerInputPartImpl implements MimeConstants,
        MimeContainerInputPart, StreamCloseListener {

    // ========= Constructors ==========================

    /**
     * Constructor; creates a new instance of the MimeContainerInputPartImpl
     * object and reads the preamble from the stream.
     *
     * @param headers
     *            a set of headers to associated with the instance
     * @param input
     *            an input stream containing the data
     * @param eolState
     *            the current end-of-line state in the stream
     * @throws IOException
     *             if an error occurs whilst reading the stream
     */
    public MimeContainerInputPartImpl(Map headers, InputStream input, int eolState)
            throws IOException {

        // Make sure the stream supports mark.
        if (!input.markSupported()) {
            // BoundaryInputStream needs mark support and throws IllegalArgumentException without
            // it. A top-level container therefore wraps a stream that lacks it.
            input = new BufferedInputStream(input);
        }

        // Save the inputs.
        this.input = input;
        this.headers = headers;
        this.parent = null;
        this.eolState = eolState;
        // parentStream is null only at top level. Finishing such a container closes input itself.
        this.parentStream = null;

        // Extract the preamble.
        readPreamble();

    }

    /**
     * Constructor; creates a new instance of the MimeContainerInputPartImpl
     * object and reads the preamble from the stream.
     *
     * @param parent
     *            the parent of this part
     * @param headers
     *            the set of headers to be associated with this object
     * @param input
     *            the input stream to read the body from
     * @param parentStream
     *            the boundary stream of the parent container
     * @param eolState
     *            the current end-of-line state in the stream
     * @throws IOException
     *             if an error occurs whilst reading the stream
     */
    public MimeContainerInputPartImpl(MimeContainerInputPart parent, Map headers,
            InputStream input, InputStream parentStream, int eolState)
            throws IOException {

        // Nested containers share input with their parent. A fresh buffer here would read ahead
        // bytes the parent still needs, so mark support is required instead.
        this.parent = parent;
        this.headers = headers;
        this.parentStream = parentStream;

        this.input = input;
        if (!this.input.markSupported()) {
            throw new IllegalArgumentException(
                    "MimeContainerInputPartImpl: Mark must be supported on the stream");
        }

        this.eolState = eolState;

        // Extract the preamble.
        readPreamble();

    }

    // ========= Public Methods ========================

    /**
     * Get the preamble from this container instance.
     *
     * @see MimeContainerInputPart#getPreamble()
     * @return a byte array containing the preamble
     */
    public byte[] getPreamble() {
        return preamble;
    }

    /**
     * Gets the next MIME part from the stream. If the current part (if there
     * is one) is still open then it is closed. If a part could not be
     * retrieved, the current container part is also closed and the underlying
     * stream closed if appropriate. Users should check the isClosed method to
     * determine if the current part is still open.
     *
     * @see MimeContainerInputPart#nextPart()
     * @return the next body part from this part
     * @throws IOException
     *             if an error occurs whilst reading the stream
     */
    public MimeInputPart nextPart() throws IOException {

        // Verify we haven't closed already.
        if (finished) {
            // Once finished, this always returns null. Callers loop until they get null.
            return null;
        }

        // If we have a current part, and their part hasn't been closed
        // completely, then close it now.
        if ((currentPart != null) && (!currentPart.isClosed())) {
            // Closing the previous child drains it up to its boundary, so input sits at the next
            // delimiter.
            currentPart.close();
        }
        currentPart = null;

        // Handle each of the different boundary states.
        boolean closeContainer = false;
        if (boundaryStream != null) {
            // The previous child's stream found the delimiter that ended it. A close delimiter, or
            // EOF, means there are no more parts.
            int boundaryState = boundaryStream.getBoundaryState();
            if (boundaryState == StreamCloseListener.CLOSE_BOUNDARY
                    || boundaryState == StreamCloseListener.END_OF_STREAM) {
                // If the close boundary has already been hit, then close this
                // container.
                closeContainer = true;
            }
            // Attempt to consume any lookahead (including the delimiter) to
            // position the input stream at the start of the next part.
            boundaryStream.consumeLookahead();
        }

        // A nested container drains parentStream, which consumes any epilogue up to the parent's
        // own boundary.
        if (closeContainer) {
            // Drain the parent stream if there is one; otherwise close the
            // input stream.
            if (parentStream != null) {
                while (parentStream.read() != -1) {
                }
            } else {
                input.close();
            }
            finished = true;
        } else {
            // Must have a MIDDLE_BOUNDARY. Read the new part.
            currentPart = readPart();
        }

        return currentPart;

    }

    /**
     * Headers are read from input directly, so header lines are never scanned for delimiters. The
     * EOL state they reveal is kept for the body stream.
     */
    private MimeInputPart readPart() throws IOException {
        // Set up a look-ahead stream that will detect boundaries. Grab the MIME
        // headers from the stream before wrapping it in a boundary stream
        MimeInputPart newPart = null;
        Map newHeaders = new HashMap();
        this.eolState = MimeCodec.extractHeaders(input, newHeaders, eolState);
        // atLineStart is false, so inside a body a delimiter counts only after a line break.
        boundaryStream = new BoundaryInputStream(input, this.boundary,
                this.eolState, this, false);

        // Set up the part.
        if (MimePart.typeIsBody(newHeaders)) {
            // We have an item.
            newPart = new MimeDataInputPartImpl(this, newHeaders, boundaryStream);
        } else {
            // We have a container.
            newPart = new MimeContainerInputPartImpl(this, newHeaders, input,
                    boundaryStream, eolState);
        }
        return newPart;
    }

    // ==========================================
    // MimeInputPart methods
    //

    /**
     * Close the part. Since MIME parts can be nested, this actually causes all
     * parts to be walked down to the end of the stream.
     *
     * @throws IOException
     *             if an error occurs
     */
    public void close() throws IOException {

        // A nested container walks its remaining parts, so the shared input ends up past its close
        // delimiter. A top-level one just closes input.
        if (!finished) {
            if (parent != null) {
                while (nextPart() != null)
                    ;
            } else {
                input.close();
            }
            finished = true;
        }

    }

    /**
     *
     * @see com.tibco.net.mime.MimeInputPart#getAllHeaders()
     */
    public Map getAllHeaders() {
        return headers;
    }

    /**
     * Gets a string representing the value of a header. If multiple headers are
     * present only the first will be returned.
     *
     * @see com.tibco.net.mime.MimeContainerInputPart#getHeaderString(java.lang.String)
     * @param header
     *            the header value requested
     * @return the value of the header
     */
    public String getHeaderString(String header) {
        return MimeHeaders.getHeaderString(headers, header);
    }

    /**
     * Gets a a set of values for a header. If multiple headers are present they
     * will be returned as an array of strings. Each string will contain one
     * value. If there is only one header value present, its will be returned as
     * an array of one string.
     *
     * @see com.tibco.net.mime.MimeContainerInputPart#getHeaderValues(java.lang.String)
     * @param header
     *            the header value requested
     * @return the value(s) of the header
     */
    public String[] getHeaderValues(String header) {
        return MimeHeaders.getHeaderValues(headers, header);
    }

    /**
     * Gets a structured header value, i.e. a header which includes parameters.
     * The caller needs to provide a map which receives the parameter names and
     * their corresponding values. The values should have had the enclosing
     * quotes removed, if they were present in the encoded form.
     *
     * @see com.tibco.net.mime.MimeContainerInputPart#getStructuredHeader(java.lang.String,
     *      java.util.Map)
     * @param header
     *            the name of the header
     * @param params
     *            a map which receives the parameters
     * @return the primary value of the structured header string, without the
     *         parameters, or null if the header is not found
     */
    public String getStructuredHeader(String header, Map params) {
        return MimeHeaders.getStructuredHeader(headers, header, params);
    }

    /**
     * Get the parent container of this part. A null value indicates that this
     * is a top-level container.
     *
     * @see com.tibco.net.mime.MimeInputPart#getParent()
     * @return a reference to the parent container, or null if this container is
     *         a top-level one.
     */
    public MimeContainerInputPart getParent() {
        return parent;
    }

    /**
     * Determine if the part is closed. This will be true after all the data as
     * been read from the current part.
     *
     * @see com.tibco.net.mime.MimeInputPart#isClosed()
     * @return true, if the part has been closed; otherwise false
     */
    public boolean isClosed() {
        return finished;
    }

    // ==============================================
    // StreamCloseListener methods
    //

    /**
     * Called when a boundary input stream associated with this container
     * receives a close.
     *
     * @see com.tibco.net.mime.StreamCloseListener#onStreamClosed(java.io.InputStream)
     * @param stream
     *            the stream that has been closed
     */
    public void onStreamClosed(InputStream stream) {
        // If the current part is an item, pass the notification on so it
        // knows its stream has been closed.
        if (currentPart instanceof MimeDataInputPartImpl) {
            ((MimeDataInputPartImpl) currentPart).onStreamClosed(stream);
        }
    }

    // ========== Helper Methods =======================

    //
    // Reads the preamble of the container, up to the first boundary.
    //
    private void readPreamble() throws IOException {

        // Working variables.
        BoundaryInputStream inputStream = null;
        // The preamble is everything before the first delimiter. It is read fully into memory by
        // the constructor.
        ByteArrayOutputStream byteStream = null;

        // Start by getting the boundary string out of the content-type header.
        String contentTypeStr = MimeHeaders.getSingleHeader(headers,
                "content-type");
        // It is null when the header has no boundary parameter.
        boundary = MimeHeaders.getBoundary(contentTypeStr);

        // Set up a boundary stream.
        inputStream = new BoundaryInputStream(input, boundary, eolState,
                this, true);
        byteStream = new ByteArrayOutputStream();
        byte[] buf = new byte[1024];
        int len = 0;
        // atLineStart is true, so a delimiter on the very first line matches without a preceding
        // line break.
        while ((len = inputStream.read(buf)) >= 0)
            byteStream.write(buf, 0, len);
        // This notifies this container, but currentPart is still null, so nothing is forwarded.
        inputStream.close();

        // There must be a MIDDLE_BOUNDARY for it to be a well-formed container.
        if (inputStream.getBoundaryState() != StreamCloseListener.MIDDLE_BOUNDARY)
            throw new IllegalStateException(
                    "Found something other than a middle boundary at start of container part.");

        // Consumes the first delimiter line, so input is positioned at the first part's headers.
        inputStream.consumeLookahead();
        // Retrieve the preamble.
        this.preamble = byteStream.toByteArray();
        // The EOL mode learned from the delimiter line carries over to every later part.
        this.eolState = inputStream.getEolState();
    }

    // ==============================================
    // Fields
    //
    private MimeInputPart currentPart = null;
    private BoundaryInputStream boundaryStream = null;
    private int partCount;

    private boolean finished = false;

    private InputStream input;

    /**
     * The boundary stream of the parent container. It is null for a top-level container.
     */
    private InputStream parentStream;

    private Map headers;
    private int eolState;
    private MimeContainerInputPart parent;

    private String boundary;

    private byte[] preamble;
}
