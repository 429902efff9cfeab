package com.prinofen.util.control;

/**
 * Text of the PLC time values, as IEC 61131-3 literals, and their raw PLC encoding:
 * <ul>
 * <li>DATE (14): <code>D#2024-01-31</code>, 32 bits BCD <code>0xYYYYMMDD</code>, an
 * <code>Integer</code></li>
 * <li>TOD (15): <code>TOD#12:34:56</code>, 32 bits BCD <code>0xHHMMSS00</code>, an
 * <code>Integer</code></li>
 * <li>DT (16): <code>DT#2024-01-31-12:34:56</code>, 64 bits BCD
 * <code>0xYYYYMMDDHHMMSS00</code>, a <code>Long</code></li>
 * <li>TIME (10): <code>T#1h2m3s4ms</code>, unsigned 32 bits count of milliseconds, a
 * <code>Long</code></li>
 * </ul>
 * The long forms of the prefixes (<code>DATE#</code>, <code>TIME_OF_DAY#</code>,
 * <code>DATE_AND_TIME#</code>, <code>TIME#</code>) are read too, in any case, and the prefix may
 * be left out.
 */
public final class FT
{
	/** Type codes of the PLC (see DT). */
	private static final short CODE_TIME = 10;
	private static final short CODE_DATE = 14;
	private static final short CODE_TOD = 15;
	private static final short CODE_DT = 16;

	/** Largest TIME: the unsigned 32-bit range. */
	private static final long MAX_TIME = 0xFFFFFFFFL;

	private static final String[] TIME_UNITS = { "d", "h", "m", "s", "ms" };
	private static final long[] TIME_UNIT_MS = { 86400000L, 3600000L, 60000L, 1000L, 1L };

	/**
	 * Parses the text of a time value.
	 *
	 * @param text the literal
	 * @param format format selector of the caller (8 for the dates, 7 for TIME); the literal form
	 *            depends on the type code only
	 * @param dtCode type code: 14 DATE, 15 TOD, 16 DT, 10 TIME
	 * @return the raw value (<code>Integer</code> for DATE and TOD, <code>Long</code> for DT and
	 *         TIME), or null when the text is not a valid value of the type
	 */
	public static Number parseValue(String text, int format, short dtCode)
	{
		if (text == null) {
			return null;
		}
		String body = text.trim();
		switch (dtCode) {
			case CODE_DATE :
			{
				body = stripPrefix(body, new String[] { "DATE#", "D#" });
				int date = parseDate(body);
				if (date == -1) {
					return null;
				}
				// Years from 8000 set the top bit, so the Integer is negative.
				return new Integer(date);
			}
			case CODE_TOD :
			{
				body = stripPrefix(body, new String[] { "TIME_OF_DAY#", "TOD#" });
				int tod = parseTod(body);
				if (tod == -1) {
					return null;
				}
				return new Integer(tod);
			}
			case CODE_DT :
			{
				body = stripPrefix(body, new String[] { "DATE_AND_TIME#", "DT#" });
				// the date is followed by '-' and the time of day
				if (body.length() < 11 || body.charAt(10) != '-') {
					return null;
				}
				int date = parseDate(body.substring(0, 10));
				int tod = parseTod(body.substring(11));
				if (date == -1 || tod == -1) {
					return null;
				}
				// Masking stops a negative date or time from filling the other half with sign
				// bits. The example gives 0x2024013112345600.
				return new Long(((date & 0xFFFFFFFFL) << 32) | (tod & 0xFFFFFFFFL));
			}
			case CODE_TIME :
			{
				body = stripPrefix(body, new String[] { "TIME#", "T#" });
				long time = parseTime(body);
				if (time == -1) {
					return null;
				}
				return new Long(time);
			}
			default :
				return null;
		}
	}

	/**
	 * Formats a time value.
	 *
	 * @param value the raw value
	 * @param format format selector of the caller (8 for the dates, 7 for TIME); the literal form
	 *            depends on the type code only
	 * @param dtCode type code: 14 DATE, 15 TOD, 16 DT, 10 TIME; any other type gives the
	 *            number in decimal
	 * @return the literal; the number in decimal when the value is not a valid encoding of the
	 *         type; null for a null value
	 */
	public static String formatValue(Long value, int format, short dtCode)
	{
		if (value == null) {
			return null;
		}
		long v = value.longValue();
		switch (dtCode) {
			case CODE_DATE :
				// The 32-bit pattern must come in unsigned. A sign-extended negative Long is not
				// BCD and comes out in decimal.
				if (isBcd(v, 8)) {
					return "D#" + formatDate((int) v);
				}
				break;
			case CODE_TOD :
				if (isBcd(v, 8)) {
					return "TOD#" + formatTod((int) v);
				}
				break;
			case CODE_DT :
				if (isBcd(v, 16)) {
					// The high word is the date; (int) keeps the low word, the time of day.
					return "DT#" + formatDate((int) (v >>> 32)) + "-" + formatTod((int) v);
				}
				break;
			case CODE_TIME :
				// Values outside the unsigned 32-bit range come out in decimal.
				if (v >= 0 && v <= MAX_TIME) {
					return "T#" + formatTime(v);
				}
				break;
			default :
		}
		return Long.toString(v);
	}

	// ------------------------------------------------------------ private

	/** Removes the first prefix found, in any case. */
	private static String stripPrefix(String text, String[] prefixes)
	{
		// The prefix is matched in upper case but cut from the original text, so the rest keeps
		// its case.
		String upper = text.toUpperCase();
		for (int i = 0; i < prefixes.length; i++) {
			if (upper.startsWith(prefixes[i])) {
				return text.substring(prefixes[i].length());
			}
		}
		return text;
	}

	/** YYYY-MM-DD to BCD 0xYYYYMMDD, -1 if invalid. */
	private static int parseDate(String text)
	{
		if (text.length() != 10 || text.charAt(4) != '-' || text.charAt(7) != '-') {
			return -1;
		}
		int year = digits(text, 0, 4);
		int month = digits(text, 5, 7);
		int day = digits(text, 8, 10);
		// Year 0000 is accepted. Days are checked against the month, so "2023-02-29" is rejected.
		if (year < 0 || month < 1 || month > 12 || day < 1 || day > daysInMonth(year, month)) {
			return -1;
		}
		// For example 2024-01-31 gives 0x20240131.
		return (bcd(year) << 16) | (bcd(month) << 8) | bcd(day);
	}

	/** HH:MM[:SS] to BCD 0xHHMMSS00, -1 if invalid. */
	private static int parseTod(String text)
	{
		int seconds = 0;
		// Eight characters means seconds are given; five, "HH:MM", means seconds 0. "12:34:56"
		// gives 0x12345600.
		if (text.length() == 8) {
			if (text.charAt(5) != ':') {
				return -1;
			}
			seconds = digits(text, 6, 8);
		} else if (text.length() != 5) {
			return -1;
		}
		if (text.charAt(2) != ':') {
			return -1;
		}
		int hours = digits(text, 0, 2);
		int minutes = digits(text, 3, 5);
		// A non-digit gives -1 from digits, which these range checks reject.
		if (hours < 0 || hours > 23 || minutes < 0 || minutes > 59 || seconds < 0 || seconds > 59) {
			return -1;
		}
		return (bcd(hours) << 24) | (bcd(minutes) << 16) | (bcd(seconds) << 8);
	}

	/**
	 * Units d, h, m, s, ms, in this order, each at most once, '_' allowed between them; a number
	 * may have a decimal part. Gives milliseconds, -1 if invalid or out of the 32-bit range.
	 */
	private static long parseTime(String text)
	{
		// '_' becomes a space, so "1h_30m" reads as "1h 30m". Lower-casing lets units come in any
		// case.
		String body = text.replace('_', ' ').trim().toLowerCase();
		int pos = 0;
		int lastUnit = -1;
		double total = 0;
		if (body.length() == 0) {
			return -1;
		}
		while (pos < body.length()) {
			if (body.charAt(pos) == ' ') {
				pos++;
				continue;
			}
			int start = pos;
			while (pos < body.length()
				&& (Character.isDigit(body.charAt(pos)) || body.charAt(pos) == '.')) {
				pos++;
			}
			if (pos == start) {
				return -1;
			}
			double number;
			try {
				// A malformed number such as "1.5.2" gets here and gives -1.
				number = Double.parseDouble(body.substring(start, pos));
			} catch (NumberFormatException e) {
				return -1;
			}
			int unitStart = pos;
			// The whole run of letters is the unit, so "ms" is not read as minutes followed by
			// "s".
			while (pos < body.length() && Character.isLetter(body.charAt(pos))) {
				pos++;
			}
			String unit = body.substring(unitStart, pos);
			int u = 0;
			while (u < TIME_UNITS.length && !TIME_UNITS[u].equals(unit)) {
				u++;
			}
			// A missing or unknown unit fails here. Units must strictly decrease, so "2s1h" and
			// "1s2s" give -1.
			if (u == TIME_UNITS.length || u <= lastUnit) {
				return -1;
			}
			lastUnit = u;
			// Fractions are allowed; "1.5s" adds 1500.
			total += number * TIME_UNIT_MS[u];
		}
		// Rounded to the nearest ms. The largest TIME, 4294967295 ms, is 49d17h2m47s295ms.
		long ms = Math.round(total);
		if (ms > MAX_TIME) {
			return -1;
		}
		return ms;
	}

	/** 0xYYYYMMDD to YYYY-MM-DD. */
	private static String formatDate(int bcd)
	{
		return hex(bcd >>> 16, 4) + "-" + hex((bcd >>> 8) & 0xFF, 2) + "-" + hex(bcd & 0xFF, 2);
	}

	/** 0xHHMMSS00 to HH:MM:SS. */
	private static String formatTod(int bcd)
	{
		return hex(bcd >>> 24, 2) + ":" + hex((bcd >>> 16) & 0xFF, 2) + ":"
			+ hex((bcd >>> 8) & 0xFF, 2);
	}

	/** Milliseconds to 1d2h3m4s5ms, zero parts left out. */
	private static String formatTime(long ms)
	{
		// Zero has no non-zero part, so it is written explicitly.
		if (ms == 0) {
			return "0ms";
		}
		StringBuffer buffer = new StringBuffer();
		long rest = ms;
		// For example 3723004 ms gives "1h2m3s4ms".
		for (int u = 0; u < TIME_UNITS.length; u++) {
			long n = rest / TIME_UNIT_MS[u];
			rest = rest % TIME_UNIT_MS[u];
			if (n != 0) {
				buffer.append(n).append(TIME_UNITS[u]);
			}
		}
		return buffer.toString();
	}

	/** Whether the low nibbles of the value, and nothing above them, are decimal digits. */
	private static boolean isBcd(long value, int nibbles)
	{
		// At 16 nibbles the value has nothing above them. A shift by 64 would be a shift by 0 in
		// Java, which is why that case is skipped.
		if (nibbles < 16 && (value >>> (4 * nibbles)) != 0) {
			return false;
		}
		for (int i = 0; i < nibbles; i++) {
			if (((value >>> (4 * i)) & 0xF) > 9) {
				return false;
			}
		}
		return true;
	}

	/** Decimal digits of text[start..end[, -1 if any is not a digit. */
	private static int digits(String text, int start, int end)
	{
		int n = 0;
		for (int i = start; i < end; i++) {
			char c = text.charAt(i);
			if (c < '0' || c > '9') {
				return -1;
			}
			n = n * 10 + (c - '0');
		}
		return n;
	}

	private static int bcd(int n)
	{
		// The decimal digits are read as hex: 2024 gives 0x2024. n must not be negative.
		return Integer.parseInt(Integer.toString(n), 16);
	}

	private static String hex(int bcd, int width)
	{
		// The hex form of BCD shows its decimal digits, padded with zeros; 0x5 at width 2 gives
		// "05".
		String s = Integer.toHexString(bcd);
		while (s.length() < width) {
			s = "0" + s;
		}
		return s;
	}

	private static int daysInMonth(int year, int month)
	{
		switch (month) {
			case 2 :
				// The Gregorian rule: 2000 is a leap year, 1900 is not.
				boolean leap = (year % 4 == 0 && year % 100 != 0) || year % 400 == 0;
				return leap ? 29 : 28;
			case 4 :
			case 6 :
			case 9 :
			case 11 :
				return 30;
			default :
				return 31;
		}
	}

	private FT()
	{
	}
}
