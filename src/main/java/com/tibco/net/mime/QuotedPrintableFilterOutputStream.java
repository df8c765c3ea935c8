package com.tibco.net.mime;

import com.tibco.util.LineBuffer;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * An output stream filter which implements the quoted-printable conversion. This
 * class encodes a stream as quoted-printable, and adds line breaks as
 * necessary.
 * <p>
 * <strong>IMPORTANT:</strong> In order for the stream to be properly
 * terminated, users must ensure that the filter stream is closed before the
 * underlying stream is closed.
 * </p>
 *
 */
public class QuotedPrintableFilterOutputStream extends FilterOutputStream
        implements MimeConstants {

    /**
     * Holds the encoded current line until a hard or soft line break writes it out.
     */
    private LineBuffer lineBuffer = new LineBuffer(128);
    /**
     * Set after a CR, so that the LF of a CRLF pair does not write a second line break.
     */
    private boolean afterCarriageReturn;

    /**
     * Constructor. Creates a new instance and sets the underlying stream.
     * 
     * @param out
     *            the outputstream to be encoded
     */
    public QuotedPrintableFilterOutputStream(OutputStream out) {
        super(out);
    }

    /**
     * Encodes a single byte.
     * 
     * @param b
     *            the byte to encode
     */
    public void write(int b) throws IOException {
        if (b < 0)
            b += 256; // bytes from write(byte[]) arrive sign-extended
        // Only the byte right after a CR can be the LF of its CRLF pair.
        boolean lfAfterCarriageReturn = afterCarriageReturn && b == '\n';
        afterCarriageReturn = false;
        if (b == '\r') {
            // A CR ends the line: the buffered text goes out followed by CRLF.
            flush(true);
            afterCarriageReturn = true;
        } else if (b == '\n') {
            // A bare LF ends the line the same way. After a CR it is dropped, because the CR
            // already wrote CRLF.
            if (!lfAfterCarriageReturn)
                flush(true);
        } else if ((b > 0x20 && b < 0x3d) || (b > 0x3d && b < 0x7f)) {
            lineBuffer.append(b);
        } else if ((b == '\t' || b == ' ')) {
            lineBuffer.append(b);
        } else {
            // For bytes 0 to 255 this gives one or two hex digits, so 0x0B becomes =0b. The longer
            // forms handle values above 0xFF.
            String hex = Integer.toHexString(b);
            lineBuffer.append('=');
            if (hex.length() == 1) {
                lineBuffer.append('0');
                lineBuffer.append(hex.charAt(0));
            } else if (hex.length() == 2) {
                lineBuffer.append(hex.charAt(0)).append(hex.charAt(1));
            } else if (hex.length() == 3) {
                lineBuffer.append('0').append(hex.charAt(0));
                lineBuffer.append('=').append(hex.charAt(1)).append(hex.charAt(2));
            } else if (hex.length() > 3) {
                lineBuffer.append(hex.charAt(0)).append(hex.charAt(1));
                lineBuffer.append('=').append(hex.charAt(2)).append(hex.charAt(3));
            }
        }

        // See if we need to start a new line. One write adds at most three characters, so breaking
        // at 73 keeps every line, with its soft break '=', within 76 characters.
        if (lineBuffer.length() >= 73) {
            // The split point is just past the last space, so words are not cut. An index of 0 is
            // not used.
            int spaceIdx = lineBuffer.toString().lastIndexOf(" ");
            if (spaceIdx > 0) {
                LineBuffer newLineBuffer = lineBuffer.split(spaceIdx + 1);
                newLineBuffer.append('=');
                newLineBuffer.appendCRLF();
                out.write(newLineBuffer.getBytes());
            } else {
                // With no usable space, the whole buffer goes out with the soft break.
                lineBuffer.append('=');
                lineBuffer.appendCRLF();
                out.write(lineBuffer.getBytes());
                lineBuffer.clear();
            }
        }
    }

    /**
     * Force a line to be written
     * 
     * @throws IOException
     *             if an error occurs whilst flushing
     * @see java.io.OutputStream#flush()
     */
    public void flush() throws IOException {
        // Writes the partial line without adding a line break.
        flush(false);
    }

    public void flush(boolean newLine) throws IOException {
        int last = lineBuffer.length() - 1;
        if (newLine && last >= 0 && (lineBuffer.get(last) == ' ' || lineBuffer.get(last) == '\t')) {
            // Whitespace that ends a line is escaped, since decoders drop it raw.
            String hex = lineBuffer.get(last) == ' ' ? "20" : "09";
            out.write(lineBuffer.split(last).getBytes());
            lineBuffer.clear();
            lineBuffer.append('=').append(hex.charAt(0)).append(hex.charAt(1));
        }
        if (newLine)
            lineBuffer.appendCRLF();
        if (lineBuffer.length() > 0) {
            out.write(lineBuffer.getBytes());
            lineBuffer.clear();
        }
        super.flush();
    }

    /**
     * Close the output stream
     * 
     * @throws IOException
     *             if an error occurs whilst closing
     */
    public void close() throws IOException {
        // The buffered line is written before the underlying stream closes. This is why the filter
        // must be closed first.
        flush();
        super.close();
    }

}
