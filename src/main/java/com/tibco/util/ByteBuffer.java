package com.tibco.util;

/**
 * A growable array of bytes.
 */
public class ByteBuffer
{
	public ByteBuffer()
	{
		this(64);
	}

	protected ByteBuffer(int capacity)
	{
		data = new byte[Math.max(capacity, 1)];
	}

	/**
	 * Appends the low 8 bits of the value.
	 */
	public ByteBuffer append(int b)
	{
		if (count == data.length)
		{
			byte[] bigger = new byte[data.length * 2];
			System.arraycopy(data, 0, bigger, 0, count);
			data = bigger;
		}
		data[count++] = (byte) b;
		return this;
	}

	/**
	 * @return a copy of the bytes appended so far
	 */
	public byte[] getBytes()
	{
		byte[] copy = new byte[count];
		System.arraycopy(data, 0, copy, 0, count);
		return copy;
	}

	protected byte[] data;
	protected int count;
}
