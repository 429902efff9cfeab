package com.prinofen.util.control;

/**
 * Table of the PLC data types: code, name, size and largest value.
 * <pre>
 *  code name   size      code name   size
 *   1   BOOL   1 (bit)    13  LREAL  8
 *   2   SINT   1          14  DATE   4
 *   3   USINT  1          15  TOD    4
 *   4   INT    2          16  DT     8
 *   5   UINT   2          21  BYTE   1
 *   6   DINT   4          22  WORD   2
 *   7   UDINT  4          23  DWORD  4
 *   8   REAL   4          24  LWORD  8
 *   9   STRING 1 (char)   25  EBOOL  1 (bit)
 *  10   TIME   4
 *  11   LINT   8
 *  12   ULINT  8
 * </pre>
 * Code 0 stands for no or an unknown type.
 */
public final class DT
{
	/**
	 * The three tables are indexed by code and must keep the same length, 26 (codes 0 to 25).
	 * Codes 17 to 20 are gaps with a null name, size 0 and maximum 0.
	 */
	private static final String[] NAMES = {
		null, "BOOL", "SINT", "USINT", "INT", "UINT", "DINT", "UDINT", "REAL", "STRING",
		"TIME", "LINT", "ULINT", "LREAL", "DATE", "TOD", "DT", null, null, null,
		null, "BYTE", "WORD", "DWORD", "LWORD", "EBOOL"
	};

	private static final int[] SIZES = {
		0, 1, 1, 1, 2, 2, 4, 4, 4, 1,
		4, 8, 8, 8, 4, 4, 8, 0, 0, 0,
		0, 1, 2, 4, 8, 1
	};

	/**
	 * As doubles, the LINT and ULINT/LWORD maxima round to 2^63 and 2^64. REAL is bounded by
	 * Float.MAX_VALUE.
	 */
	private static final double[] MAX_VALUES = {
		0, 1.0, 127.0, 255.0, 32767.0, 65535.0, 2147483647.0, 4294967295.0, Float.MAX_VALUE, 0,
		4294967295.0, 9223372036854775807.0, 18446744073709551615.0, Double.MAX_VALUE, 0, 0, 0, 0, 0, 0,
		0, 255.0, 65535.0, 4294967295.0, 18446744073709551615.0, 1.0
	};

	/**
	 * @param name name of a type, in any case
	 * @return its code, 0 for null or an unknown name
	 */
	public static short toDT(String name)
	{
		if (name == null) {
			return 0;
		}
		// Trimmed and upper-cased, so " dint " gives 6.
		String upper = name.trim().toUpperCase();
		// The loop starts at 1 and gaps hold null, which equals never matches, so only real names
		// are found.
		for (short i = 1; i < NAMES.length; i++) {
			if (upper.equals(NAMES[i])) {
				return i;
			}
		}
		return 0;
	}

	/**
	 * @param code code of a type
	 * @return its name, null for an unknown code
	 */
	public static String toName(short code)
	{
		// Codes out of range give null instead of an exception.
		if (code < 0 || code >= NAMES.length) {
			return null;
		}
		return NAMES[code];
	}

	/**
	 * @param code code of a type
	 * @return its size in bytes (1 for the bit types and per character of STRING), 0 for an
	 *         unknown code
	 */
	public static int getSize(short code)
	{
		if (code < 0 || code >= SIZES.length) {
			return 0;
		}
		return SIZES[code];
	}

	/**
	 * @param code code of a type
	 * @return its largest value (1.0 for the bit types), 0 for the types without a numeric
	 *         range (STRING, DATE, TOD, DT) and unknown codes
	 */
	public static double maxValue(short code)
	{
		if (code < 0 || code >= MAX_VALUES.length) {
			return 0;
		}
		return MAX_VALUES[code];
	}

	private DT()
	{
	}
}
