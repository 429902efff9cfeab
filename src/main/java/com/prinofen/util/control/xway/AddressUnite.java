/*
 * Describes one PLC data location for the XWAY driver as a protocol address: an internal object,
 * an I/O point on rack, slot and channel (optionally on a FIPIO device), or a whole module. Each
 * constructor packs its arguments into a lookup key passed to Address and keeps the caller's data
 * type and segment codes for display. It then translates those codes into protocol type and
 * segment codes and, for I/O, an I/O code. UNITEOfsCode reads type, segment and code to pick the
 * request offset token, so every object constructor calls it only after setting those three.
 * equals, hashCode, IsIO and toString branch on the access kind: 0 for objects, 1 and 2 for I/O, 3
 * for modules.
 */
package com.prinofen.util.control.xway;

import com.prinofen.util.control.Address;
import com.prinofen.util.control.ProtocolException;

public class AddressUnite extends  Address implements AddressUniteConsts {
    /**
     * Offset tokens returned by UNITEOfsCode, one for each combination of protocol type, segment
     * and I/O code it accepts.
     */
    private final static int OFS_USTOKEN_FOR_MBi = 461;
    private final static int OFS_USTOKEN_FOR_KBi = 441;
    private final static int OFS_USTOKEN_FOR_MXi = 464;
    private final static int OFS_USTOKEN_FOR_SXi = 575;
    private final static int OFS_USTOKEN_FOR_MWi = 342;
    private final static int OFS_USTOKEN_FOR_SWi = 574;
    private final static int OFS_USTOKEN_FOR_KWi = 444;
    private final static int OFS_USTOKEN_FOR_MDi = 462;
    private final static int OFS_USTOKEN_FOR_SDi = 572;
    private final static int OFS_USTOKEN_FOR_KDi = 442;
    private final static int OFS_USTOKEN_FOR_MFi = 463;
    private final static int OFS_USTOKEN_FOR_KFi = 443;
    private final static int OFS_USTOKEN_FOR_IFi = 433;
    private final static int OFS_USTOKEN_FOR_IDi = 432;
    private final static int OFS_USTOKEN_FOR_IWi = 434;
    private final static int OFS_USTOKEN_FOR_IXi = 435;
    private final static int OFS_USTOKEN_FOR_IXi_ERR = 436;
    private final static int OFS_USTOKEN_FOR_QXi = 535;
    private final static int OFS_USTOKEN_FOR_QWi = 534;
    private final static int OFS_USTOKEN_FOR_QDi = 532;
    private final static int OFS_USTOKEN_FOR_QFi = 533;
    private final static int OFS_USTOKEN_FOR_MWi_i_i = 474;
    private final static int OFS_USTOKEN_FOR_MDi_i_i = 472;
    private final static int OFS_USTOKEN_FOR_MFi_i_i = 473;


    /**
     * Object number, the last part of the text name; for access 0 it alone decides equality and
     * the hash.
     */
    public int ref = 0;
    /**
     * Protocol data type code from UNITEDataType, e.g. 0x07 for words; left 0 by the module
     * constructor.
     */
    public short type = 0;
    /**
     * Protocol segment code from UNITEDataSegment: 0x64 for every bit address, otherwise 0x68 to
     * 0x6B chosen by the caller's segment.
     */
    public short segment = 0;
    public byte IOClass = 4;

    /**
     * Address kind: 0 object, 1 and 2 I/O, 3 module; hashCode, equals, IsIO and toString all
     * switch on it.
     */
    short access = 0;
    short rack = 0;
    short module = 0;
    short channel = 0;
    short device = 0;
    short moduleInDevice = 0;
    short channelInModule = 0;
    /**
     * I/O code from UNITEIOCode; stays 0 for object addresses, which sends word lookups to the
     * segment branch of UNITEOfsCode.
     */
    short code = 0;
    /**
     * Offset token chosen by UNITEOfsCode, or 0 when the segment has no token for that type.
     */
    short ofsType = 0;
    boolean isFipioAddress = false;


    int idXact;

    /**
     * Caller's segment and type codes as given; toString can name segments 0, 16, 32, 48, 64 and
     * types 0, 4, 8, 12, 16.
     */
    private short lex_segment;
    private short lex_type;


    /******** PLC object access ********/
    AddressUnite(int reference, short dataType, short segment, int quantity) {
        // The key packs the reference shifted left 7 bits with the type and segment codes in the
        // low bits (segment 64 is bit 6); the reference is reduced modulo 2 << 24 first, so
        // references that differ by a multiple of that value share a key.
        super(quantity, reference % (2 << 24) << 7 | dataType | segment);

        ref = reference;
        // Example: reference 10, dataType 4, segment 0 gives the key 10 << 7 | 4 = 1284, type 0x07
        // and segment 0x68; code stays 0, so the offset is OFS_USTOKEN_FOR_MWi (342).
        this.type = UNITEDataType(dataType, segment);
        this.segment = UNITEDataSegment(dataType, segment);
        lex_type = dataType;
        lex_segment = segment;

        access = 0;
        // Can throw ProtocolException, e.g. for a %K bit (dataType 0, segment 16), which
        // UNITEDataType leaves at type 0.
        ofsType = UNITEOfsCode();
    }

    /*
    * Constructs a new I/O address given by rack, module and channel.
    */

    AddressUnite(int reference, short rack2, short slot2, short channel2,
                       short dataType, short segment, short access, int quantity) {
        // Rack, slot and channel sit at bit 7, 15 and 23 of the key, above segment 64 (bit 6); a
        // value wider than 8 bits spills into the next field.
        super(quantity, dataType | segment | access |
                          (rack2 << 7) | (slot2 << 15) | (channel2 << 23));

        ref = reference;
        rack = rack2;
        module = slot2;
        channel = channel2;

        lex_type = dataType;
        lex_segment = segment;

        // Example: reference 2, dataType 4, segment 48 gives code 3 and type 0x07, so UNITEOfsCode
        // returns OFS_USTOKEN_FOR_IWi; with segment 16 the code is 9 and the constructor throws.
        code = UNITEIOCode(reference, dataType, segment);

        type = UNITEDataType(dataType, segment);
        this.segment = UNITEDataSegment(dataType, segment);
        this.access = access;

        ofsType = UNITEOfsCode();

    }

    /*
    * Constructs a new I/O address which may also address a device,
    * a module in that device and a channel in that module (FIPIO).
    */

    AddressUnite(int reference, short rack2, short slot2, short channel2,
                        short fipDevice, short fipModule, short fipChannel,
                       boolean fipio, short dataType, short segment,
                       short access, int quantity) {
        // In the FIPIO key the device takes the place of the channel at bit 23, and the sign bit
        // marks a FIPIO address, so FIPIO keys are negative.
        super(quantity, dataType | segment | access |
                          (rack2 << 7) | (slot2 << 15) | (fipDevice << 23)
                          |
                          (fipio ? Integer.MIN_VALUE : 0));
        ref = reference;
        rack = rack2;
        module = slot2;
        channel = channel2;
        device = fipDevice;
        moduleInDevice = fipModule;
        channelInModule = fipChannel;
        isFipioAddress = fipio;
        lex_type = dataType;
        lex_segment = segment;

        // Same translation as the rack, slot and channel constructor; the FIPIO fields feed the
        // key, equality, the hash and the text name, not the type or offset code.
        code = UNITEIOCode(reference, dataType, segment);

        type = UNITEDataType(dataType, segment);
        this.segment = UNITEDataSegment(dataType, segment);
        this.access = access;

        ofsType = UNITEOfsCode();

    }
    //------------------------------------------------------------------------------
    /****** Module address (rack and slot only) ******/

    //------------------------------------------------------------------------------
    AddressUnite(short rack2, short slot2, int quantity) {

        super(quantity, 3 | (rack2 << 2) | (slot2 << 10));
        // Key example: rack 1, slot 2 gives 3 | 4 | 2048 = 2055; lex_type and lex_segment stay 0,
        // so toString yields "%M".
        rack = rack2;
        module = slot2;

        access = 3;
        // A module address names no object, so it has no type and no offset code.
        ofsType = 0;
    }


    //------------------------------------------------------------------------------
    public boolean IsIO () {
        // Both I/O kinds count; objects (0) and modules (3) do not.
        if ((access == 1) || (access == 2)) {
            return true;
        }
        return false;
    }

    //------------------------------------------------------------------------------
    public int hashCode () {
        // Channel and ref are left out, so all I/O points on one module share a hash; e.g. rack 1,
        // module 2 without FIPIO gives 102. Module addresses (access 3) hash to 0.
        int hcode = 0;
        switch (access) {
          case 0:
            hcode = ref;
            break;
          case 1:
          case 2:
            hcode = module + (rack * 100) + (1000 * moduleInDevice) + (device * 10000);
        }
        return hcode;
    }

    //------------------------------------------------------------------------------
    public boolean equals (Object obj) {
        // obj must be an AddressUnite or the cast throws ClassCastException; the branch follows
        // this object's access, and the I/O branch compares the same fields hashCode uses.
        AddressUnite aux = (AddressUnite) obj;
        switch (access) {
          case 0:
            if (ref == aux.ref) {
                return true;
            } else {
                return false;
            }
          case 2:
          case 1:
            if ((module == aux.module) && (rack == aux.rack) &&
               (this.device == aux.device) && (moduleInDevice == aux.moduleInDevice)) {
                return true;
            } else {
                return false;
            }
        }
        // Reached for module addresses (access 3), which compare equal to any AddressUnite.
        return true;
    }

    //------------------------------------------------------------------------------
    public short getDatatype () {
        return lex_type;
    }

    public short getSegment () {
        return lex_segment;
    }

    //------------------------------------------------------------------------------
    public String toString () {
        // Builds names such as %MW10 for an object, %IW2.3.5 for I/O with rack 0, slot 2, channel
        // 3, ref 5, or %I2.MOD for channel 0xFF; access 2 leaves out the trailing object number.
        StringBuffer name = new StringBuffer("");
        try {
            name.append("%");
            switch (lex_segment) {
              case 0:
                name.append("M");
                break;
              case 32:
                name.append("S");
                break;
              case 16:
                name.append("K");
                break;
              case 48:
                name.append("I");
                break;
              case 64:
                name.append("Q");
                break;
              default:
                // An unknown code ends the name early: the catch swallows the exception and
                // finally returns what was built so far, e.g. just "%".
                throw new Exception();
            }

            switch (lex_type) {
              case 0:
                break;
              case 4:
                name.append("W");
                break;
              case 8:
                name.append("D");
                break;
              case 12:
                name.append("F");
                break;
              case 16:
                name.append("B");
                break;
              default:
                throw new Exception();
            }

            // FIPIO example: rack 0, slot 2, channel 0, device 7, module 1, channel 3, ref 5 as an
            // input word gives %IW\2.0.7\1.3.5.
            if (isFipioAddress) {
                name.append("\\");
                name.append((new Integer(rack * 100 + module)));
                name.append(".");
                name.append((new Integer(channel)));
                name.append(".");
                name.append((new Integer(device)));
                name.append("\\");

                if ((access == 1) || (access == 2)) {

                    name.append(new Integer(moduleInDevice));
                    name.append(".");
                    if (channelInModule == 0xFF) {
                        name.append("MOD");
                    } else {
                        name.append(new Integer(channelInModule));
                    }
                }

                if (access == 1) {
                    name.append(".");
                }

                if ((access == 1) || (access == 0)) {
                    name.append(new Integer(ref));
                }
            } else {

                if ((access == 1) || (access == 2)) {
                    name.append(new Integer(rack * 100 + module));
                    name.append(".");
                    if (channel == 0xFF) {
                        name.append("MOD");
                    } else {
                        name.append(new Integer(channel));
                    }
                }

                if (access == 1) {
                    name.append(".");
                }
                if ((access == 1) || (access == 0)) {
                    name.append(new Integer(ref));
                }
            }
        } catch (Exception e) {
        } finally {
            return name.toString();
        }
    }

    //------------------------------------------------------------------------------
    private short UNITEDataSegment (short dataType, short segment) {
        // Every bit address (dataType 0) gets 0x64 whatever its segment; segments 0 and 64 share
        // 0x68, and an unknown segment gives 0.
        if (dataType == 0) {
            return (0x64);
        }
        short seg = 0;
        switch (segment) {
          case 0:
          case 64:
            seg = 0x68;
            break;

          case 16:
            seg = 0x69;
            break;

          case 32:
            seg = 0x6A;
            break;

          case 48:
            seg = 0x6B;
            break;

          default:
            seg = 0x0000;
            break;
        }
        return seg;
    }

    //------------------------------------------------------------------------------
    private short UNITEDataType (short dataType, short segment) {
        // Bits are typed by segment (0x05 %M, 0x06 %S, 0x0A %I, 0x0C %Q), other sizes by dataType
        // alone; unlisted combinations stay 0 and make UNITEOfsCode throw.
        short type = 0;
        switch (dataType) {
          case 0:
            switch (segment) {
              case 0:
                type = 0x05;
                break;

              case 32:
                type = 0x06;
                break;

              case 48:
                type = 0x0A;
                break;

              case 64:
                type = 0x0C;
                break;
            }
            break;
          case 4:
            type = 0x07;
            break;

          case 8:
            type = 0x08;
            break;

          case 12:
            type = 0x09;
            break;

          case 16:
            type = 0x04;
            break;
        }
        return type;
    }

    //------------------------------------------------------------------------------
    private short UNITEOfsCode () {
        // Returns 0 rather than throwing when a type has no token for the segment, e.g. a byte in
        // segment 0x6A.
        switch (type) {
          case 4:
            switch (segment) {
              case 0x68:
                return OFS_USTOKEN_FOR_MBi;
              case 0x69:
                return OFS_USTOKEN_FOR_KBi;
              default:
                return 0;
            }
          case 5:
            return OFS_USTOKEN_FOR_MXi;

          case 6:
            return OFS_USTOKEN_FOR_SXi;

          case 7:
            // For words the I/O code decides: 0 picks by segment, 3 and 4 are input and output
            // words, 9 throws; codes 5 and 6 reach the double word case and throw there, and code
            // 0 with an unmatched segment reaches it and returns 0.
            switch (code) {
              case 0:
                switch (segment) {
                  case 0x68:
                    return OFS_USTOKEN_FOR_MWi;
                  case 0x69:
                    return OFS_USTOKEN_FOR_KWi;
                  case 0x6A:
                    return OFS_USTOKEN_FOR_SWi;
                }
                break;
              case 3:
                return OFS_USTOKEN_FOR_IWi;
              case 4:
                return OFS_USTOKEN_FOR_QWi;
              case 9:
                throw new ProtocolException("CONSTANT IO not supported");
            }
            // any other word address is handled like a double word
          case 8:
            if (code != 0) {
                throw new ProtocolException("IO DWORD not supported");
            }
            switch (segment) {
              case 0x68:
                return OFS_USTOKEN_FOR_MDi;
              case 0x69:
                return OFS_USTOKEN_FOR_KDi;
              case 0x6A:
                return OFS_USTOKEN_FOR_SDi;
              default:
                return 0;
            }

          case 9:
            if (code != 0) {
                throw new ProtocolException("IO FLOAT not supported");
            }
            switch (segment) {
              case 0x68:
                return OFS_USTOKEN_FOR_MFi;
              case 0x69:
                return OFS_USTOKEN_FOR_KFi;
              default:
                return 0;
            }

          case 10:
            return OFS_USTOKEN_FOR_IXi;

          case 12:
            return OFS_USTOKEN_FOR_QXi;

          default:
            throw new ProtocolException("Unknown Data Type : " + type);
        }
    }

    //------------------------------------------------------------------------------
    private char UNITEIOCode (int reference, char dataType, char segment) {
        // Word-only variant of the short overload below, giving the same codes with dataType 4 as
        // the only non-bit type.
        char code = 0;
        if (dataType == 0) {
            switch (segment) {
              case 64:
              case 48:
                code = 0;
                break;
            }
        }
        else if (dataType == 4) {
            switch (segment) {
              case 0:
                if ((reference == 0) || (reference == 1)) {
                    code = 5;
                } else {
                    code = 6;
                }
                break;

              case 16:
                code = 9;
                break;

              case 48:
                code = 3;
                break;

              case 64:
                code = 4;
                break;
            }
        } else {
            ;
        }
        return code;
    }

    //------------------------------------------------------------------------------
    private short UNITEIOCode (int reference, short dataType, short segment) {
        // Bits and bytes always keep code 0; for segment 0, references 0 and 1 get 5 and all
        // others 6.
        short code = 0;
        if (dataType == 0) {
            switch (segment) {
              case 64:
              case 48:
                code = 0;
                break;
            }
        } else if ((dataType == 4) || (dataType == 8) || (dataType == 12)) {
            // Double words and reals get the word codes, so UNITEOfsCode refuses them as I/O.
            switch (segment) {
              case 0:
                if ((reference == 0) || (reference == 1)) {
                    code = 5;
                } else {
                    code = 6;
                }
                break;

              case 16:
                code = 9;
                break;

              case 48:
                code = 3;
                break;

              case 64:
                code = 4;
                break;
            }
        } else {
            ;
        }
        return code;
    }

    //------------------------------------------------------------------------------
    public short[] getCompatibleDataTypes (boolean inOut) {
        // Each protocol type maps to a one-element array, e.g. word type 0x07 gives {4}; an
        // unknown type gives {0}.
        short retTypes[] = null;

        switch (type) {
          case 4:
            retTypes = new short[1];
            retTypes[0] = 21;
            break;
          case 5:
          case 6:
          case 10:
          case 12:
            retTypes = new short[1];
            retTypes[0] = 1;
            break;
          case 7:
            retTypes = new short[1];
            retTypes[0] = 4;
            break;
          case 8:
            retTypes = new short[1];
            retTypes[0] = 6;
            break;
          case 9:
            retTypes = new short[1];
            retTypes[0] = 8;
            break;
          default:
            retTypes = new short[1];
            break;
        }
        return retTypes;
    }
}
