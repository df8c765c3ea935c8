package com.tibco.net.mime;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * A {@link FilterOutputStream} which encodes the data written
 * to it as Base64.
 */

public class Base64FilterOutputStream extends FilterOutputStream implements MimeConstants
{
	/**
	 * Constructor.
	 *
	 * @param os
	 *            the stream to which the Base64 data is written.
	 */
	public Base64FilterOutputStream(final OutputStream os)
	{
		super(os);
	}

	/**
	 * Writes specified octet to the stream.
	 *
	 * @param c
	 *            an octet to be written
	 * @exception IOException
	 *                upon an underlying I/O problem.
	 */
	@Override
	public void write(final int c) throws IOException
	{
		// Bytes collect in groups of three, and each full group is written as four characters
		// straight away.
		inputBlock[count++] = (byte) c;
		if (count > 2)
		{
			count = 0;
			outputBlock[0] = (byte)Base64Codec.sextetToChar((inputBlock[0] >> 2) & 0x3f);
			outputBlock[1] = (byte)Base64Codec.sextetToChar(((inputBlock[0] & 0x3) << 4) |
							((inputBlock[1] >> 4) & 0xf));
			outputBlock[2] = (byte)Base64Codec.sextetToChar(((inputBlock[1] & 0xf) << 2) |
							((inputBlock[2] >> 6) & 0x3));
			outputBlock[3] = (byte)Base64Codec.sextetToChar(inputBlock[2] & 0x3f);
			out.write(outputBlock);
		}
	}

	@Override
	public void flush() throws IOException
	{
		// A plain flush never pads, so a partial group of 1 or 2 bytes stays buffered until close.
		flush(false);
	}

	public void flush(boolean lastTime) throws IOException
	{
		// The final partial group is padded with '='; e.g. one leftover byte gives 2 characters
		// plus "==".
		if(lastTime && count > 0)
		{
			this.outputBlock[0] = (byte)Base64Codec.sextetToChar((inputBlock[0] >> 2) & 0x3f);

			if(count == 1)
			{
				this.outputBlock[1] = (byte)Base64Codec.sextetToChar((inputBlock[0] & 0x3) << 4);
				this.outputBlock[2] = PAD;
				this.outputBlock[3] = PAD;
			}
			else
			{
				this.outputBlock[1] = (byte)Base64Codec.sextetToChar(((inputBlock[0] & 0x3) << 4) |
								((inputBlock[1] >> 4) & 0xf));
				this.outputBlock[2] = (byte)Base64Codec.sextetToChar((inputBlock[1] & 0xf) << 2);
				this.outputBlock[3] = PAD;
			}
			out.write(this.outputBlock);
			count = 0;
		}
		super.flush();
	}

	@Override
	public void close() throws IOException
	{
		// The padding is written before the underlying stream closes, and only once, since
		// flush(true) empties the group.
		flush(true);
		super.close();
	}

	private byte[] inputBlock = new byte[3];
	private byte[] outputBlock = new byte[4];
	private int count = 0;
    private static final byte PAD = '=';
}
