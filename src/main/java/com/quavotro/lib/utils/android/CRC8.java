package com.quavotro.lib.utils.android;

import java.util.zip.Checksum;

/**
 * This is an 8-bit CRC with polynomial 0xD5, an initial value of 0 and no final XOR.
 */
public class CRC8 implements Checksum
{

	private int	crc	= 0x00;

	private static final int	poly = 0xD5;

	/**
	 * Prints the CRC8 of two sample strings next to their expected values.
	 */
	public static void main(String[] args)
	{
		CRC8 c = new CRC8();
		c.reset();
		c.update("test".getBytes());
		System.out.println("181=" + c.getValue());
		c.reset();
		c.update("hello world".getBytes());
		System.out.println("59=" + c.getValue());
	}

	/**
	 * XORs the byte into the register and shifts it eight times, applying the
	 * polynomial whenever the top bit is set.
	 */
	private final void update(byte data)
	{
		// A negative byte sign-extends and sets bits above 7. Only bit 7 is tested, and the extra
		// bits are dropped by the mask below.
		crc ^= data;
		for(int n = 0; n < 8; n++)
		{
			int tmp = crc << 1;
			if((crc & 0x80) != 0)
				crc = tmp ^ poly;
			else
				crc = tmp;
		}
		crc &= 0xFF;
	}

	@Override
	public long getValue()
	{
		return crc & 0xFF;
	}

	@Override
	public void reset()
	{
		crc = 0;
	}

	@Override
	public void update(byte[] data)
	{
		update(data, 0, data.length);
	}

	@Override
	public void update(byte[] data, int offset, int len)
	{
		// offset + len must not exceed data.length, or an ArrayIndexOutOfBoundsException is
		// thrown.
		for(int n = 0; n < len; n++)
			update(data[offset + n]);
	}

	@Override
	public void update(int data)
	{
		// Only the low eight bits of data are used.
		update((byte) data);
	}
}
