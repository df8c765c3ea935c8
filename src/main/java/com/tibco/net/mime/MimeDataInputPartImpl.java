package com.tibco.net.mime;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

/**
 * Encapsulates the contents of a MIME part.
 *
 */
class MimeDataInputPartImpl implements MimeConstants, MimeDataInputPart,
        StreamCloseListener {

    // ==============================================
    // Constructors
    //

    /**
     * Constructor; creates an instance of the object and sets up the parent
     * container.
     *
     * @param headers
     *            a map of the headers
     * @param parent
     *            the parent container; this may be null for flat MIME encodings
     * @param contentStream
     *            the stream to be used to read the contents
     */
    public MimeDataInputPartImpl(MimeContainerInputPart parent, Map headers,
            InputStream contentStream) {
        // A nested part reads through the parent's boundary stream. underlyingStream stays null,
        // so closing the part never closes the shared input.
        this.headers = headers;
        this.parent = parent;
        this.contentStream = contentStream;
        this.underlyingStream = null;
        readHeaderFields();
    }

    /**
     * Creates an instance of the object for flat MIME encodings.
     *
     * @param headers
     *            a map of the headers
     * @param underlyingStream
     *            the underlying stream to be used to read the contents
     */
    public MimeDataInputPartImpl(Map headers, InputStream underlyingStream) {
        this.headers = headers;
        this.parent = null;
        // Must run before the bounded stream is built, because that stream needs length. It is -1
        // when Content-Length is absent or unparsable.
        readHeaderFields();
        this.underlyingStream = underlyingStream;
        // Passing this as listener makes closing the content stream mark the part closed.
        this.contentStream = new BoundedInputStream(underlyingStream, length,
                this, false);
    }

    // ==============================================
    // Public Methods
    //

    /**
     * Get the length of the data associated with this part of the MIME file.
     * If the length is not known, this method will return -1.
     *
     * @see com.tibco.net.mime.MimeDataInputPart#getLength()
     * @return the number of bytes in the source MIME part, or -1 if this is not
     *         known
     */
    public long getLength() {
        return length;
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
     * Get the parent container of this part.
     *
     * @see com.tibco.net.mime.MimeInputPart#getParent()
     * @return a reference to the parent container, or null if this part has no
     *         parent.
     */
    public MimeContainerInputPart getParent() {
        return parent;
    }

    /**
     * Obtains an input stream for reading the data contained in this part.
     *
     * @see com.tibco.net.mime.MimeDataInputPart#getInputStream()
     * @return an input stream for reading the data
     */
    public InputStream getInputStream() {
        // Raw and decoded access exclude each other. The raw stream may be fetched more than once
        // and is the same object each time.
        if (streamState == STATE_DECODED) {
            throw new IllegalArgumentException("Already got the decoded stream");
        }
        streamState = STATE_RAW;
        return contentStream;
    }

    /**
     * Obtains an input stream for reading the data in decoded form. If the
     * Content-Transfer-Encoding is base-64, then the returned stream will
     * decode the data as it's read.
     *
     * @see com.tibco.net.mime.MimeDataInputPart#getDecodedStream()
     * @return an InputStream to read the decoded data
     */
    public InputStream getDecodedStream() {
        if (streamState == STATE_RAW) {
            throw new IllegalArgumentException("Already got the raw stream");
        }
        streamState = STATE_DECODED;
        // The comparison is exact, so "BASE64" or quoted-printable data is returned undecoded.
        if ("base64".equals(transferEncoding) && !(contentStream instanceof Base64FilterInputStream)) {
            // contentStream is replaced once, so a later call or close() gets the decoding wrapper.
            contentStream = new Base64FilterInputStream(contentStream);
        }
        return contentStream;
    }

    /**
     * Closes the part.
     *
     * @see com.tibco.net.mime.MimeInputPart#close()
     * @throws IOException
     *             if an error occurs while closing the part.
     */
    public void close() throws IOException {
        // closed becomes true only through onStreamClosed. For nested parts, the parent container
        // forwards that callback.
        if (!closed) {
            contentStream.close();
            // A flat part owns its underlying stream and closes it too.
            if (underlyingStream != null)
                this.underlyingStream.close();
        }
    }

    /**
     * Determine if the part is closed. This will be true after all the data as
     * been read from the current part.
     *
     * @see com.tibco.net.mime.MimeInputPart#isClosed()
     * @return true, if the part has been closed; otherwise false
     */
    public boolean isClosed() {
        return closed;
    }

    // ==============================================
    // StreamCloseListener methods
    //

    /**
     * Called when a stream associated with this part receives a close.
     *
     * @see com.tibco.net.mime.StreamCloseListener#onStreamClosed(java.io.InputStream)
     * @param stream
     *            the stream that has been closed
     */
    public void onStreamClosed(InputStream stream) {
        closed = true;
    }

    // ==============================================
    // Helper Methods
    //

    /**
     * Determines whether the Content-Transfer-Encoding is supported.
     *
     * @see com.tibco.net.mime.MimeDataInputPart#isSupportedContentTransferEncoding()
     * @return true, if this is a supported Content-Transfer-Encoding
     */
    public boolean isSupportedContentTransferEncoding() {
        // A missing Content-Transfer-Encoding counts as supported: the data is used as is.
        if ((transferEncoding == null) || (transferEncoding.equals("base64"))) {
            return true;
        }
        return false;
    }

    /**
     * Gets the Content-Transfer-Encoding for the part.
     *
     * @see com.tibco.net.mime.MimeDataInputPart#getContentTransferEncoding()
     * @return a string representing the Content-Transfer-Encoding for the part,
     *         or null if not present
     */
    public String getContentTransferEncoding() {
        return transferEncoding;
    }

    /**
     * Gets the length of data in the part. This is obtained from the
     * "content-length" header, if present.
     *
     * @see com.tibco.net.mime.MimeDataInputPart#getContentLength()
     * @return the length of data in the part, or -1 if no content-length header
     *         was present
     */
    public long getContentLength() {
        return length;
    }

    private void readHeaderFields() {
        // Several Content-Length headers make getSingleHeader throw IllegalArgumentException.
        length = MimeHeaders.parseContentLength(headers);
        transferEncoding = MimeHeaders.getSingleHeader(headers,
                "content-transfer-encoding");
    }

    // ==============================================
    // Private Instance Fields
    //

    private MimeContainerInputPart parent;
    private Map headers;

    private long length;
    private InputStream contentStream;
    private InputStream underlyingStream;

    private boolean closed = false;

    private String transferEncoding = null;

    /**
     * Moves from STATE_NEW to STATE_RAW or STATE_DECODED, and never back.
     */
    private int streamState = STATE_NEW;

    private static final int STATE_NEW = 0;
    private static final int STATE_RAW = 1;
    private static final int STATE_DECODED = 2;
}
