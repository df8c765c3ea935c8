package com.tibco.net.dime.impl;

import com.tibco.net.dime.DimeChunkedRecords;
import com.tibco.net.dime.DimeMessage;
import com.tibco.net.dime.DimeOptionElement;
import com.tibco.net.dime.DimeRecord;

import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;

/**
 * Serializes a DimeMessage as a byte stream, one record at a time. Each record is walked through a
 * state machine: header, big-endian length fields, then zero-padded data blocks.
 */
public class DimeInputStream extends InputStream {

	@Override
	public int read() throws IOException
	{
		c_bytesRead++;
		byte rc = -1;

		DimeRecord record = currentRecord();

		if (record != null) {
			switch (state) {

			// getHeader() builds the header once per record; only its first two bytes are emitted
			// here.
			case STATE_HEADER:
				rc = getHeader()[position];
				position++;
				if (position >= HEADER_SIZE)	{
					position = 0;
					// The options length is computed now so the next state can emit it.
					optionsLength = getOptionsLength();
					state++;
				}
				break;

			case STATE_OPTIONS_LENGTH:
				// Two bytes, high byte first, because SHIFTS_2 shifts by 8 and then by 0.
				rc = (byte)(optionsLength >> SHIFTS_2[position]);
				position++;
				if (position >= OPTIONS_LENGTH_SIZE) {
					position = 0;
					payloadIdLength = 0;
					// A null payload id is written as length zero.
					if(currentRecord().getPayloadId() != null)
					payloadIdLength = (short)currentRecord().getPayloadId().getBytes().length;
					state++;
				}
				break;

			case STATE_ID_LENGTH:
				rc = (byte)(payloadIdLength >> SHIFTS_2[position]);
				position++;
				if (position >= ID_LENGTH_SIZE) {
					position = 0;
					payloadTypeLength = 0;
					// A null payload type is written as length zero too.
					if(currentRecord().getPayloadType() != null)
					payloadTypeLength = (short)currentRecord().getPayloadType().getBytes().length;
					state++;
				}
				break;

			case STATE_TYPE_LENGTH:
				rc = (byte)(payloadTypeLength >> SHIFTS_2[position]);
				position++;
				if (position >= TYPE_LENGTH_SIZE) {
					position = 0;
					payloadLength = currentRecord().getPayload() == null ? 0 : currentRecord().getPayload().length;
					state++;
				}
				break;

			case STATE_PAYLOAD_LENGTH:
				// Four bytes, high byte first; e.g. a length of 300 gives 0, 0, 1, 44.
				rc = (byte)(payloadLength >> SHIFTS_4[position]);
				position++;
				if (position >= PAYLOAD_LENGTH_SIZE) {
					position = 0;
					// Empty blocks are skipped by jumping the state ahead. Padding rounds a block up
					// to a multiple of 4: length 5 gives padding 3, and length 8 gives 4, which is
					// reset to 0.
					if (optionsLength != 0) {
						state++;
						padding = 4 - (optionsLength % 4);
					}
					else if (payloadIdLength != 0) {
						state += 2;
						padding = 4 - (payloadIdLength % 4);
					}
					else {
						startTypeData();
					}
					if (padding == 4) {
						padding = 0;
					}
				}
				break;

			case STATE_OPTIONS_DATA:
				// Bytes past the data length are the zero padding.
				if (position < optionsLength) {
					rc = getOptionsBytes()[position];
				}
				else {
					rc = 0;
				}

				position++;
				if (position >= optionsLength + padding)
				{
					position = 0;
					if (payloadIdLength != 0) {
						state++;
						padding = 4 - (payloadIdLength % 4);
					}
					else {
						startTypeData();
					}
					if (padding == 4) {
						padding = 0;
					}
				}
				break;

			case STATE_ID_DATA:
				if (position < payloadIdLength) {
					rc = currentRecord().getPayloadId().getBytes()[position];
				}
				else {
					rc = 0;
				}

				position++;
				if (position >= payloadIdLength + padding)
				{
					position = 0;
					startTypeData();
				}
				break;

			case STATE_TYPE_DATA:
				if (position < payloadTypeLength) {
					rc = currentRecord().getPayloadType().getBytes()[position];
				}
				else {
					rc = 0;
				}

				position++;
				if (position >= payloadTypeLength + padding)
				{
					position = 0;
					startPayloadData();
				}
				break;

			case STATE_PAYLOAD_DATA:
				if (position < payloadLength) {
					rc = currentRecord().getPayload()[position];
				}
				else {
					rc = 0;
				}

				position++;
				if (position >= payloadLength + padding)
				{
					position = 0;
					state++;
				}
				break;

			default:
				throw new IOException("Attempt to read past end of file.");
			}

			// After the last state the record is dropped, so the next read pulls the next chunk or
			// record.
			if (state > STATE_PAYLOAD_DATA)
			{
				position = 0;
				state = STATE_HEADER;
				resetRecord();
			}
		}

		// Once all records are used up, currentRecord() is null and -1 is returned; data bytes are
		// returned as 0..255.
		return (record == null) ? -1 : (rc & 0xFF);
	}

	/**
	 * Enters the type block, or passes over it when the type is empty.
	 */
	private void startTypeData()
	{
		state = STATE_TYPE_DATA;
		padding = (4 - (payloadTypeLength % 4)) % 4;
		if (payloadTypeLength == 0) {
			startPayloadData();
		}
	}

	/**
	 * Enters the payload block; a record with no payload skips it and finishes here.
	 */
	private void startPayloadData()
	{
		state = (payloadLength == 0) ? STATE_PAYLOAD_DATA + 1 : STATE_PAYLOAD_DATA;
		padding = (4 - (payloadLength % 4)) % 4;
	}

	/**
	 * Calculates the length of the options block.
	 */
	private short getOptionsLength()
	{
		// Each option adds 4 header bytes plus its data; e.g. options with 3 and 5 data bytes give
		// 4+3+4+5 = 16.
		short length = 0;
		if (currentRecord() != null) {
			Iterator iter = currentRecord().getOptions().iterator();
			while (iter.hasNext()) {
				/*
				 * Each option has a 2 byte type and a 2 byte length
				 * in front of its data.
				 */
				length += 4;
				length += ((DimeOptionElement)iter.next()).getLength();
			}
		}
		return length;
	}

	private byte[] getOptionsBytes()
	{
		// Built once per record; nextRecord() clears this cache.
		if (optionsBytes == null) {
			int n = 0;
			byte ba[] = new byte[getOptionsLength()];

			if (currentRecord() != null) {
				for (Iterator i = currentRecord().getOptions().iterator(); i.hasNext();) {
					DimeOptionElement oe = (DimeOptionElement)i.next();
					int value = oe.getOptionType();

					ba[n++] = (byte)(value >> SHIFTS_2[0]);
					ba[n++] = (byte)(value >> SHIFTS_2[1]);

					value = oe.getLength();
					ba[n++] = (byte)(value >> SHIFTS_2[0]);
					ba[n++] = (byte)(value >> SHIFTS_2[1]);

					for (int j = 0; j < value; j++) {
						ba[n++] = oe.getOptionData()[j];
					}
				}
			}
			optionsBytes = ba;
		}
		return optionsBytes;
	}

	/**
	 * Clears the current record so that
	 * the next call to <code>currentRecord()</code>
	 * requests a new one.
	 */
	private void resetRecord()
	{
		if (currentRecord != null) {
			// Only the first record served gets the first-record flag in getHeader().
			isFirstRecord = false;
		}
		currentRecord = null;
	}

	/**
	 * Returns the message record currently being serialized.
	 */
	private DimeRecord currentRecord()
	{
		if (currentRecord == null) {
			currentRecord = nextRecord();
		}
		return currentRecord;
	}

	/**
	 * Returns the next message record to serialize (if any) and
	 * does appropriate clean up of the previous record.
	 *
	 * @return the next record to write or <code>null</code> if there is no
	 * 						next record.
	 */
	private DimeRecord nextRecord()
	{
		DimeRecord newRecord = null;

		// A chunk iterator left open by the previous chunked record is drained before the message
		// iterator advances.
		if (getChunkIterator() != null && getChunkIterator().hasNext()) {
			newRecord = (DimeRecord)getChunkIterator().next();
		}
		else if (getRecordIterator().hasNext()) {
			newRecord = (DimeRecord)getRecordIterator().next();
			chunks = null;
		}

		// Per-record caches are cleared so getHeader() and getOptionsBytes() rebuild them for the
		// new record.
		options = null;
		header = null;
		optionsBytes = null;
        isChunked = newRecord instanceof DimeChunkedRecords;

		return newRecord;
	}

	private byte[] getHeader()
	{
		if (header == null && this.currentRecord() != null) {
			int value;
			header = new byte[12];

			value = currentRecord().getVersionNumber();
			// The version goes in the top 5 bits; bit 2 marks the first record and bit 1 the last
			// record.
			header[0] = (byte)(value << 3);

			if (isFirstRecord) {
				header[0] |= 4;
			}

			// Bit 0 is set on a chunked record and on each of its chunks but the last.
			boolean moreChunks = getChunkIterator() != null && getChunkIterator().hasNext();
			if (!getRecordIterator().hasNext() && !moreChunks) {
				header[0] |= 2;
			}
			else {
				header[0] |= 0;
			}

			if (moreChunks) {
				header[0] |= 1;
			}

			value = currentRecord().getPayloadTypeType();
			// The payload type format goes in the high 4 bits of the second byte.
			header[1] = (byte)(value << 4);
		}
		return header;
	}

	private DimeMessage getMessage()
	{
		return message;
	}

	private Iterator getRecordIterator()
	{
		if (records == null) {
			records = getMessage().iterator();
		}

		return records;
	}

	private Iterator getChunkIterator()
	{
		if (chunks == null &&
			currentRecord instanceof DimeChunkedRecords) {
			// Reads the field, not currentRecord(), so this call never pulls a new record.
			chunks = ((DimeChunkedRecords)currentRecord)
				.getChunks().iterator();
		}
		return chunks;
	}

	private Iterator getOptionIterator()
	{
		if (options == null &&
			currentRecord() != null &&
			currentRecord().getOptions() != null) {
			options = currentRecord().getOptions().iterator();
		}
		return options;
	}

	private boolean isChunked = false;
	private boolean isFirstRecord = true;
	private DimeMessage message;
	private DimeRecord currentRecord;
	private Iterator records;
	private Iterator chunks;
	private Iterator options;
	private short optionsLength;

	private short payloadIdLength;
	private short payloadTypeLength;
	private int payloadLength;
	private int padding;
	private byte state = STATE_HEADER;
	private byte header[] = null;
	private byte optionsBytes[] = null;
	private int position;

	// DIME states and the number of bytes written in each fixed-size state
	private static final byte STATE_HEADER = 0;
	private static final byte HEADER_SIZE = 2;
	private static final byte STATE_OPTIONS_LENGTH = 1;
	private static final byte OPTIONS_LENGTH_SIZE = 2;
	private static final byte STATE_ID_LENGTH = 2;
	private static final byte ID_LENGTH_SIZE = 2;
	private static final byte STATE_TYPE_LENGTH = 3;
	private static final byte TYPE_LENGTH_SIZE = 2;

	private static final byte STATE_PAYLOAD_LENGTH = 4;
	private static final byte PAYLOAD_LENGTH_SIZE = 4;
	private static final byte STATE_OPTIONS_DATA = 5;
	private static final byte STATE_ID_DATA = 6;
	private static final byte STATE_TYPE_DATA = 7;
	private static final byte STATE_PAYLOAD_DATA = 8;

	// DIME record byte ordering
	private static final int[] SHIFT_ONE = {1};
	private static final int[] SHIFTS_2 = {8, 0};
	private static final int[] SHIFTS_4 = {24, 16, 8, 0};
	public static int c_bytesRead = 0;

	public DimeInputStream(DimeMessage message)
	{
		this.message = message;
	}

}
