package com.zentevo.util;

/**
 * Escapes text written as XML content.
 */
public final class Encode
{
	/**
	 * Replaces the characters <code>&amp; &lt; &gt; "</code> by their XML entities.
	 *
	 * @param text the text, null gives an empty text
	 * @return the escaped text
	 */
	public static String encodeString(String text)
	{
		if (text == null) {
			return "";
		}
		// Sized for text without entities; the buffer grows when entities are added.
		StringBuffer buffer = new StringBuffer(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			// Apostrophes pass unchanged, so the result fits content and double-quoted attributes
			// only.
			switch (c) {
				case '&':
					buffer.append("&amp;");
					break;
				case '<':
					buffer.append("&lt;");
					break;
				case '>':
					buffer.append("&gt;");
					break;
				case '"':
					buffer.append("&quot;");
					break;
				default:
					buffer.append(c);
			}
		}
		return buffer.toString();
	}

	private Encode()
	{
	}
}
