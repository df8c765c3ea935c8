package com.tibco.util;

import java.nio.charset.StandardCharsets;

/**
 * A growable buffer holding the bytes of one line, its terminator included.
 */
public class LineBuffer extends ByteBuffer
{
	public LineBuffer(int capacity)
	{
		super(capacity);
	}

	public LineBuffer append(int b)
	{
		super.append(b);
		return this;
	}

	public LineBuffer appendCRLF()
	{
		return append('\r').append('\n');
	}

	public LineBuffer appendCR()
	{
		return append('\r');
	}

	public LineBuffer appendLF()
	{
		return append('\n');
	}

	public int length()
	{
		return count;
	}

	public byte get(int index)
	{
		return data[index];
	}

	/**
	 * @return a new buffer with the bytes from <code>from</code> to the end
	 */
	public LineBuffer subBuffer(int from)
	{
		LineBuffer sub = new LineBuffer(count - from);
		for (int i = from; i < count; i++)
		{
			sub.append(data[i]);
		}
		return sub;
	}

	/**
	 * Removes the bytes before <code>index</code>, keeping the rest in this buffer.
	 *
	 * @return a new buffer with the removed bytes
	 */
	public LineBuffer split(int index)
	{
		LineBuffer head = new LineBuffer(index);
		for (int i = 0; i < index; i++)
		{
			head.append(data[i]);
		}
		System.arraycopy(data, index, data, 0, count - index);
		count -= index;
		return head;
	}

	public void clear()
	{
		count = 0;
	}

	/**
	 * @return the bytes as characters, one per byte (ISO-8859-1)
	 */
	public String toString()
	{
		return new String(data, 0, count, StandardCharsets.ISO_8859_1);
	}
}
