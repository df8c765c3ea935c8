/*
 * Round-trips DIME messages: the write helper drains a DimeInputStream byte by byte and the read
 * helper parses the bytes with DimeFactory.createMessage. The tests cover records with options and
 * binary payloads, chunked records followed by a plain record, a chunked record that ends the
 * message, inputs that give no records, and a message cut off partway. They also capture what
 * DefaultDimeParser.main prints. Equality checks compare whole records and messages, so they
 * depend on the record classes' equals.
 */
package com.tibco.net.dime;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.tibco.net.dime.impl.DefaultDimeChunkedRecords;
import com.tibco.net.dime.impl.DefaultDimeMessage;
import com.tibco.net.dime.impl.DefaultDimeOptionElement;
import com.tibco.net.dime.impl.DefaultDimeParser;
import com.tibco.net.dime.impl.DefaultDimeRecord;
import com.tibco.net.dime.impl.DimeInputStream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.Iterator;

import org.junit.Test;

/**
 * DIME messages written with DimeInputStream and read back with DimeFactory.
 */
public class DimeMessageTest
{
	/**
	 * Reads one byte at a time until -1, so the whole encoded message comes out regardless of how
	 * DimeInputStream buffers.
	 */
	static byte[] write(DimeMessage message) throws IOException
	{
		InputStream in = new DimeInputStream(message);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int b = in.read(); b != -1; b = in.read())
			out.write(b);
		return out.toByteArray();
	}

	static DimeMessage read(byte[] bytes)
	{
		return DimeFactory.createMessage(new ByteArrayInputStream(bytes));
	}

	static DefaultDimeRecord record(int typeType, String type, String id, byte[] payload)
	{
		// Chunk records pass null for both type and id and so take the no-argument constructor;
		// any other mix uses the two-argument one.
		DefaultDimeRecord record = (id == null && type == null) ? new DefaultDimeRecord() : new DefaultDimeRecord(type, id);
		record.setPayloadTypeType(typeType);
		record.setPayload(payload);
		return record;
	}

	@Test
	public void recordsWithOptionsAndBinaryPayloadsRoundTrip() throws IOException
	{
		DefaultDimeRecord first = record(DimeConstants.TYPE_MEDIA_TYPE, "text/plain", "id1", "hello world".getBytes());
		first.addOption(new DefaultDimeOptionElement(7, new byte[] { 1, 2, 3 }));
		// Option bytes include 0xFF and 0, so the option data must come back unchanged rather than
		// as text.
		first.addOption(new DefaultDimeOptionElement(9, new byte[] { (byte) 0xFF, 0, 4, 5, 6 }));
		byte[] all = new byte[256];
		for (int i = 0; i < all.length; i++)
			all[i] = (byte) i;
		DefaultDimeRecord second = record(DimeConstants.TYPE_ABSOLUTE_URI, "http://example.org/bytes", "id2", all);
		DefaultDimeMessage message = new DefaultDimeMessage();
		message.addRecord(first);
		message.addRecord(second);

		byte[] bytes = write(message);
		// DIME pads every field to a four-byte boundary, so the whole message length is a multiple
		// of four.
		assertEquals(0, bytes.length % 4);
		DimeMessage back = read(bytes);
		Iterator records = back.iterator();
		assertEquals(first, records.next());
		assertEquals(second, records.next());
		assertFalse(records.hasNext());
		// Besides record-by-record equality, the parsed message must equal the one written.
		assertEquals(message, back);
		assertArrayEquals(all, read(bytes).getRecord("id2").getPayload());
		// a stream that hands over one byte a read, headers and padding included
		InputStream trickle = new ByteArrayInputStream(bytes) {
			public synchronized int read(byte[] b, int off, int len)
			{
				return super.read(b, off, Math.min(len, 1));
			}
		};
		assertEquals(second, DimeFactory.createMessage(trickle).getRecord("id2"));
	}

	@Test
	public void chunkedRecordKeepsItsChunks() throws IOException
	{
		DefaultDimeChunkedRecords chunked = new DefaultDimeChunkedRecords();
		chunked.setPayloadTypeType(DimeConstants.TYPE_MEDIA_TYPE);
		chunked.setPayloadType("text/plain");
		chunked.setPayloadId("att");
		chunked.setPayload("Hello ".getBytes());
		// Later chunks carry TYPE_UNCHANGED and no type or id; they inherit these from the first
		// record.
		chunked.addChunk(record(DimeConstants.TYPE_UNCHANGED, null, null, "big ".getBytes()));
		chunked.addChunk(record(DimeConstants.TYPE_UNCHANGED, null, null, "World".getBytes()));
		DefaultDimeRecord plain = record(DimeConstants.TYPE_NONE, "", "after", "!".getBytes());
		DefaultDimeMessage message = new DefaultDimeMessage();
		message.addRecord(chunked);
		message.addRecord(plain);

		Iterator records = read(write(message)).iterator();
		DimeRecord first = (DimeRecord) records.next();
		assertTrue(first instanceof DimeChunkedRecords);
		assertEquals(DimeConstants.TYPE_MEDIA_TYPE, first.getPayloadTypeType());
		assertEquals("text/plain", first.getPayloadType());
		assertEquals("att", first.getPayloadId());
		assertArrayEquals("Hello ".getBytes(), first.getPayload());
		// The chunk list read back must equal the one added, and the first payload must hold only
		// the first chunk's bytes.
		assertEquals(chunked.getChunks(), ((DimeChunkedRecords) first).getChunks());
		DimeRecord second = (DimeRecord) records.next();
		assertEquals("after", second.getPayloadId());
		// A TYPE_NONE record written with an empty type reads back with a null type.
		assertNull(second.getPayloadType());
		assertArrayEquals("!".getBytes(), second.getPayload());
		assertFalse(records.hasNext());
	}

	@Test
	public void chunkedRecordEndingTheMessage() throws IOException
	{
		DefaultDimeChunkedRecords chunked = new DefaultDimeChunkedRecords();
		chunked.setPayloadTypeType(DimeConstants.TYPE_MEDIA_TYPE);
		chunked.setPayloadType("text/plain");
		chunked.setPayload("a".getBytes());
		chunked.addChunk(record(DimeConstants.TYPE_UNCHANGED, null, null, "b".getBytes()));
		DefaultDimeMessage message = new DefaultDimeMessage();
		message.addRecord(chunked);

		byte[] bytes = write(message);
		// CF on the first record, ME on the last chunk only
		assertEquals(1, bytes[0] & 3);
		// Offset 28 is where the chunk's header begins: 12 header bytes, plus "text/plain" padded
		// from 10 to 12, plus payload "a" padded to 4 (the record has no id or options).
		assertEquals(2, bytes[28] & 3);
		Iterator records = read(bytes).iterator();
		assertEquals(1, ((DimeChunkedRecords) records.next()).getChunks().size());
		assertFalse(records.hasNext());
	}

	@Test
	public void unreadableMessagesGiveNoRecords() throws IOException
	{
		DefaultDimeMessage message = new DefaultDimeMessage();
		message.addRecord(record(DimeConstants.TYPE_MEDIA_TYPE, "text/plain", "x", "payload".getBytes()));
		byte[] version2 = write(message);
		// Shifting 2 into the version field while keeping the low three flag bits yields a header
		// the parser rejects.
		version2[0] = (byte) ((2 << 3) | (version2[0] & 7));

		byte[][] inputs = { new byte[0], version2 };
		for (int i = 0; i < inputs.length; i++)
		{
			// Both an empty input and the wrong version must yield an empty iterator and no record
			// by id, not an exception.
			assertFalse(read(inputs[i]).iterator().hasNext());
			assertNull(read(inputs[i]).getRecord("x"));
		}
	}

	@Test
	public void truncatedPayloadEndsTheMessage() throws IOException
	{
		DefaultDimeMessage message = new DefaultDimeMessage();
		message.addRecord(record(DimeConstants.TYPE_MEDIA_TYPE, "text/plain", "a", "first".getBytes()));
		message.addRecord(record(DimeConstants.TYPE_MEDIA_TYPE, "text/plain", "b", "second payload".getBytes()));
		message.addRecord(record(DimeConstants.TYPE_MEDIA_TYPE, "text/plain", "c", "third".getBytes()));
		byte[] bytes = write(message);
		// Half the message plus four keeps the first record whole and ends before the second
		// record is complete.
		byte[] cut = new byte[bytes.length / 2 + 4];
		System.arraycopy(bytes, 0, cut, 0, cut.length);

		DimeMessage back = read(cut);
		Iterator records = back.iterator();
		assertEquals("a", ((DimeRecord) records.next()).getPayloadId());
		// the half-read second record is not given as a record
		assertFalse(records.hasNext());
		assertNull(back.getRecord("b"));
		assertNull(back.getRecord("c"));
	}

	@Test
	public void mainPrintsTheShiftedBitPatterns()
	{
		PrintStream original = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// System.out is swapped for a buffer to capture main's output, and the finally block puts
		// the original back even if main throws.
		System.setOut(new PrintStream(printed, true));
		try
		{
			DefaultDimeParser.main(new String[0]);
		}
		finally
		{
			System.setOut(original);
		}
		String[] lines = printed.toString().split("\n");
		// main prints eight lines; only the first and last are checked, each with its value as a
		// 32-digit binary string.
		assertEquals(8, lines.length);
		assertEquals("shift 0, int: 28787, binary:    00000000000000000111000001110011", lines[0].trim());
		assertEquals("shift 7r, int: 224, binary:    00000000000000000000000011100000", lines[7].trim());
	}
}
