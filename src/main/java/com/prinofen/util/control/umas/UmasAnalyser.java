/*
 * Turns address text into AddressUmas objects. A symbol record with a nonzero SYMBOLE_ID yields a
 * type-2 address whose block and offset come from that id plus the record's OFFSET, with size
 * taken from its TYPE. Without a symbol, parse(String) reads direct %-addresses of the form % +
 * location letter + optional size letter + number + optional ":count", such as %MW100:4. It maps
 * the letters to an object type with getSTDObjectType and rejects dotted and bracketed forms.
 */
package com.prinofen.util.control.umas;

import com.prinofen.util.control.Address;
import com.prinofen.util.control.DT;
import com.prinofen.util.control.IParser;
import com.prinofen.util.control.ProtocolException;
import com.zentevo.data.IMultiData;



public class UmasAnalyser implements IParser, AddressUmasConsts {

    static String SYMBOLE_ID   = "SYMBOLE_ID";
    static String SYMBOLE_TYPE = "SYMBOLE_TYPE";
    static String TYPE         = "TYPE";
    static String OFFSET       = "OFFSET";
    static String LENGTH       = "LENGTH";

    /**
     * The block sits in the high 32 bits of the symbol id and the offset in the low 32 bits:
     * 0x0000002A00000010 gives block 42 and offset 16.
     */
    public int getBlock(long sym) {
        return (int) ((sym >> 32) & 0xFFFFFFFFL);
    }

    public int getOffset(long sym) {
        return (int) (sym & 0xFFFFFFFFL);
    }

    public Address parse(String address, IMultiData symbole) throws ProtocolException {

        AddressUmas addUmas;
        int quantity =1;
        long symbolId = 0;

        if (symbole != null) {
            symbolId = symbole.getLong(SYMBOLE_ID);
        }

        // A null record or an id of 0 means a direct address; "UNLOCATED" cannot be parsed that
        // way and is rejected.
        if (symbolId == 0) {
            if (address.equals("UNLOCATED"))
             throw new ProtocolException("INVALID ADDRESS");
            else
                return parse(address);
        }
        // Only a TYPE named as DT 9 takes its quantity from LENGTH; every other type gives
        // quantity 1.
        if (symbole.getString(TYPE).equals(DT.toName((short) 9)))
            quantity = symbole.getInt(LENGTH);

         if (!address.equals("UNLOCATED")) {
             // parsed only to validate the located address; the result is not used
             parse(address);
         }
         addUmas = new AddressUmas(quantity);

        long rOffset = symbole.getInt(OFFSET);

        // Bit 0 is passed, so setBOLAddress also sets fExtractedBit with bit 0.
        addUmas.setBOLAddress(getBlock(symbolId), getOffset(symbolId) + (int) rOffset, 0);
        addUmas.idDataType = DT.toDT(symbole.getString(TYPE));

        if (addUmas.getDataType() == 25) {
            addUmas.fEBoolVar = true;
        }

        // BOLSize is what getObjectSize returns for this type-2 address.
        addUmas.BOLSize = DT.getSize(addUmas.idDataType);

        return addUmas;
    }


    /**
     * Example: "%mw100:4" is upper-cased, takes width 4 and leaves "%MW100". That gives location
     * 'M', size 'W', offset 100, block 3 and data type 4.
     */
    public Address parse(String toParse) throws ProtocolException {

        AddressUmas UMASA;
        String tmpStr;

        int startIdx = 0;
        tmpStr = toParse.toUpperCase();
        int width = 1;
        int colonIdx = tmpStr.indexOf(':');

        if (colonIdx != -1) {
            // A non-numeric count after the colon makes Integer.parseInt throw
            // NumberFormatException.
            width = Integer.parseInt(tmpStr.substring(colonIdx + 1));
            tmpStr = tmpStr.substring(0, colonIdx);
        }

        UMASA = new AddressUmas(width);

        if (tmpStr.length() < 3) {
            throw new ProtocolException(toParse);
        }
        char c = tmpStr.charAt(startIdx++);

        if (c != '%') {
            throw new ProtocolException(toParse);
        }

        UMASA.locPrfx = tmpStr.charAt(startIdx++);
        
        UMASA.sizPrfx = tmpStr.charAt(startIdx);
        // A digit or backslash right after the location letter means an implied X. In "%M5"
        // startIdx stays at 2, so the offset text is "5".
        if ((Character.isDigit(UMASA.sizPrfx)) || (UMASA.sizPrfx == '\\')) {
            UMASA.fImpliedX = true;
            UMASA.sizPrfx = 'X';
        } else {
            ++startIdx;
        }

        if (UMASA.sizPrfx == 'X') {
            UMASA.fEBoolVar = true;
        }else{
        	UMASA.fEBoolVar = false;
        }

        if (isTopologicalAddress(tmpStr)) {
            throw new ProtocolException("Not Supported");
        }

        UMASA.idAddrType = 0;

        // Any dot after the first character is rejected here, even a single one.
        if (tmpStr.lastIndexOf('.') > 0)
        {
            throw new ProtocolException("Not Supported");
        }

        if (tmpStr.lastIndexOf("[") > 0)
        {
            throw new ProtocolException("Not Supported");
        }

       // Unsupported letter pairs such as %KX throw InvalidSize, and an unknown location letter
       // throws UnknownType.
       UMASA.block = getSTDObjectType(UMASA.locPrfx, UMASA.sizPrfx);

        String offsetStr = tmpStr.substring(startIdx);

        UMASA.offset = Integer.parseInt(offsetStr);

        // index and bit are not set in this method and stay 0, so in practice only the 0..0xFFFF
        // offset range is checked. "%MW-1" is rejected here.
        if ((UMASA.offset < 0) || (UMASA.offset > 0xFFFF) ||
            (UMASA.index < 0) || (UMASA.index > 0xFFFF) ||
            (UMASA.bit < 0) || (UMASA.bit > 0x000F)) {
            throw new ProtocolException(toParse);
        }

        UMASA.setDirectAddressDataType(UMASA.sizPrfx);

        return UMASA;
    }


    /**
     * True when there are at least two dots and the first dot is not the first character.
     */
    private static boolean isTopologicalAddress(String tmpStr) {
        int dotIdx = tmpStr.indexOf('.');
        if (dotIdx > 0) {
            try {
                if (tmpStr.indexOf('.', dotIdx + 1) >= 0) {
                    return true;
                }
            } catch (Exception e) {
                return false;
            }
        }
        return false;
    }


  private static byte getIOObjectType(char locPrfx, char sizPrfx) throws ProtocolException {

        switch (locPrfx) {
            case 'M':
                switch (sizPrfx) {
                    case 'W':
                    case 'D':
                        return 5;
                    default:
                        throw new ProtocolException("InvalidSize");
                }
            case 'K':
                switch (sizPrfx) {
                    case 'W':
                    case 'D':
                        return 10;
                    default:
                        throw new ProtocolException("InvalidSize");
                }
            case 'Q':
                switch (sizPrfx) {
                    case 'X':
                        return 2;
                    case 'W':
                    case 'D':
                        return 4;
                    default:
                        throw new ProtocolException("InvalidSize");
                }
            case 'I':
                switch (sizPrfx) {
                    case 'X':
                        return 1;
                    case 'W':
                    case 'D':
                        return 3;
                    default:
                        throw new ProtocolException("InvalidSize");
                }
        }
        throw new ProtocolException("UnknownType");
    }

    /**
     * The full table is S: X 0, W 1, D 37; M: X 2, W 3, D 38, F 40; K: W 4, D 39; I: X 5, W 6.
     */
    private static byte getSTDObjectType(char locPrfx, char sizPrfx) throws ProtocolException {

        switch (locPrfx) {
            case 'S':
                switch (sizPrfx) {
                    case 'X':
                        return 0;
                    case 'W':
                        return 1;
                    case 'D':
                        return 37;
                    default:
                        throw new ProtocolException("InvalidSize");
                }
            case 'M':
                switch (sizPrfx) {
                    case 'X':
                        return 2;
                    case 'W':
                        return 3;
                    case 'D':
                        return 38;
                    case 'F':
                        return 40;
                    default:
                        throw new ProtocolException("InvalidSize");
                }
            case 'K':
                switch (sizPrfx) {
                    case 'W':
                        return 4;
                    case 'D':
                        return 39;
                    default:
                        throw new ProtocolException("InvalidSize");
                }
            case 'I':
                switch (sizPrfx) {
                    case 'X':
                        return 5;
                    case 'W':
                        return 6;
                    default:
                        throw new ProtocolException("InvalidSize");
                }
            default:
                throw new ProtocolException("UnknownType");
        }
    }
}
