/*
 * Turns a textual PLC address such as %MF200, %IW102.3.5 or %IW\102.2.5\3.4.6, with an optional
 * ":n" unit suffix, into an AddressUnite. Both parse and parse2 work through the same steps: trim
 * and upper-case the text, strip the unit, read the segment letter at index 1 and an optional size
 * letter at index 2, then read the reference digits. With no dot, the result is a plain segment
 * reference. With dots, it is a local module access, or a remote access through a backslash path.
 * Every failure inside either method is reported as one ProtocolException carrying the normalised
 * address.
 */
package com.prinofen.util.control.xway;

import com.prinofen.util.control.Address;
import com.prinofen.util.control.IParser;
import com.prinofen.util.control.ProtocolException;
import com.zentevo.data.IMultiData;

/**
 * This class analyse the string parameter to build an AddressUnite object
 * the string must be like that : %MF200
 */
public class UniteAnalyser
	implements IParser, AddressUniteConsts
{
	/**
	 * The data argument is ignored; this simply delegates to the one-argument parse.
	 */
	public Address parse(
		String s,
		IMultiData data)
		throws ProtocolException
	{
		return parse(s);
	}

	public Address parse(String address)
		throws ProtocolException
	{
		// Stays null only if an unexpected branch is taken; every normal path either assigns it or
		// throws.
		Address add = null;

		int formatType = 0;
		int segment = 0;
		int type = 0;

		try
		{
			address = address.trim().toUpperCase();

			// Check if there is a unite
			int pos;
			// With no ":n" suffix the unit defaults to 1. For example, "%MW10:2" gives unite 2 and
			// leaves "%MW10" to parse.
			int unite = 1;
			if ((pos = address.indexOf(':')) != -1)
			{
				// Extract unity number
				unite = Integer.parseInt(address.substring(pos + 1));
				address = address.substring(0, pos);
			}

			// Get segment
			pos = 1; // Char 1 is segment  
			// Index 0 (the % sign) is never inspected. Text shorter than two characters throws
			// StringIndexOutOfBoundsException here, which the outer catch turns into an
			// invalid-address error.
			switch (address.charAt(pos))
			{
				case 'M' :
					{
						segment = 0;
						break;
					}
				case 'S' :
					{
						segment = 32;
						break;
					}
				case 'I' :
					{
						segment = 48;
						break;
					}
				case 'Q' :
					{
						segment = 64;
						break;
					}
				case 'K' :
					{
						segment = 16;
						break;
					}
				default :
					{
						throw new ProtocolException(
							"Invalid address : " + address);
					}
			}

			// Get size
			pos = 2; // Char 2 is size  
			// This method recognises only F, W and D as size letters. Each one advances pos past
			// the letter, so the digits start at index 3.
			switch (address.charAt(pos))
			{
				case 'F' :
					{
						formatType = 12;
						pos++;
						break;
					}

				case 'W' :
					{
						// 16 bits size of data builds word
						formatType = 4;
						pos++;
						break;
					}
				case 'D' :
					{
						// 32 bits size of data builds dword
						formatType = 8;
						pos++;
						break;
					}
				default :
					{
						// A constant segment (K) needs an explicit size letter. For every other
						// segment, or any non-digit character, formatType stays 0 and pos stays at
						// 2, so that character is read as the start of the number.
						if (Character.isDigit(address.charAt(pos))
							&& segment == 16)
						{
							throw new ProtocolException(
								"Invalid address : " + address);
						}
						else
						{
							formatType = 0;
							break;
						}
					}
			}

			// Get the point which indicate a access type
			int point = address.indexOf(".", pos);

			// Without a dot, only the M, K and S segments are accepted. For example, "%MW200"
			// gives ref 200, formatType 4 and segment 0.
			if (point == -1)
			{
				// No point so it's a word, or a special segment
				if ((segment == 16
					|| segment == 0
					|| segment == 32))
				{
					// Byte in a segment
					int ref = Integer.parseInt(address.substring(pos));

					add =
						new AddressUnite(
							ref,
							(short) formatType,
							(short) segment,
							unite);
				}
				else
					throw new ProtocolException("Invalid address : " + address);
			}
			else
			{
				boolean reelsSegment =
					formatType == 4
						&& (segment == 16
							|| segment == 0
							|| segment == 48
							|| segment == 64);

				boolean bitPerBit =
					formatType == 0
						&& (segment == 48
							|| segment == 64);

				// operate on their reels segment M K Q I
				if (reelsSegment)
				{
					if (segment != 48
						&& segment != 64)
					{
						throw new ProtocolException(
							"Invalid address : " + address);
					}
					type = 1;
				}
				else if (bitPerBit)
				{
					type = 2;
				}
				else
					throw new ProtocolException("Invalid address : " + address);

				int backslash = address.indexOf("\\", pos);

				if (backslash == -1)
				{
					// No "\" so it's a local PLC address
					int local = Integer.parseInt(address.substring(pos, point));
					// The number before the first dot packs station and slot. For example, 102
					// gives localStation 1 and localSlot 2.
					short localStation = (short) (local / 100);
					short localSlot = (short) (local % 100);
					String param1;
					String param2;

					int point2 = address.indexOf(".", point + 1);

					// With a single dot the bit defaults to "0". For example, "%IW102.3.5" gives
					// param1 "3" and param2 "5".
					if (point2 == -1)
					{
						param1 = address.substring(point + 1);
						param2 = "0";
					}
					else
					{
						param1 = address.substring(point + 1, point2);
						param2 = address.substring(point2 + 1);
					}

					short station;
					int bit;
					// Any non-numeric station, including MOD, ends in a ProtocolException in this
					// method.
					try
					{
						station = Short.parseShort(param1);
					}
					catch (NumberFormatException e)
					{
						if (param1.equals("MOD"))
							station = 255;
						throw new ProtocolException(
							"Invalid address : " + address);
					}

					bit = Integer.parseInt(param2);

					add =
						new AddressUnite(
							bit,
							localStation,
							localSlot,
							station,
							(short) formatType,
							(short) segment,
							(short) type,
							unite);
				}
				else
				{
					// Search the remote station

					// Extract local station
					int local = Integer.parseInt(address.substring(backslash + 1, point));
					short localStation = (short) (local / 100);
					short localSlot = (short) (local % 100);

					// Search the "." which indicate end of station of remote station
					int point2 = address.indexOf(".", point + 1);

					// Search the "\" which indicate the beginning of address of remote station
					pos = address.indexOf("\\", point + 1);

					// check if correct address
					if (point2 == -1 || pos == -1)
						throw new ProtocolException(
							"Invalid address : " + address);

					boolean bridge = false;
					boolean asi = false;

					// If the next backslash comes after the next dot, the address is treated as
					// bridged. For example, in "%IW\102.2.5\3.4.6" point2 is 9 and pos is 11, so
					// it is bridged; otherwise it is treated as ASI.
					if (pos > point2)
						bridge = true;
					else
						asi = true;

					if (bridge)
					{
						short e1 =
							Short.parseShort(address.substring(point + 1, point2));

						// A bridged address must have 2 between its first and second dots.
						if (e1 != 2)
							throw new ProtocolException(
								"Invalid address : " + address);

						short remoteNode; // Mandatory
						short remoteType; // Mandatory
						short remoteRack;

						remoteNode =
							Short.parseShort(address.substring(point2 + 1, pos));

						point = address.indexOf(".", pos + 1);

						if (point == -1)
							throw new ProtocolException(
								"Invalid address : " + address);

						remoteType =
							Short.parseShort(address.substring(pos + 1, point));

						String param1;
						String param2;

						// For bit access (type 2), everything after the dot is the rack and the
						// bit is 0. For word access, an optional further dot separates rack and
						// bit, so the example gives rack 4 and bit 6.
						if (type == 2)
						{
							param1 = address.substring(point + 1);
							param2 = "0";
						}
						else
						{
							point2 = address.indexOf(".", point + 1);

							if (point2 == -1)
							{
								param1 = address.substring(point + 1);
								param2 = "0";
							}
							else
							{

								param1 = address.substring(point + 1, point2);
								param2 = address.substring(point2 + 1);
							}
						}

						try
						{
							remoteRack = Short.parseShort(param1);
						}
						catch (NumberFormatException e)
						{
							if (param1.equals("MOD"))
							{
								remoteRack = 255;
								throw new ProtocolException(
									"Invalid address : " + address);
							}
							else
								throw e;
						}

						int bit = Integer.parseInt(param2);

						byte[] infosAddr =
							new byte[] {
								(byte) e1,
								(byte) remoteNode,
								(byte) remoteType,
								(byte) remoteRack };

						add =
							new AddressUnite(
								bit,
								localStation,
								localSlot,
								e1,
								remoteNode,
								remoteType,
								remoteRack,
								bridge,
								(short) formatType,
								(short) segment,
								(short) type,
								unite);
					}
					else if (asi)
					{
						// ASI
						throw new ProtocolException(
							"ASI address not supported : " + address);
					}
				}
			}

		}
		catch (Exception e)
		{
			throw new ProtocolException("Invalid address : " + address);
		}

		return add;
	}

	/**
	 * Parses the same grammar as parse, but also accepts the B and X size letters. It allows word
	 * access with a dot on every segment except S, maps MOD to station or rack 255, and picks the
	 * bridge path from the value 2 rather than from where the separators fall.
	 */
	public Address parse2(String address)
		throws ProtocolException
	{
		Address add = null;

		int formatType = 0;
		int segment = 0;
		int type = 0;

		try
		{
			address = address.trim().toUpperCase();

			// Check if there is a unite
			int pos;
			int unite = 1;
			if ((pos = address.indexOf(':')) != -1)
			{
				// Extract unity number
				unite = Integer.parseInt(address.substring(pos + 1));
				address = address.substring(0, pos);
			}

			// Get segment
			pos = 1;
			switch (address.charAt(pos))
			{
				case 'M' :
					segment = 0;
					break;

				case 'S' :
					segment = 32;
					break;

				case 'I' :
					segment = 48;
					break;

				case 'Q' :
					segment = 64;
					break;

				case 'K' :
					segment = 16;
					break;

				default :
					throw new ProtocolException(
						"Incorrect segment " + address.charAt(pos));
			}

			// Get size
			pos = 2;
			switch (address.charAt(pos))
			{
				// B selects format 16. X only skips the letter, leaving format 0 as for a bare
				// digit.
				case 'B' :
					formatType = 16;
					pos++;
					break;

				case 'W' :
					formatType = 4;
					pos++;
					break;

				case 'D' :
					formatType = 8;
					pos++;
					break;

				case 'F' :
					formatType = 12;
					pos++;
					break;

				case 'X' :
					pos++;
					break;

				default :
					// A non-digit character that is not a size letter leaves pos at 2, so the
					// later integer parse fails and the outer catch reports it.
					if (!Character.isDigit(address.charAt(pos)))
						break;

					if (segment == 16)
					{
						throw new ProtocolException("Invalid constant address");
					}
			}

			// Recherche un point
			int point = address.indexOf(".", pos);

			if (point == -1)
			{

				if (!(segment == 16
					|| segment == 0
					|| segment == 32))
				{
					// A bare Exception is thrown only to reach the outer catch, which supplies the
					// real message.
					throw new Exception();
				}

				int ref = Integer.parseInt(address.substring(pos));
				add =
					new AddressUnite(
						ref,
						(short) formatType,
						(short) segment,
						unite);
			}
			else
			{

				boolean reelsSegment =
					(formatType == 4
						&& segment != 32);

				boolean bitPerBit = false;
				bitPerBit =
					formatType == 0
						&& (segment == 48
							|| segment == 64);

				if (reelsSegment)
				{
					type = 1;
				}
				// bit Per bit
				else if (bitPerBit)
					type = 2;
				else
					throw new Exception();

				int backslash = address.indexOf("\\", pos);

				if (backslash == -1)
				{
					int local = Integer.parseInt(address.substring(pos, point));

					short localStation = (short) (local / 100);
					short localSlot = (short) (local % 100);

					String param1;
					String param2;

					// Word access needs a second dot here. Without one, point2 is -1 and substring
					// throws, which ends as an invalid-address error.
					if (type == 2)
					{
						param1 = address.substring(point + 1);
						param2 = "0";
					}
					else
					{
						int point2 = address.indexOf(".", point + 1);
						param1 = address.substring(point + 1, point2);
						param2 = address.substring(point2 + 1);
					}

					try
					{

						short station = Short.parseShort(param1);
						int bit = Integer.parseInt(param2);

						add =
							new AddressUnite(
								bit,
								localStation,
								localSlot,
								station,
								(short) formatType,
								(short) segment,
								(short) type,
								unite);

					}
					catch (NumberFormatException e)
					{
						// MOD in place of the station number is encoded as station 255. Any other
						// non-numeric value propagates to the outer catch.
						if (param1.equals("MOD"))
						{
							short inc = 255;

							int bit = Integer.parseInt(param2);

							add =
								new AddressUnite(
									bit,
									localStation,
									localSlot,
									inc,
									(short) formatType,
									(short) segment,
									(short) type,
									unite);
						}
						else
						{
							throw e;
						}
					}
				}
				// Search the "." which indicate the beginning of
				// the access format
				else
				{
					int local = Integer.parseInt(address.substring(backslash + 1, point));
					short localStation = (short) (local / 100);
					short localSlot = (short) (local % 100);

					int stationEnd = address.indexOf(".", point + 1);

					// The value between the first and second dots after the local number decides
					// the route: 2 means bridge, and any other number means ASI, which is
					// rejected.
					if (stationEnd == -1)
						throw new Exception();

					short e1 =
						Short.parseShort(address.substring(point + 1, stationEnd));
					point = stationEnd;

					boolean bridge = false;
					boolean asi = false;

					if (e1 == 2)
						bridge = true;
					else
						asi = true;

					if (bridge)
					{
						// La recherche de la fin de station
						pos = address.indexOf("\\", point);

						if (pos == -1)
							throw new Exception();

						short remoteNode; // Obligatoire
						short remoteType; // Obligatoire
						short remoteRack;

						remoteNode =
							Short.parseShort(address.substring(point + 1, pos));
						point = address.indexOf(".", pos + 1);

						if (point == -1)
							throw new Exception();

						remoteType =
							Short.parseShort(address.substring(pos + 1, point));

						String param1;
						String param2;

						if (type == 2)
						{
							param1 = address.substring(point + 1);
							param2 = "0";
						}
						else
						{
							int point2 = address.indexOf(".", point + 1);
							param1 = address.substring(point + 1, point2);
							param2 = address.substring(point2 + 1);
						}

						try
						{
							remoteRack = Short.parseShort(param1);
						}
						catch (NumberFormatException e)
						{
							// As with a local station, a MOD rack becomes 255 instead of failing.
							if (param1.equals("MOD"))
							{
								remoteRack = 255;
							}
							else
								throw e;
						}

						int bit = Integer.parseInt(param2);

						add =
							new AddressUnite(
								bit,
								localStation,
								localSlot,
								e1,
								remoteNode,
								remoteType,
								remoteRack,
								bridge,
								(short) formatType,
								(short) segment,
								(short) type,
								unite);

					}
					else if (asi)
					{
						// ASI
						throw new Exception();
					}

				}

			}

		}
		catch (Exception e)
		{

			// The unit suffix has already been removed from address, so it does not appear in the
			// error message.
			throw new ProtocolException("Invalid address : " + address);
		}

		return add;
	}

}
