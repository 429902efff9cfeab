package com.zentevo.util;

/**
 * Integers in byte buffers, most significant byte first (network and Modbus order).
 */
public final class Conversion
{
	/**
	 * Reads a 16-bit integer.
	 *
	 * @param buffer the bytes
	 * @param offset index of the first (most significant) byte
	 * @return the signed value
	 */
	public static short byteToShort(byte[] buffer, int offset)
	{
		// Masking with 0xFF stops sign extension of each byte: {0xFF, 0xFE} gives 0xFFFE, which
		// the cast makes -2.
		return (short) (((buffer[offset] & 0xFF) << 8) | (buffer[offset + 1] & 0xFF));
	}

	/**
	 * Reads a 32-bit integer.
	 *
	 * @param buffer the bytes
	 * @param offset index of the first (most significant) byte
	 * @return the signed value
	 */
	public static int byteToInt(byte[] buffer, int offset)
	{
		// No bounds check: offset + 3 must lie inside the buffer. {0x00, 0x01, 0x86, 0xA0} gives
		// 100000.
		return ((buffer[offset] & 0xFF) << 24)
			| ((buffer[offset + 1] & 0xFF) << 16)
			| ((buffer[offset + 2] & 0xFF) << 8)
			| (buffer[offset + 3] & 0xFF);
	}

	/**
	 * Writes the low 16 bits of a value.
	 *
	 * @param buffer the destination
	 * @param offset index of the first (most significant) byte
	 * @param value the value
	 */
	public static void shortToByte(byte[] buffer, int offset, int value)
	{
		// Bits above 16 are dropped: 70001 (0x11171) writes 0x11, 0x71.
		buffer[offset] = (byte) ((value >> 8) & 0xFF);
		buffer[offset + 1] = (byte) (value & 0xFF);
	}

	private Conversion()
	{
	}
}
