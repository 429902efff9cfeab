/*
 * Holds a dotted hexadecimal string such as "1.fe.0" and converts it into one int or one byte per
 * dot-separated element. Anything malformed raises XwayStringException.
 */
package com.prinofen.util.sdkxway.JNIAccess;

public class XwayString
{
    private String theString;

    public XwayString(String aString)
    {
        theString = aString;
    }

    public String GetString()
    {
        return theString;
    }

    /**
     * Parses each dot-separated part as one or two hex digits in either case. For "1.fe" it counts
     * one dot, allocates two slots and yields {1, 254}.
     */
    public int[] GetIntArray() throws XwayStringException
    {
        int[] theIntArray;
        int strLen,i,j,k,nbElem,nbDigit;

        nbElem = 0;
        strLen = theString.length();
        if (strLen == 0)
        {
            throw new XwayStringException(theString, "empty string !");
        }

        // Counting the dots first fixes the array size: n dots give n+1 elements.
        for (k = 0; k < strLen; k++)
        {
            if (theString.charAt(k) == '.')
            {
                nbElem++;
            }
        }

        theIntArray = new int[nbElem+1];

        i = 0; // i is index of char of string
        j = 0; // j is index of byte of array
        for (j = 0; j <= nbElem; j++)
        {
            theIntArray[j] = 0;
            nbDigit = 0;
            // Reading stops at a dot, at the end of the string or after three digits. A third
            // digit is consumed only to be rejected below, so "1ab" fails.
            while (i < strLen && nbDigit < 3)
            {
                if (theString.charAt(i) == '.')
                {
                    break; // while
                }
                switch(theString.charAt(i))
                {
                    case '0':
                    case '1':
                    case '2':
                    case '3':
                    case '4':
                    case '5':
                    case '6':
                    case '7':
                    case '8':
                    case '9':
                        // Each digit shifts the element one hex place left: 'f' then 'e' gives
                        // 15*16+14 = 254.
                        theIntArray[j] = theIntArray[j] * 16 + (theString.charAt(i) - (int) '0');
                        break;
                    case 'A':
                    case 'B':
                    case 'C':
                    case 'D':
                    case 'E':
                    case 'F':
                        theIntArray[j] = theIntArray[j] * 16 + (theString.charAt(i) - (int) 'A') + 10;
                        break;
                    case 'a':
                    case 'b':
                    case 'c':
                    case 'd':
                    case 'e':
                    case 'f':
                        theIntArray[j] = theIntArray[j] * 16 + (theString.charAt(i) - (int) 'a') + 10;
                        break;
                    default: 
                        throw new XwayStringException(theString, theString.charAt(i)+" is not an hexa digit !");
                }
                i++; 
                nbDigit++;
            }

            // Zero digits means an empty part, as in "1..2" or a trailing dot, and three means too
            // many; one or two digits pass.
            if (nbDigit == 0 || nbDigit == 3)
            {
                throw new XwayStringException(theString, "element number ("+j+") is not a 2 hexa digit number !");
            }

            // Skips the dot that ended this element; at the end of the string there is nothing to
            // skip.
            if (i < strLen)
            {
                i++; // skip '.'
            }
        }

        return theIntArray;
    }

    /**
     * Narrows each parsed element to a byte with the same low bits, so values above 0x7f become
     * negative; for example 0xfe becomes -2.
     */
    public byte[] GetByteArray() throws XwayStringException
    {
        byte[] theByteArray;
        int[] theIntArray;

        theIntArray = GetIntArray();
        theByteArray = new byte[theIntArray.length];
        for (int i = 0; i < theByteArray.length; i++)
        {
            theByteArray[i] = (byte) theIntArray[i];
        }

        return theByteArray;
    }
}
