/*
 * Holds one parsed address as package-private fields that UmasAnalyser fills in directly:
 * idAddrType 0 marks a direct %-address and 2 a block/offset address built from a symbol. Getters
 * derive object sizes, object types and offsets from those fields. increment() moves the address
 * to the next element. setAddressDataType checks a requested data type against
 * getCompatibleDataTypes before storing it.
 */
package com.prinofen.util.control.umas;

import com.prinofen.util.control.Address;
import com.prinofen.util.control.DT;
import com.prinofen.util.control.ProtocolException;


class AddressUmas extends Address implements AddressUmasConsts {

    int idAddrType;

    short idDataType;

    char locPrfx;
    char sizPrfx;

    int block;

    int offset;

    int BOLSize;

    int bus;

    int drop;

    int rack;
    int slot;

    int chan;

    int rank;

    boolean fMultipleRanks;

    int index;

    int size;

    int bit;

    boolean fImpliedX;

    boolean fIndexedAddr;

    boolean fExtractedBit;

    boolean fEBoolVar;

    AddressUmas(int this_quantity) {

        super(this_quantity, 0);
    }

    /**
     * Switches the address to type 2. A negative _bit leaves fExtractedBit and bit untouched, and
     * nothing here ever clears fExtractedBit.
     */
    public void setBOLAddress(int _bloc, int _offset, int _bit) {
        idAddrType = 2;
        block = _bloc;
        offset = _offset;
        if (_bit >= 0) {
            fExtractedBit = true;
            bit = _bit;
        }
    }

    final int getAddressType() {
        return idAddrType;
    }

    final short getDataType() {
        return idDataType;
    }

    final int getBlock() {
        return block;
    }

    final int getOffset() {
        return offset;
    }

    /**
     * Takes bits 8 to 23 of offset, so offset 0x012345 gives base 0x0123 while getRelOffset gives
     * 0x45.
     */
    final int getBaseOffset() {
        return ((offset >> 8) & 0x00FFFF);
    }

    final short getRelOffset() {
        return ((short) (offset & 0x00FF));
    }

    /**
     * The cast keeps only the low 8 bits of block.
     */
    final byte getObjectType() {
        return (byte) block;
    }

    /**
     * Element address for indexed access: offset 100, size 2 and index 3 give 106.
     */
    final int getAddress() {
        return offset + (size * index);
    }

    final boolean isBitAddress() {
        return fExtractedBit;
    }

    final int getBitNumber() {
        return bit;
    }


    final int getBus() {
        return bus;
    }

    final int getDrop() {
        return drop;
    }

    final int getRack() {
        return rack;
    }

    final int getSlot() {
        return slot;
    }

    final int getChannel() {
        return chan;
    }

    final int getRank() {
        // Object type 6 reports rank shifted down by 2, so a stored rank of 5 is returned as 3.
        if (getObjectType() == 6) {
            return rank - 2;
        }
        return rank;
    }

    final boolean isMultipleRanks() {
        return fMultipleRanks;
    }


    /**
     * Gives the size in bytes: direct addresses use the size prefix, for example 'D' gives 4; type
     * 2 uses BOLSize; any other address type gives 1.
     */
    final int getObjectSize() {
        switch (idAddrType) {
            case 0:
                switch (sizPrfx) {
                    case 'F':
                    case 'D':
                        return 4;
                    case 'X':
                        return 1;
                    case 'W':
                        return 2;
                    case 'L':
                        return 8;
                    default:
                        return 1;
                }
            case 2:
                return BOLSize;
        }
        return 1;
    }


    /**
     * True only for a data type other than 0 or 1 whose DT size is one byte.
     */
    final boolean isBytes() {
        if ((idDataType != 0) && (idDataType != 1) && (DT.getSize(idDataType) == 1)) {
            return true;
        }
        return false;
    }


    final boolean isIOMemoryObject() {
        int objecttype = getObjectType();
        switch (objecttype) {
            case 5:
            case 6:
            case 10:
                return true;
        }
        return false;
    }

    final boolean isEBoolVar() {
        return (fEBoolVar);
    }


    /**
     * Precedence is index first, then bit, then a per-type step, so an indexed bit address
     * advances only its index.
     */
    final void increment() {
        if (fIndexedAddr) {
            index++;
        } else if (fExtractedBit) {
            bit++;
        } else {
            if (idAddrType == 0) {
              
                    // (size + 1) / 2 steps in 16-bit words: X and W move 1, D and F move 2, and L
                    // moves 4.
                    offset += (this.getObjectSize() + 1) / 2;
            } else if (isIOMemoryObject()) {
                rank++;
            } else {
                chan++;
            }
        }
    }


    /**
     * Any character other than X, W, D or F, 'L' included, leaves idDataType as it was.
     */
    public void setDirectAddressDataType(char dt) {
        switch (dt) {
            case 'X':
                idDataType = 25;
                break;

            case 'W':
                idDataType = 4;
                break;

            case 'D':
                idDataType = 6;
                break;

            case 'F':
                idDataType = 8;
                break;
        }
    }


    /**
     * A requested type of 0 takes the first compatible type. Any other value must appear in the
     * list, or MismatchDT is thrown. Mapped types are allowed only for direct addresses.
     */
    public static void setAddressDataType(AddressUmas addr, short dt) throws ProtocolException {


        short compatibleDTs[] = addr.getCompatibleDataTypes(addr.idAddrType == 0);
        if (dt == 0) {
            addr.idDataType = compatibleDTs[0];
        } else {
            addr.idDataType = 0;
            for (int i = 0; i < compatibleDTs.length; i++) {
                if (dt == compatibleDTs[i]) {
                    addr.idDataType = dt;
                    break;
                }
            }
            if (addr.idDataType == 0) {
                throw new ProtocolException("MismatchDT");
            }
        }
    }


    public short[] getCompatibleDataTypes(boolean includeMappedTypes) {

        // Type 2 addresses accept only their current data type.
        if (this.idAddrType == 2) {
            return new short[]{this.idDataType};
        }

        if (this.fExtractedBit) {
            return new short[]{1};
        }

        switch (this.sizPrfx) {
            case 'X':
                return new short[]{1};
            case 'W':
                return includeMappedTypes ? new short[]{4, 5, 2, 3, 9} : new short[]{4, 5};
            case 'D':
                return new short[]{6, 7, 10, 14, 15};
            case 'F':
                return new short[]{8};
        }

        // For an unknown size prefix the array holds a single 0, so a request of 0 stores 0 and
        // any other request throws.
        return new short[1];
    }
}
