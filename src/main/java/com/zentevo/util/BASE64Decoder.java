package com.zentevo.util;

import java.io.IOException;
import java.util.Base64;

/**
 * Base64 decoder for binary values read from XML: MIME form, line breaks and other characters
 * outside the Base64 alphabet are skipped.
 */
public class BASE64Decoder
{
	/**
	 * Decodes a Base64 text.
	 *
	 * @param text the Base64 text
	 * @return the decoded bytes
	 * @exception IOException the text is not valid Base64
	 */
	public byte[] decodeBuffer(String text) throws IOException
	{
		try {
			// The MIME decoder skips characters outside the alphabet but still rejects bad
			// padding.
			return Base64.getMimeDecoder().decode(text);
		} catch (IllegalArgumentException e) {
			// Rethrown as IOException, the checked failure callers already handle.
			throw new IOException("Invalid Base64 text: " + e.getMessage());
		}
	}
}
