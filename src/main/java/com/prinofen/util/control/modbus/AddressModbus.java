/*
 * Holds one parsed Modbus location: reference type, symbol id, offset, data type, bit number and a
 * byte-order flag, on top of the size kept by the base Address. The constructor passes the base a
 * key packed from reference type, symbol id and offset. getCompatibleDataTypes gives the data type
 * codes a location may carry, chosen by its reference type.
 */
package com.prinofen.util.control.modbus;

import com.prinofen.util.control.Address;

final public class AddressModbus
    extends Address
    implements AddressModbusConsts
{

    // for Modbus
    byte idRefType;
    int idSymbol;
    int offset;
    short iDataType;
    int iSizeType;
    int bitNumber;
    boolean bigEndian = false;

    AddressModbus(byte idRefType, int idSymbol,
                  int offset, int size, short iDataType, int bitNumber)
    {
        super(size, calculateHashCode(idRefType, idSymbol, offset));
        this.idRefType = idRefType;
        this.idSymbol = idSymbol;
        this.offset = offset;
        this.iDataType = iDataType;
        this.bitNumber = bitNumber;
    }

    private static int calculateHashCode(byte idRefType, int idSymbol,
                                         int offset)
    {
        // Packs the three fields with shifts and OR, e.g. reference type 4, symbol 0, offset 100
        // gives 4<<28 | 100 = 0x40000064.
        return (idRefType << 28) | (idSymbol << 18) | offset;
    }

    public short[] getCompatibleDataTypes(boolean allowsConversions)
    {
        // unlocated addresses keep their own data type
        if (idRefType == 2)
        {
            return new short[] {iDataType};
        }
        else
        {
            switch (idRefType)
            {
                case 0:
                case 1:
                    return new short[] {1};
                case 3:
                case 4:
                case 6:
                    return new short[] {4, 5, 6,
                        7, 8, 9, 10};
                case 8:
                    return new short[] {5};
                default:
                    return new short[1];
            }
        }
    }


}
