package com.tibco.net.mime;

import com.tibco.util.LineBuffer;

import java.io.IOException;
import java.io.InputStream;

/**
 * Class to provide easy access to the underlying data stream, but taking into
 * account that we may not want to read past a MIME boundary or <code>Content-Length</code>.
 */
public class PartInputStream 
extends InputStream {

	public PartInputStream(InputStream mis) {
		source = mis;
	}

	public int available() throws IOException {
		// With no boundary, remaining caps what is reported; at -1 there is no length and the
		// source decides. Values past Integer.MAX_VALUE are clamped.
		if (isUnbounded() && remaining >= 0) { // bounded by the content length
			if (remaining <= Integer.MAX_VALUE)
				return (int)remaining;
			return Integer.MAX_VALUE;
		}
		return source.available();
	}

	/**
	 * A stream with no part always closes its source; otherwise the part's close permission
	 * decides.
	 */
	public void close() throws IOException {
		// don't close the source automatically when we are closed.
		// only if close set to true.
		if (part == null || part.isClosePermitted())
			source.close();
	}

	public void mark (int readlimit) {
		source.mark(readlimit);
	}

	public boolean markSupported () {
		return source.markSupported();
	}

	public int read () throws IOException {
		if (isUnbounded() && pushback != -1) { // the byte readLine looked ahead at comes first
			int token = pushback;
			pushback = -1;
			return token;
		}
		// 0 means the Content-Length is used up. -1 never reaches 0 by decrementing; with no
		// length the count drifts to -2, -3 and so on, and no limit applies.
		if (remaining == 0)
			return -1;
		if (isUnbounded()) // not bounded so just send source value
			return readSource();
		// Bounded reads serve the current line from the buffer, refilling one line at a time. A
		// boundary line is left in the buffer and -1 is returned, so the caller can inspect it and
		// drop it with clearBoundary.
		if (bufferPos < buffer.length()) {
			if (isAtBoundary()) {
				// don't actually clear here, wait till next iteration
				return -1;
			}
			int token = buffer.get(bufferPos);
			bufferPos++;
			// Buffered bytes are signed; -1 becomes 255, so the result fits the 0..255 range
			// InputStream.read must return.
			if (token < 0)
				token += 256; // reverse sign bit
			if (remaining > 0) remaining--; // keep from going below 0
			return token;
		} else {
			String next = readLineRaw();
			if (next == null) {
				return -1;
			}
			// check for boundary, will be stored in buffer if true
			if (isAtBoundary()) {
				// don't actually clear here, wait till next iteration
				return -1;
			}
			return read();
		}
	}

	public void reset () throws IOException {
		source.reset();
		// The buffered line is dropped because the source has been rewound past it.
		buffer.clear();
		bufferPos = 0;
	}

	public long skip (long n) throws IOException {
		if (isUnbounded()) {
			if (remaining == 0)
				return 0;
			if (remaining < 0) // no Content-Length, so no limit
				return source.skip(n);
			if (remaining >= n) {
				remaining -= n;
				return source.skip(n);
			} else {
				long toSkip = remaining;
				remaining = 0;
				return source.skip(toSkip);
			}
		} else {
			// Bounded skips read byte by byte, so they stop at a boundary.
			long remain = n;
			while (remain > 0) {
				if (read() == -1)
					return (n - remain);
				remain--;
			}
			return (n - remain);
		}
	}
	
	/**
	 * Read the next line from the stream into a String.  This will drain the
	 * buffer and return the state of the stream to what it should be before
	 * a buffer is read upto a boundary.
	 * 
	 * @return a string of the contents after draining the buffer, or 
	 * 		   <code>null</code> if at the end of the stream
	 * @throws IOException
	 * 		   if an I/O error occurs reading from the stream
	 */
	public String readLine () throws IOException {
		// Returns the unread rest of the buffered line, or a fresh line, then empties the buffer.
		// At a boundary it returns null and keeps the line buffered for clearBoundary and
		// isAtLastBoundary.
		if (isAtBoundary()) {
			return null; // the end
		}
		String line = null;
		if (buffer.length() - bufferPos > 0) {
			line = buffer.subBuffer(bufferPos).toString();
		} else {
			line = readLineRaw();
			if (isAtBoundary()) {
				return null; // the end
			}
		}
		buffer.clear();
		bufferPos = 0;
		return line;
	}
	
	/**
	 * Get the part that this stream belongs to.
	 * 
	 * @return the MIME part
	 */
	public MimePart getMimePart() { return part; }
	
	void setContentLength(long contentLength) {
		if (contentLength > 0)
			this.remaining = contentLength;
		else
			this.remaining = -1; // disabled
	}
	
	boolean isAtBoundary() {
		if (isUnbounded())
			return false;
		return part.isBoundary(buffer.toString());
	}
	
	boolean isAtLastBoundary() {
		if (isUnbounded())
			return false;
		return part.isLastBoundary(buffer.toString());
	}
	
	/**
	 * Only a boundary line is dropped; after that, reads continue into the next part.
	 */
	void clearBoundary() {
		if (isUnbounded()) // no boundary
			return;
		if (isAtBoundary()) {
			buffer.clear();
			bufferPos = 0;
		}
	}

	/**
	 * The first line ending seen fixes the part's separator for later lines. The terminator stays
	 * in the buffer.
	 */
	private String readLineRaw () throws IOException {
		int originalSeparator = 
			part != null ? part.getLineSeparator() : MimeConstants.LINESEP_UNKNOWN;
		boolean atEOL = false;
		int token = -1;
		buffer.clear();
		bufferPos = 0;
		while (!atEOL) {
			if (pushback == -1) // no pushback character
				token = readSource();
			else
				token = pushback;
			if (pushback != -1)
				pushback = -1;
			// At end of data a line with no terminator is still returned; null comes only when
			// nothing was read.
			if (token == -1) { // no more data
				// if the buffer has data that didn't have a newline tack it on
				// if there is no data return null
				if (buffer.length() > 0)
					return buffer.toString();
				else
					return null;
			}
			if (token == '\r') {
				atEOL = true;
				if (originalSeparator != MimeConstants.LINESEP_UNKNOWN) { // separator already known
					// Once CRLF is known, a following LF is consumed with the CR; any other byte
					// stays in pushback, and a CR of any other mode is kept as it is.
					if (originalSeparator == MimeConstants.LINESEP_CRLF) {
						pushback = readSource();
						if (pushback == '\n') {
							pushback = -1;
							buffer.appendCRLF();
						} else
							buffer.appendCR();
					} else
						buffer.appendCR();
				} else { // check if next character is an lf
					// When the peeked byte is not LF it stays in pushback, so the next pass reads
					// it first.
					pushback = readSource();
					if (pushback == '\n') {
						if (part != null)
							part.setLineSeparator(MimeConstants.LINESEP_CRLF);
						pushback = -1; // remove the pushback char
						buffer.appendCRLF();
					} else { // only CR
						if (part != null)
							part.setLineSeparator(MimeConstants.LINESEP_CR);
						buffer.appendCR();
					}
				}
				continue;
			} else if (token == '\n') {
				if (originalSeparator == MimeConstants.LINESEP_UNKNOWN) {
					if (part != null)
						part.setLineSeparator(MimeConstants.LINESEP_LF);
				}
				atEOL = true;
				buffer.appendLF();
				continue;
			}
			buffer.append (token);
		}
		return buffer.toString();
	}

	/**
	 * Reads a byte of the source; without a boundary the Content-Length limits it.
	 */
	private int readSource () throws IOException {
		if (!isUnbounded())
			return source.read();
		if (remaining == 0)
			return -1;
		remaining--;
		return source.read();
	}
	
	/**
	 * Resets remaining, so setContentLength must be called after this.
	 */
	void setPart(MimePart part) {
		this.part = part;
		this.remaining = -1; // default to disabled
	}
	
	void resetPartStream() {
		if (part != null)
			part.resetBodyStream();
	}
	
	/**
	 * Without a part or a boundary, reads pass straight through and only Content-Length limits
	 * them.
	 */
	boolean isUnbounded() {
		return !(part != null && part.getBoundary() != null);
	}

	private InputStream source;
	private MimePart part;
	private LineBuffer buffer = new LineBuffer(128);
	private int bufferPos;
	private long remaining = -1;
	// must be in int form
	private int pushback = -1;
}
