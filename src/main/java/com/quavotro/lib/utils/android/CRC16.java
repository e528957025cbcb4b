package com.quavotro.lib.utils.android;

/**
 * This is a bitwise 16-bit CRC with polynomial 0x1021 and the register starting at 0. Message bits
 * enter at the low end, most significant bit first.
 */
public class CRC16
{
	public CRC16()
	{
		value = 0;
	}

	public int getValue()
	{
		return value;
	}

	public void reset()
	{
		value = 0;
	}

	public void update(byte b)
	{
		// The sign extension of negative bytes is harmless, because only bit 8 of tmp is read
		// after each shift.
		int tmp = b;
		for(int a = 7; a >= 0; a--)
		{
			tmp <<= 1;
			// shift the next input bit into the register, xor the polynomial if bit 15 was set
			int shifted = (value << 1) + (tmp >>> 8 & 1);
			if((value & 0x8000) != 0)
				value = shifted ^ 0x1021;
			else
				value = shifted;
		}
		value &= 0xffff;
	}

	public int value;
}
