package com.zentevo.util;

import java.util.Base64;

/**
 * Base64 encoder for binary values written into XML: MIME form, lines of 76 characters
 * separated by a new line.
 */
public class BASE64Encoder
{
	/** Line separator of the encoded text. */
	private static final byte[] LINE_SEPARATOR = { (byte) '\n' };

	/**
	 * Encodes bytes.
	 *
	 * @param bytes the bytes to encode
	 * @return the Base64 text
	 */
	public String encode(byte[] bytes)
	{
		// 76 characters per line, joined by a lone newline, with none after the last line.
		return Base64.getMimeEncoder(76, LINE_SEPARATOR).encodeToString(bytes);
	}
}
