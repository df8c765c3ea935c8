package com.tibco.net.mime;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Encapsulates an InputStream which can contain only a certain amount of data.
 * If the length of the encapsulated data isn't known then the length may be set
 * to -1, whereupon no length restriction is assumed.
 * 
 */
class BoundedInputStream extends InputStream {

    /**
     * Create an instance of the BoundedInputStream.
     * 
     * @param underlying
     *            an input stream
     * @param length
     *            the length of the encapsulated data within the stream
     * @param owner
     *            the participant that 'owns' this stream and wants to be
     *            notified of events associated with it
     * @param drainOnClose
     *            true if the caller needs the stream drained when it is closed.
     *            Use this when the remaining length is unknown.
     */
    public BoundedInputStream(InputStream underlying, long length,
            StreamCloseListener owner, boolean drainOnClose) {
        // A length of -1 places no limit on reads. A length of 0 gives EOF at once.
        this.source = underlying;
        this.remaining = length;
        this.owner = owner;
        this.drainOnClose = drainOnClose;
    }

    /**
     * Get an estimate of the number of bytes remaining.
     * 
     * @see java.io.InputStream#available()
     * @return number of available bytes
     * @throws IOException
     *             if an error occurs
     */
    public int available() throws IOException {
        // Always reports 0, regardless of the source.
        return 0;
    }

    /**
     * Close the stream.
     * 
     * @see java.io.InputStream#close()
     * @throws IOException
     *             if a problem occurs
     */
    public void close() throws IOException {
        // If we were asked to drain the stream on close, do that now, before reads are refused.
        if (drainOnClose) {
            byte[] buf = new byte[2048];
            while (read(buf) >= 0)
                ;
        }
        closed = true;
        // owner must not be null. It is notified after the closed flag is set.
        owner.onStreamClosed(this);
    }

    /**
     * Mark the stream at the current position.
     * 
     * @see java.io.InputStream#mark(int)
     * @param readlimit
     *            number of bytes that may be read from the stream before the
     *            marked position is invalidated
     */
    public synchronized void mark(int readlimit) {
        // The byte count since the mark lets reset() give the bytes back to remaining.
        marked = true;
        bytesSinceMark = 0;
        source.mark(readlimit);
    }

    /**
     * Determine if the stream supports mark/reset operations.
     * 
     * @see java.io.InputStream#markSupported()
     * @return true, if the stream supports marks; otherwise false
     */
    public boolean markSupported() {
        return source.markSupported();
    }

    /**
     * Reads a block of data from the stream.
     * 
     * @see java.io.InputStream#read(byte[])
     * @param buffer
     *            a reference to a buffer to receive the datas
     * @return the number of bytes read
     * @throws IOException
     *             if a problem occurred
     */
    public int read(byte[] buffer) throws IOException {
        // Goes through the bounded three-argument read.
        return read(buffer, 0, buffer.length);
    }

    /**
     * Reads a block of data from the stream up to the boundary.
     * 
     * @see java.io.InputStream#read(byte[], int, int)
     * @param buffer
     *            a reference to a buffer to receive the data
     * @param offset
     *            offset within the buffer at which data should be placed
     * @param length
     *            maximum amount of data that should be read
     * @return number of bytes of data read, or -1 if the limit has been reached
     * @throws IOException
     *             if a problem occurred
     */
    public int read(byte[] buffer, int offset, int length) throws IOException {

        // Reading after close throws EOFException rather than returning -1.
        if (closed) {
            throw new EOFException("Closed stream may not be read.");
        }

        int rc;

        // If we've reached the end of this entity, return -1.
        if (remaining == 0) {
            rc = -1;
        } else if (remaining > 0) {
            // Respect the size of data we have left to read.
            int lengthToRead = length;
            // Clamps the read to the bytes left: with 10 remaining and a 2048-byte request, only
            // 10 are read. The cast is safe because remaining is then below an int length.
            if (lengthToRead > remaining) {
                lengthToRead = (int) remaining;
            }
            rc = source.read(buffer, offset, lengthToRead);
            // Progress is counted only when the length is known.
            if (rc >= 0) {
                remaining -= rc;
                bytesSinceMark += rc;
            } else {
                // If the source ends early, later reads return -1 without touching the source.
                remaining = 0;
            }
        } else {
            // We don't know how much is left.
            rc = source.read(buffer, offset, length);
        }

        return rc;

    }

    /**
     * Reads a single byte from the stream.
     * 
     * @see java.io.InputStream#read()
     * @return the read byte
     * @throws IOException
     *             if an error occurs
     */
    public int read() throws IOException {

        if (closed) {
            throw new EOFException("Closed stream may not be read.");
        }

        int rc;

        // If we are at the end of the stream, return -1.
        if (remaining == 0) {
            rc = -1;
        } else if (remaining > 0) {
            // Try and grab a byte.
            rc = source.read();
            if (rc >= 0) {
                remaining--;
                bytesSinceMark++;
            } else {
                remaining = 0;
            }
        } else {
            rc = source.read();
        }

        return rc;

    }

    /**
     * Resets to a previous mark position.
     * 
     * @see java.io.InputStream#reset()
     * @throws IOException
     *             if the mark is no longer valid, or no mark was set
     */
    public synchronized void reset() throws IOException {
        if (!marked) {
            throw new IOException("No mark set to reset to.");
        }
        source.reset();
        // Gives back the bytes read since the mark: 100 remaining, read 30 (leaving 70), then
        // reset restores 100.
        remaining += bytesSinceMark;
        bytesSinceMark = 0;
    }

    /**
     * Skip the specified number of bytes within the stream.
     * 
     * @see java.io.InputStream#skip(long)
     * @param count
     *            number of bytes to skip
     * @return the number of bytes actually skipped
     * @throws IOException
     *             if an error occurs
     */
    public long skip(long count) throws IOException {
        // After a skip, reset() throws until mark() is called again.
        marked = false; // Skipping invalidates any mark.
        // If we don't know how much data we have, just pass on the skip.
        if (remaining < 0) {
            return source.skip(count);
        }
        // Otherwise, limit the skip length to the length of the stream.
        if (count > remaining) {
            // With 5 bytes left, a skip of 100 asks the source for only 5.
            count = remaining;
        }
        long rc = source.skip(count);
        remaining -= rc;
        return rc;
    }

    // ==== Private Fields =====================

    // If the stream is closed, we cannot read from it.
    private boolean closed = false;

    // The number of bytes yet to read in the stream.
    private long remaining = -1;

    // The input stream which holds the input data.
    private InputStream source;

    // The object that is responsible for this stream.
    private StreamCloseListener owner;

    // If true, indicates that the current position has been marked.
    private boolean marked = false;

    // Count of bytes read since the last mark was set.
    private long bytesSinceMark = 0;

    // Indicates whether the remainder of the stream should be drained
    // when the stream is closed.
    private boolean drainOnClose;
}
