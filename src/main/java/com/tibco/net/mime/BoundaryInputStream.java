package com.tibco.net.mime;

import java.io.IOException;
import java.io.InputStream;

/**
 * Encapsulates an InputStream and performs lazy reads on the stream such that
 * as a particular boundary is reached, this stream will return EOF.
 *
 */
class BoundaryInputStream extends InputStream implements MimeConstants {

    //
    // Constructor
    //

    /**
     *
     * @param source
     *            the stream to extract the boundary from
     * @param boundary
     *            the separator between the parts
     * @param eolState
     *            the current line-termination state: -1 (unknown), 0 (CRLF),
     *            1 (LF) or 2 (CR only)
     * @param owner
     *            the object that is responsible for this stream.
     * @param atLineStart
     *            true if the stream is at the start of a line, and hence the
     *            middle boundary may not have any preceding data; otherwise
     *            false
     */
    public BoundaryInputStream(InputStream source, String boundary,
            int eolState, StreamCloseListener owner, boolean atLineStart) {

        // Every read marks and resets the source to look ahead for a delimiter.
        if (!source.markSupported()) {
            throw new IllegalArgumentException(
                    "MimeInputStream: Stream must support mark");
        }

        // Save the boundary, and state of the current EOL.
        this.boundary = boundary;
        this.eolState = eolState;
        this.owner = owner;
        this.atLineStart = atLineStart;

        this.source = source;
    }

    //
    // Public methods
    //

    /**
     * Get the end-of-line state that this stream found: -1 (unknown),
     * 0 (<code>\r\n</code>), 1 (<code>\n</code>) or 2 (<code>\r</code>).
     *
     * @return the end-of-line state that was found
     */
    public int getEolState() {
        return eolState;
    }

    /**
     * Reads a single byte from the stream, in order to implement the
     * InputStream.read() method. Note that this method does NOT CONSUME the
     * boundary string, merely detects it.
     *
     * @return the byte read, if any, or EOF (-1) if the end of the stream has
     *         been reached
     * @throws IOException
     *             if an error occurred reading from the stream
     */
    public int read() throws IOException {
        // Reading after close throws IllegalStateException, not IOException.
        if (closed) {
            throw new IllegalStateException("Attempt use a closed stream.");
        }

        // Each byte costs a full lookahead scan before it is handed out.
        if (boundaryState == StreamCloseListener.DATA) {
            // Check to see if this is the boundary.
            boundaryState = scanDelimiter();
            if (boundaryState != StreamCloseListener.DATA) {
                // A found boundary state is kept, so every later read returns -1. The delimiter
                // bytes stay unread in the source for consumeLookahead().
                return -1;
            } else {
                // At this point if we were BETWEEN parts, then we can
                // assume we are no longer at the start of a line.
                atLineStart = false;
                // The scan reset the source, so this reads the data byte the scan started on.
                return source.read();
            }
        } else {
            // We've already found the boundary.
            return -1;
        }
    }

    /**
     * Closes this stream.
     *
     * @throws IOException
     *             if an error occurred closing the stream
     */
    public void close() throws IOException {
        // Draining to the delimiter leaves the shared source positioned for the next part.
        if (boundaryState == StreamCloseListener.DATA) {
            // We haven't hit the boundary yet. Walk off to the end of the
            // stream.
            while (read() != -1)
                ;
        }
        closed = true;
        // The source is shared with the container and its sibling parts, so it stays open.
        owner.onStreamClosed(this);
        // Do NOT close the underlying stream.
    }

    /**
     * Returns the boundary state found by the last scan: DATA,
     * MIDDLE_BOUNDARY, CLOSE_BOUNDARY or END_OF_STREAM.
     *
     * @return the current boundary state
     */
    public int getBoundaryState() {
        return boundaryState;
    }

    /**
     * Consumes the lookahead stream, if any. Calling this will consume the
     * stream up to and including the boundary, and position the input stream at
     * the start of the next part.
     *
     * @throws IOException
     *             if an error occurs consuming the stream
     */
    public void consumeLookahead() throws IOException {
        // We are currently positioned at the beginning of the boundary.
        if (bytesSinceMark > 0) {
            // Re-reads exactly the bytes the last scan looked at, which end after the delimiter's
            // line break.
            byte[] buf = new byte[bytesSinceMark];
            source.read(buf);
        }
        // After a delimiter is consumed, the next scan needs a leading line break again.
        atLineStart = false;
    }

    //
    // Private methods
    //

    /**
     * Determines whether the underlying stream is positioned at a boundary
     * delimiter. The stream is marked before looking ahead and reset
     * afterwards, unless the end of the stream was reached.
     *
     * @return DATA, MIDDLE_BOUNDARY, CLOSE_BOUNDARY or END_OF_STREAM
     * @throws java.io.IOException
     *             If an error occurred reading from the source stream.
     */
    public int scanDelimiter() throws IOException {
        // Lookahead is limited to 1000 bytes, so reset() fails if a scan reads past that. A false
        // match restores the previous EOL state, so a line break inside the data does not fix the
        // mode.
        source.mark(1000); // Up to 1K worth of lookahead
        bytesSinceMark = 0; // Number of bytes read since the mark.

        // The EOL state before this scan, restored if no boundary is found.
        int previousEolState = eolState;

        boolean middleBoundary = false; // Beginning of a new part
        boolean closeBoundary = false; // End of the overall container
        boolean endOfStream = false; // No more data in the stream

        // Read the first byte of the lookahead.
        readByte();

        if (lastByte == -1) {
            endOfStream = true;
            // Nothing is left to consume at EOF.
            bytesSinceMark = 0;
        } else if (atLineStart && matchDashes() && matchBoundary()) {
            // A delimiter at the start of a line needs no leading line break. This happens for the
            // first delimiter after the preamble.
            skipLinearWhitespace();

            // Middle boundary. Determine the EOL state from the line break
            // after the boundary, if it is not yet known.
            if (peekByte() == '-' && matchDashes()) {
                // A close delimiter here means the container holds no part.
                closeBoundary = true;
            } else if (eolState != LINESEP_UNKNOWN) {
                middleBoundary = matchLineEnd();
            } else {
                // With the EOL mode still unknown, the break after the first delimiter decides it.
                middleBoundary = true;
                if (peekByte() == '\r') {
                    if (readByte() == '\n') {
                        eolState = LINESEP_CRLF;
                    } else {
                        eolState = LINESEP_CR;
                        // The byte after a lone CR belongs to the next part. Dropping it from the
                        // count keeps consumeLookahead() from eating it.
                        bytesSinceMark--;
                    }
                } else if (peekByte() == '\n') {
                    eolState = LINESEP_LF;
                } else {
                    // Other text after the delimiter on its line makes it data, e.g. "--b" then "x".
                    middleBoundary = false;
                }
            }
        } else if (matchLeadingLineBreak() && skipLinearWhitespace()
                && matchDashes() && matchBoundary()) {

            // Either a new part, or the close of the set of parts.
            // If we match another '--' then it's the close boundary
            if (peekByte() == '-' && matchDashes() && skipLinearWhitespace()) {
                // It must have been the close boundary "--"
                // Note that we check to see if there is a trailing line break,
                // but we don't include it as part of the length
                if (peekByte() == -1 || matchLineEnd()) {
                    closeBoundary = true;
                    // Left unread, the line break can lead an enclosing container's delimiter.
                    bytesSinceMark -= (peekByte() == '\n' && eolState == LINESEP_CRLF) ? 2 : 1;
                } else {
                    closeBoundary = false;
                }
            } else if (skipLinearWhitespace() && matchLineEnd()) {
                // Otherwise it was just another middle boundary
                middleBoundary = true;
            } else {
                // A delimiter followed by other text on its line stays data, e.g. "--b" followed
                // by "x".
                closeBoundary = false;
            }
        } else {
            // We didn't match any kind of boundary string. This could be
            // because we've found embedded line breaks, or simply because
            // the MIME data is invalid.
            eolState = previousEolState;
        }

        // Need to roll-back because we have not consumed the boundary string.
        if (!endOfStream) {
            // The reset is skipped only when nothing but EOF was read; bytes read before an EOF
            // in the lookahead are read again as data or consumed with the delimiter.
            source.reset();
        }

        // Precedence runs EOF, then close delimiter, then middle delimiter.
        if (endOfStream) {
            return StreamCloseListener.END_OF_STREAM;
        } else if (closeBoundary) {
            return StreamCloseListener.CLOSE_BOUNDARY;
        } else if (middleBoundary) {
            return StreamCloseListener.MIDDLE_BOUNDARY;
        } else {
            return StreamCloseListener.DATA;
        }

    }

    // -------------------------------------------------
    // Private methods for lookahead purposes
    // -------------------------------------------------

    /**
     * Reads a single byte and increments the counter.
     *
     * @return the byte read from the stream
     */
    private int readByte() throws IOException {
        // Every read counts, EOF included, and the count is what consumeLookahead() later
        // discards.
        lastByte = source.read();
        bytesSinceMark++;
        return lastByte;
    }

    /**
     * Returns the byte most recently read from the stream.
     *
     * @return the current byte in the stream
     */
    private int peekByte() {
        return lastByte;
    }

    /**
     * Skips linear whitespace. The linear whitespace is ignored. If no
     * whitespace was present then this method also succeeds.
     *
     * @throws IOException
     *             if an error occurs reading the stream
     */
    private boolean skipLinearWhitespace() throws IOException {
        // This always succeeds. It sits in && chains only for its side effect of advancing.
        int whiteSpace = peekByte();
        while ((whiteSpace == 0x09) || (whiteSpace == 0x20)) {
            whiteSpace = readByte();
        }
        return true;
    }

    /**
     * Skips the '--'
     *
     * @return true if '--' were matched, false otherwise
     * @throws IOException
     *             if an error occurs
     */
    private boolean matchDashes() throws IOException {
        if (matchByte('-') && matchByte('-')) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Checks for the existence of the boundary string in the stream.
     *
     * @return true, if the boundary string was matched; otherwise, false
     * @throws IOException
     *             if an error occurs
     */
    private boolean matchBoundary() throws IOException {
        int i = 0;
        int b = peekByte();
        // The match is byte against char and case-sensitive. An empty boundary matches at once,
        // and a null boundary throws NullPointerException.
        while ((i < boundary.length()) && (b == boundary.charAt(i))) {
            b = readByte();
            i++;
        }
        if (i == boundary.length()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Determines if the next byte in the stream matches the character
     * specified. If it matches then it is moved past.
     *
     * @param comparison
     *            the character to be matched
     * @return true, if the bytes matched; otherwise false
     * @throws IOException
     *             if an error occurs
     */
    private boolean matchByte(int comparison) throws IOException {
        if (peekByte() == comparison) {
            readByte();
            return true;
        }
        return false;
    }

    /**
     * Matches the line end, could be LF, CR or CRLF depending on the line break
     * mode of the container.
     *
     * @return true, if the line end sequence was matched; otherwise false
     * @throws IOException
     *             if an error occurs
     */
    private boolean matchLineEnd() throws IOException {
        boolean result = false;
        int myEol = eolState;
        int b = peekByte();
        // Only the break of the current mode matches, and an unknown mode matches nothing. In CRLF
        // mode the LF is read; CR and LF modes read nothing.
        if ((b == '\r') && ((myEol == LINESEP_CR) || (myEol == LINESEP_CRLF))) {
            if (myEol == LINESEP_CRLF) {
                if (readByte() == '\n') {
                    result = true;
                } else {
                    result = false;
                }
            } else {
                result = true;
            }
        } else if ((b == '\n') && (myEol == LINESEP_LF)) {
            result = true;
        }
        return result;
    }

    /**
     * Matches a leading line break.
     *
     * @return true, if the leading line break sequence was matched; otherwise
     *         false
     * @throws IOException
     *             if an error occurs
     */
    private boolean matchLeadingLineBreak() throws IOException {
        // If we don't know what the line break is, find out.
        boolean match = false;
        // The first line break seen fixes the EOL mode for the rest of the stream.
        if (eolState == LINESEP_UNKNOWN) {
            // This could be either a CRLF, CR or LF.
            int c = peekByte();
            if (c == '\r') {
                match = true;
                if (readByte() == '\n') {
                    // Reads past the LF, so lastByte is the first byte after the break, where dash
                    // matching expects it.
                    readByte();
                    eolState = LINESEP_CRLF;
                } else {
                    eolState = LINESEP_CR;
                }
            } else if (c == '\n') {
                eolState = LINESEP_LF;
                match = true;
                readByte();
            }
        } else if (matchLineEnd()) {
            // Steps past the last byte of the break, since matchLineEnd() leaves it as the current
            // byte.
            readByte();
            match = true;
        }
        return match;
    }

    // =================================================
    // ============= Instance Fields ===================
    // =================================================

    // The state of the boundary marker
    private int boundaryState = StreamCloseListener.DATA;

    // If the stream is closed, we cannot consume the stream.
    private boolean closed = false;

    // The boundary separator string for the container to which this stream
    // belongs
    private String boundary;

    // The end-of-line state: -1 unknown, 0 CRLF, 1 LF, 2 CR only.
    private int eolState;

    // The object that is responsible for this stream.
    private StreamCloseListener owner;

    // -------------------------
    // Fields for look-ahead
    // -------------------------

    // The underlying stream
    private InputStream source;

    // The current byte we are up to in the stream
    private int lastByte;

    // The number of bytes read since the mark was set. These are discarded
    // from the underlying stream by consumeLookahead().
    private int bytesSinceMark = 0;

    // Indicates whether we are at the start of a line. Middle boundary must not
    // be preceded by a valid character sequence if we are not at a line start.
    private boolean atLineStart = false;

}
