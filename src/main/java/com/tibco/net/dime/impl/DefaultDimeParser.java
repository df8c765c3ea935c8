package com.tibco.net.dime.impl;

import com.tibco.net.dime.DimeParseException;
import com.tibco.net.dime.DimeParser;
import com.tibco.net.dime.DimeRecord;
import com.tibco.net.dime.MutableDimeRecord;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Parses DIME records from an input stream, one record per call to next().
 */
public class DefaultDimeParser implements DimeParser {

	public static void main(String args[]) {

		int x = 28787;
		formatIntBinary("shift 0", x);
		formatIntBinary("shift 1r", x >> 1);
		formatIntBinary("shift 2r", x >> 2);
		formatIntBinary("shift 3r", x >> 3);
		formatIntBinary("shift 4r", x >> 4);
		formatIntBinary("shift 5r", x >> 5);
		formatIntBinary("shift 6r", x >> 6);
		formatIntBinary("shift 7r", x >> 7);

	}

	public static final int[] BYTE_SET = {
		0x01,
		0x02,
		0x04,
		0x08,
		0x10,
		0x20,
		0x40,
		0x80
	};

	public static final int[] SHIFT_SET = {
		0x01,
		0x02,
		0x03,
		0x04,
		0x05,
		0x06,
		0x07,
		0x08
	};

	static String formatIntBinary(String prepend, int x) {

		StringBuffer sb = new StringBuffer();
		sb.append(prepend + ", int: " + x + ", binary: ");
		sb.append("   ");

		for (int i = 31; i >= 0; i--) {
			int mask = (1 << i);
			if ((x & mask) != 0) {
				sb.append("1");
			} else {
				sb.append("0");
			}
		}
		System.out.println(sb.toString());
		return sb.toString();
	}

	static String formatByteBinary(String prepend, byte x) {

		StringBuffer sb = new StringBuffer();
		sb.append(prepend + ", byte: " + x + ", binary: ");
		sb.append("   ");

		for (int i = 7; i >= 0; i--) {
			int mask = (1 << i);
			if ((x & mask) != 0) {
				sb.append("1");
			} else {
				sb.append("0");
			}
		}

		System.out.println(sb.toString());
		return sb.toString();
	}

	static void printLongBinary(String what, long x) {

		System.out.println(what + ", long: " + x + ", binary: ");
		System.out.print("   ");
		for (int i = 63; i >= 0; i--) {
			long mask = (1L << i);
			if ((x & mask) != 0) {
				System.out.print("1");
			} else {
				System.out.print("0");
			}
		}
		System.out.println();
	}

	static int readInt(byte[] b, int o) {
		return ((b[o] & 0xff) << 24) |
			(((b[o + 1] & 0xff)) << 16) |
			(((b[o + 2] & 0xff)) << 8) |
			(b[o + 3] & 0xff);
	}

	static void writeInt(int x, byte[] b, int o) {
		b[o] = (byte) (x >> 24);
		b[o + 1] = (byte) (x >> 16);
		b[o + 2] = (byte) (x >> 8);
		b[o + 3] = (byte) x;
	}

	//---DimeParser-----------------------------------------------------------------

	/**
	 * 
	 * @param inputStream the inputStream as input
	 */
	public DefaultDimeParser(InputStream inputStream) {
		setInputStream(inputStream);
	}

	/** The DIME version numbers supported by this class */
	private static final int[] SUPPORTED_VERSIONS = { 0x01 };

	/**
	 * Answer whether the passed version number is supported by this Parser.
	 * 
	 * @param versionNumber the version number
	 * @return true if supported
	 */
	public boolean isVersionSupported(int versionNumber) {
		boolean isSupported = false;
		for (int i = 0; i < SUPPORTED_VERSIONS.length; i++) {
			if (SUPPORTED_VERSIONS[i] == versionNumber) {
				isSupported = true;
				break;
			}
		}
		return isSupported;
	}

	//---Iterator---------------------------------------------------------------

	/**
	 * Returns true while there is still an input stream to parse.
	 * 
	 * @return <tt>true</tt> if the iterator may have more elements.
	 */
	public boolean hasNext() {
		if (getInputStream() != null) {
			return true;
		}
		return false;
	}

	/**
	 * Returns the next element in the iteration.
	 * 
	 * @return the next element in the iteration, null if there is none.
	 */
	public Object next() {
		DimeRecord dimeRecord = null;
		if (hasNext()) {
			dimeRecord = parseNextRecord();
		}
		return dimeRecord;
	}

	/**
	 * Not supported.
	 * 
	 * @throws UnsupportedOperationException always.
	 */
	public void remove() {
		throw new UnsupportedOperationException("remove disallowed");
	}

	//---Parser----------------------------------------------------------------

	protected synchronized DimeRecord parseNextRecord() {
		MutableDimeRecord dimeRecord = null;
		boolean lastRecord = false;
		try {
			// note the DIME version field, chunk flag, message end flag
			int chunkState = STATE_START;
			while (chunkState != STATE_UNCHUNKED && chunkState != STATE_LAST_CHUNK) {
				// the 12-byte record header
				// read in the first 12 bytes, over as many reads as the stream needs; readBytes
				// insists on all 12
				byte[] headerBytes = readBytes(12, "first 12 bytes");
				/** DIME_VERSION is the first byte shifted right by 3 bits */
				int DIME_VERSION = headerBytes[0] >> 3;
				/** reject versions that are not supported */
				if (!isVersionSupported(DIME_VERSION)) {
					throw new DimeParseException("Version " + DIME_VERSION + " is not supported.");
				}
				/** Test if an ME flag is set */
				lastRecord = (headerBytes[0] & END_FLAG_BIT) != 0;
				/** Test if a CF flag is set */
				boolean isChunk = (headerBytes[0] & CHUNK_FLAG_BIT) != 0;
				// build the record if there isn't one yet
				if (dimeRecord == null) {
					if (isChunk) {
						dimeRecord = new DefaultDimeChunkedRecords();
					} else {
						dimeRecord = new DefaultDimeRecord();
					}
				}
				// advance the chunk state
				switch (chunkState) {
					case STATE_START : {
						chunkState = (isChunk) ? STATE_FIRST_CHUNK : STATE_UNCHUNKED;
						break;
					}
					case STATE_UNCHUNKED : {
						if (isChunk) {
							throw new DimeParseException("faulty chunk flag");
						}
						break;
					}
					case STATE_FIRST_CHUNK : {
						chunkState = (isChunk) ? STATE_MIDDLE_CHUNK : STATE_LAST_CHUNK;
						break;
					}
					case STATE_MIDDLE_CHUNK : {
						if (!isChunk)
							chunkState = STATE_LAST_CHUNK;
						break;
					}
					default : {
						throw new DimeParseException("faulty chunk flag");
					}
				}
				/** TYPE_T field is the second byte shifted right by 4 bits */
				int TYPE_T = (headerBytes[1] >> 4);
				if ((chunkState == STATE_MIDDLE_CHUNK || chunkState == STATE_LAST_CHUNK) && TYPE_T != 0) {
					throw new DimeParseException("Type T field must be 0x00 middle chunk records.");
				}
				// the first chunk fills the record; each later chunk becomes a record of its own
				MutableDimeRecord target = dimeRecord;
				if (chunkState == STATE_MIDDLE_CHUNK || chunkState == STATE_LAST_CHUNK) {
					target = new DefaultDimeRecord();
					((DefaultDimeChunkedRecords) dimeRecord).addChunk(target);
				}
				target.setVersionNumber(DIME_VERSION);
				target.setPayloadTypeType(TYPE_T);
				/** Reserved field must be 0 */
				if (((byte) (headerBytes[1] << 4)) != 0) {
					throw new DimeParseException("Reserved bits must be 0, not "
						+ formatByteBinary("as is", headerBytes[1])
						+ "\n" + formatByteBinary("shifted", (byte) (headerBytes[1] << 4)));
				}
				// Options length
				int OPTIONS_LENGTH = (((headerBytes[2] & 0xFF) << 8) | ((headerBytes[3] & 0xFF)));
				// ID_LENGTH
				int ID_LENGTH = (((headerBytes[4] & 0xFF) << 8) | ((headerBytes[5] & 0xFF)));
				if ((chunkState == STATE_MIDDLE_CHUNK || chunkState == STATE_LAST_CHUNK) && ID_LENGTH != 0) {
					throw new DimeParseException("ID length must be 0 for middle chunk records.");
				}
				// TYPE_LENGTH
				int TYPE_LENGTH = (((headerBytes[6] & 0xFF) << 8) | ((headerBytes[7] & 0xFF)));
				if ((chunkState == STATE_MIDDLE_CHUNK || chunkState == STATE_LAST_CHUNK) && TYPE_LENGTH != 0) {
					throw new DimeParseException("Type length must be 0 for middle chunk records.");
				}
				// DATA_LENGTH
				int DATA_LENGTH =
					(headerBytes[8] & 0xFF) << 24
						| (headerBytes[9] & 0xFF) << 16
						| ((headerBytes[10] & 0xFF)) << 8
						| (headerBytes[11] & 0xFF);
				/*** Start reading in options ***/
				int runningTotalOptionBytesRead = 0;
				while (runningTotalOptionBytesRead + 4 <= OPTIONS_LENGTH) {
					byte[] optionElementTypeBytes = readSome(2, 0, "optionElementType");
					int optionElementType = ((optionElementTypeBytes[0] & 0xFF)) << 8 | optionElementTypeBytes[1] & 0xFF;
					runningTotalOptionBytesRead += 2;
					byte[] optionElementLengthBytes = readSome(2, 0, "optionElementLength");
					int optionElementLength = ((optionElementLengthBytes[0] & 0xFF)) << 8 | optionElementLengthBytes[1] & 0xFF;
					runningTotalOptionBytesRead += 2;
					byte[] optionElementBytes = readSome(optionElementLength, 0, "optionElementBytes");
					runningTotalOptionBytesRead += optionElementLength;
					target.addOption(new DefaultDimeOptionElement(optionElementType, optionElementBytes));
				}
				// read option padding up to the next alignment boundary
				readSome((ALIGNMENT - OPTIONS_LENGTH % ALIGNMENT) % ALIGNMENT, 0, "option padding");
				// read ID
				if (ID_LENGTH > 0) {
					byte[] idBytes = readSome(ID_LENGTH, ALIGNMENT, "id");
					target.setPayloadId(new String(idBytes));
				}
				// read type
				if (TYPE_LENGTH > 0) {
					byte[] typeNameBytes = readSome(TYPE_LENGTH, ALIGNMENT, "type");
					target.setPayloadType(new String(typeNameBytes));
				}
				// read the payload data
				if (DATA_LENGTH > 0) {
					byte[] payloadBytes = readSome(DATA_LENGTH, ALIGNMENT, "payload");
					target.setPayload(payloadBytes);
				}
			}
		} catch (IOException ex) {
			System.out.println("error: " + ex.getMessage());
			dimeRecord = null;
		} catch (DimeParseException ex) {
			System.out.println("error: " + ex.getMessage());
			dimeRecord = null;
		} finally {
			// drop the source stream after the last record, or when
			// no whole record could be parsed
			if (lastRecord || dimeRecord == null) {
				setInputStream(null);
			}
		}
		return dimeRecord;
	}

	protected byte[] readSome(int len, int alignment, String form) throws java.io.IOException, DimeParseException {
		byte[] bytes = null;
		if (len > 0) {
			bytes = readBytes(len, form);
			// an alignment of 0 means no padding follows
			int paddingLength = (alignment > 0) ? (alignment - (len % alignment)) : 0;
			if (paddingLength == alignment) {
				paddingLength = 0;
			}
			if (paddingLength != 0) {
				// the padding too may arrive over several reads
				readBytes(paddingLength, form + " padding");
			}
		}
		return bytes;
	}

	/**
	 * Read exactly len bytes from the input stream, growing the buffer only
	 * as data actually arrives.
	 */
	private byte[] readBytes(int len, String form) throws IOException, DimeParseException {
		int bufSize = Math.min(len, 8192);
		ByteArrayOutputStream out = new ByteArrayOutputStream(bufSize);
		byte[] buf = new byte[bufSize];
		int total = 0;
		while (total < len) {
			int n = getInputStream().read(buf, 0, Math.min(buf.length, len - total));
			if (n < 0) {
				throw new DimeParseException("Read only " + total + " of " + len + " for " + form + ".");
			}
			out.write(buf, 0, n);
			total += n;
		}
		return out.toByteArray();
	}

	protected String createId(InputStream inputStream, int customId) {
		return null;
	}

	public synchronized java.io.InputStream getInputStream() {
		return inputStream;
	}

	public synchronized void setInputStream(java.io.InputStream newInputStream) {
		inputStream = newInputStream;
	}

	//------------------------------------------------------
	// Variables
	//------------------------------------------------------

	/** Pad fields to a 4 byte alignment */
	private static final byte ALIGNMENT = 4;

	//------------------------------------------------------
	// These are bit mask constants used in parsing
	//------------------------------------------------------

	private static final byte END_FLAG_BIT = 0x02;
	private static final byte CHUNK_FLAG_BIT = 0x01;

	// chunking states
	private static final byte STATE_START = -1;
	private static final byte STATE_UNCHUNKED = 0;
	private static final byte STATE_FIRST_CHUNK = 1;
	private static final byte STATE_MIDDLE_CHUNK = 2;
	private static final byte STATE_LAST_CHUNK = 3;

	private java.io.InputStream inputStream;

}
