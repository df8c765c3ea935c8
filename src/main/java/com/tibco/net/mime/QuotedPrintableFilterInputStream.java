package com.tibco.net.mime;

import java.io.IOException;
import java.io.InputStream;

/**
 * An input stream filter that decodes quoted-printable data. Soft line breaks
 * are removed. All other characters will be returned as-is, with the exception
 * of those that are invalid.
 *
 */
public class QuotedPrintableFilterInputStream extends InputStream implements
        MimeConstants {

    /**
     * Closed only through close() on this stream.
     */
    private InputStream source;
    // This is a one-character pushback buffer which is used when we have
    // to 'advance' the stream to look ahead.
    private int pendingChar = -1;
    // The pending character when the mark was set.
    private int markedPendingChar = -1;

    /**
     * Constructor to create a quoted-printable decoding stream.
     *
     * @param source
     *            the source stream to be decoded
     */
    public QuotedPrintableFilterInputStream(InputStream source) {
        this.source = source;
    }

    /**
     * Get an estimate of the length of the stream.
     *
     * @see java.io.InputStream#available()
     * @return number of bytes of this stream that are available
     * @throws IOException
     *             if a problem occurred
     */
    public int available() throws IOException {
        // A rough estimate, since escapes shrink the data: 100 source bytes report 75, and fewer
        // than 4 report 0.
        return source.available() / 4 * 3;
    }

    /**
     * Reads a byte from this stream.
     *
     * @see java.io.InputStream#read()
     * @return a byte of data
     * @throws IOException
     *             if a problem occurred
     */
    public int read() throws IOException {
        // If we have a pending character from a previous look-ahead,
        // return that.
        if (pendingChar >= 0) {
            // A pushed-back byte is returned as is and skips the decoding checks below. A stored
            // -1 means nothing is pending.
            int rc = pendingChar;
            pendingChar = -1;
            return rc;
        }

        int rc;

        // Get the next character, return if it's EOF
        rc = source.read();
        if (rc == -1) {
            return rc;
        }

        // Handle special cases.
        if ((rc > 0x1f && rc < 0x3d) || (rc > 0x3d && rc < 0x7f)
                || rc == '\r' || rc == '\n' || rc == '\t') {
            // Printable ASCII.
            return rc;
        } else if (rc == '=') {
            // Two character sequence; could be an encoded character or
            // a soft line break.
            int next = source.read();
            // "=\r\n" is a soft break and is skipped. After "=\r" any other byte, including -1 at
            // EOF, is returned raw, and the '=' and CR are dropped.
            if (next == '\r') {
                int next2 = source.read();
                if (next2 == '\n')
                    return read();
                else
                    return next2;
            } else if (next == '\n') {
                return read();
            } else if (isHexDigit(next)) {
                // Accepts one or two hex digits. "=A" followed by a non-hex byte yields 10, and
                // that byte is pushed back.
                StringBuffer hex = new StringBuffer(2);
                hex.append((char) next);
                next = source.read();
                if (isHexDigit(next))
                    hex.append((char) next);
                else
                    pendingChar = next;
                try {
                    return Integer.valueOf(hex.toString(), 16).intValue();
                } catch (NumberFormatException e) {
                    pendingChar = rc;
                    return rc;
                }
            } else {
                // An '=' that starts no escape or soft break is returned literally, and the byte
                // after it is pushed back.
                pendingChar = next;
                return rc;
            }
        } else if (rc <= 0x1f) {
            // Found another control character. Skip it and return the next
            // character.
            return read();
        } else {
            // Invalid sequence.
            if (rc > 0x7e && rc < 0x100) {
                // Encoded ISO-Latin-1 character.
                return rc;
            } else {
                // source.read() yields 0 to 255, so no byte reaches this branch.
                throw new IOException(
                        "Invalid character in quoted-printable stream: "
                                + (char) rc);
            }
        }
    }

    /**
     * Determines whether the stream supports mark/reset.
     *
     * @see java.io.InputStream#markSupported()
     * @return true, if mark and reset are supported; false otherwise
     */
    public boolean markSupported() {
        // Mark and reset act on the source position, and save and restore pendingChar with it.
        return source.markSupported();
    }

    /**
     * Set a mark point in the stream.
     *
     * @see java.io.InputStream#mark(int)
     * @param readAheadLimit
     *            the number of bytes which can be read ahead to mark the a valid
     *            position
     */
    public void mark(int readAheadLimit) {
        source.mark(readAheadLimit);
        markedPendingChar = pendingChar;
    }

    /**
     * Return to the previous mark position.
     *
     * @see java.io.InputStream#reset()
     * @throws IOException
     *             if the mark is invalid if no mark has been set
     */
    public void reset() throws IOException {
        source.reset();
        pendingChar = markedPendingChar;
    }

    /**
     * Skip over a number of bytes in the stream. Note that this method is not
     * supported.
     *
     * @see java.io.InputStream#skip(long)
     * @return zero. No bytes are skipped.
     */
    public long skip(long count) throws IOException {
        // Never consumes any bytes.
        return 0;
    }

    /**
     * Closes the stream.
     *
     * @see java.io.InputStream#close()
     * @throws IOException
     *             if an error occurs whilst closing the stream
     */
    public void close() throws IOException {
        source.close();
    }

    // =================================================
    // ============= Private Methods ===================
    // =================================================

    //
    // Returns true if the character specified is a hexadecimal
    // digit. Hex digits: 0-9A-Fa-f
    //
    private boolean isHexDigit(int c) {
        // indexOf(-1) finds nothing, so EOF is never taken as a hex digit.
        if (HEX_DIGITS.indexOf(c) >= 0)
            return true;
        else
            return false;
    }

    // =================================================
    // ============= Constants ==========================
    // =================================================

    // The characters that are regarded as hex digits
    private static final String HEX_DIGITS = "0123456789ABCDEFabcdef";

}
