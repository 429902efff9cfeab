/*
 * Turns Modbus address text into AddressModbus objects. parse(String, IMultiData) reads type,
 * symbol id, length, offset and byte order from the data description, then either builds an
 * unlocated address itself or hands the text to parse(String, int); parse(String) calls that with
 * a size of 1. Text is taken apart from the right: the ;type suffix, then :size, then .bit,
 * leaving a reference digit followed by the offset. Any failure while parsing text comes out as a
 * ProtocolException with BAD_ADDRESS.
 */
package com.prinofen.util.control.modbus;

import com.prinofen.util.control.Address;
import com.prinofen.util.control.DT;
import com.prinofen.util.control.IParser;
import com.prinofen.util.control.ProtocolException;
import com.zentevo.data.IMultiData;

/** Parse Modbus control Address.
  * Located syntax: Rxxxx[.bit][:size][;type], where R is the
  * reference type digit (0, 1, 3 or 4) and xxxx the offset.
  * UNLOCATED addresses are only supported with the data description.
  */
final public class ModbusAnalyser
    implements AddressModbusConsts,
    IParser
{


    static String SYMBOLE_ID      = "SYMBOLE_ID";
    static String SYMBOLE_TYPE    = "SYMBOLE_TYPE";
    static String TYPE            = "TYPE";
    static String OFFSET          = "OFFSET";
    static String BIGENDIAN       = "Big_Endian";
    static String LENGTH          = "LENGTH";
    /* overrides the parsed address when present */
    static String MBADDRESS       = "MB_Address";

    /**
     * With no data description this is plain text parsing with size 1. Otherwise TYPE and
     * SYMBOLE_ID, and LENGTH if present, are read first, and a nonzero TYPE code replaces the type
     * the text parsing chose.
     */
    public Address parse(String strAdd, IMultiData data) throws ProtocolException
    {
        int length;
        AddressModbus plcadd=null;

        if (data == null)
            return parse(strAdd);

        // @Add data must not be modify
        short iDataType=DT.toDT(data.getString(TYPE));
        int idVariable = (int)data.getLong(SYMBOLE_ID);
        int size=1;

        if (data.isKeyExist(LENGTH))
        {
            length = data.getInt(LENGTH);
            // LENGTH is in bytes and is turned into 16-bit words, with 1 or less raised to one
            // word; e.g. LENGTH 6 gives size 3, and LENGTH 5 gives 2 because the division
            // truncates.
            if (length <= 1)
                length=2;
            size = length/2; // Modbus has 1word=2byte.
        }
        // Unlocated addresses get reference type 2, SYMBOLE_ID as symbol id and OFFSET as offset;
        // without OFFSET they are rejected.
        if (strAdd.equals("UNLOCATED"))
        {
            if (!data.isKeyExist(OFFSET))
                throw new ProtocolException("INVALID ADDRESS");
            plcadd = new AddressModbus((byte) 2,
                                       data.getInt(SYMBOLE_ID),
                                       data.getInt(OFFSET),
                                       size,
                                       iDataType,
                                       0);
        }
        else
        {
            // MB_Address, when present, replaces the given text. The word size from LENGTH is
            // passed on, but a :size suffix in the text takes its place.
            if (data.isKeyExist(MBADDRESS))
            {
                plcadd = (AddressModbus)parse(data.getString(MBADDRESS),size);
            }
            else
            {
                plcadd = (AddressModbus)parse(strAdd,size);
            }
            // Overrde Type for Dups
            if (iDataType != 0)
                plcadd.iDataType = iDataType;
            // The OFFSET value is stored as symbol id after construction, so the key packed for
            // the base Address was built with symbol id 0.
            plcadd.idSymbol = data.getInt(OFFSET);
        }

        // Without Big_Endian the flag keeps its default of false.
        if (data.isKeyExist(BIGENDIAN))
        {
            plcadd.bigEndian = data.getBoolean(BIGENDIAN);
        }

        return plcadd;
    }


    public Address parse(String strAdd) throws ProtocolException
    {
        return parse(strAdd,1);
    }

    /**
     * Example: "40010.3:2" has no ;type, gives size 2, then bit 3, leaving "40010": reference
     * digit 4, offset 10, default data type 4.
     */
    public Address parse(String strAdd, int length) throws ProtocolException
    {
        int offset;
        String offsetStr,  address = strAdd;
        String plcType=null;
        short iDataType=0;
        int idVariable=0;    // Symbol's ID
        int size=length;
        int bitNumber=0;
        byte command = 0x00;
        int nPos;
        AddressModbus plcadd=null;

        try
        {
            // Unlocated addresses need the data description; this exception is also caught below
            // and rewrapped.
            if (strAdd.equals("UNLOCATED"))
            {
                throw new ProtocolException("UNLOCATED NOT SUPPORTED WITH THIS INTERFACE");
            }

            /* Trick to know if is an from EDI Parser (trick not xml!)*/
            nPos = address.indexOf(";");
            if (nPos != -1)
            {
                plcType = strAdd.substring(nPos+1);
                address = strAdd.substring(0, nPos);
                // Format xyy:XXXX;Type (no idDataType in this case)
            }

            nPos = address.indexOf(":");
            if (nPos != -1)
            {
                size = Integer.parseInt(address.substring(nPos+1));
                address = address.substring(0, nPos);
            }

            nPos = address.indexOf(".");
            if (nPos != -1)
            {
                bitNumber = Integer.parseInt(address.substring(nPos+1));
                address = address.substring(0, nPos);
            }
            // Only the first character is the reference type; the rest, leading zeros included, is
            // read as a decimal offset.
            command = Byte.parseByte(address.substring(0, 1));
            offsetStr = address.substring(1);   // VAlue
            offset = Integer.parseInt(offsetStr);

            switch (command)
            {
                case 0:
                case 1:
                    iDataType=1;
                    plcadd = new AddressModbus(command, idVariable, offset,
                                                  size, iDataType, bitNumber);
                    break;
                // Register references 3 and 4 use data type 4 unless a ;type suffix names another.
                case 3:
                case 4:
                    if (plcType == null) /* No explicit Type: default register type */
                    {
                        plcadd = new AddressModbus(command, idVariable, offset,
                                                   size,  (short) 4, bitNumber);
                    }
                    else
                    {
                        iDataType=DT.toDT(plcType);
                        plcadd = new AddressModbus(command, idVariable, offset,
                                               size, iDataType, bitNumber);
                    }
                    break;
                // Any other digit, including 2, is rejected.
                default:
                    /* for Edi Parser Trick  */
                    throw new ProtocolException(" TYPE :" +command+" NOT SUPPORTED ");
            }
        }
        catch (Exception e)
        {
            // Every exception in the try, the ProtocolExceptions above and number format errors
            // alike, ends up here with the input text put in front of its message.
            throw new ProtocolException("MODBUS ANALYSER:" + strAdd + e.getMessage(),
                                                                              ProtocolException.BAD_ADDRESS);
        }

        return plcadd;
    }

}
