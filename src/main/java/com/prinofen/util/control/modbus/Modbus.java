/*
 * Implements a Modbus protocol handler. It turns parsed addresses into request frames that start
 * with the function code, appends the values to write, and decodes responses into the controls'
 * data values, setting quality and flagging changes. Reads can be built one message per address,
 * or grouped by a native optimizer: the optimizer is loaded on first use, fed per-tag arrays held
 * in instance fields, then asked for its messages one at a time with GetNextModbusRequest, which
 * is why that method is synchronized. A write needs getMessage first and setValue second, because
 * setValue appends after the request length that getMessage left. Grouped responses go through
 * updateValues, which puts register bytes low byte first and hands each element to updateControl;
 * single responses go through getValue.
 */
package com.prinofen.util.control.modbus;

import com.prinofen.util.control.Address;
import com.prinofen.util.control.DT;
import com.prinofen.util.control.DataBuffer;
import com.prinofen.util.control.IControl;
import com.prinofen.util.control.IMessage;
import com.prinofen.util.control.IParser;
import com.prinofen.util.control.IProtocol;
import com.prinofen.util.control.Message;
import com.prinofen.util.control.OptimizedMessage;
import com.prinofen.util.control.ProtocolException;
import com.zentevo.data.Data;
import com.zentevo.data.IData;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;

import org.apache.log4j.Category;

public class Modbus implements IProtocol, Serializable {
    /**
     * log4j category shared by all instances; the debug strings below are only built when debug is
     * enabled for it.
     */
    static Category cat = Category.getInstance(Modbus.class.getName());

    /**
     * Parser handed out by getParser, created once per instance.
     */
    private IParser parser = new ModbusAnalyser();

    /**
     * Capacity of the per-tag arrays; the grouping method writes one entry per control, so more
     * controls than this raise an ArrayIndexOutOfBoundsException, which that method catches and
     * logs.
     */
    private static final int MAX_TAGS = 2000;

    // Tag properties passed to the native optimizer

    private final int pType[] = new int[MAX_TAGS];
    /**
     * Per-tag arrays indexed by control position and refilled on each grouped read; after the
     * native call, pAddr and pQty at index i are read back as the start and size of grouped
     * message i.
     */
    private final int pAddr[] = new int[MAX_TAGS];
    private final int pRangeId[] = new int[MAX_TAGS];
    private final int pTypeSize[] = new int[MAX_TAGS];
    private final int pOffset[] = new int[MAX_TAGS];
    private final short pQty[] = new short[MAX_TAGS];

    /**
     * Application name copied into symbolic requests; it holds 33 zero bytes until a parameter
     * containing a colon replaces it with a NUL-terminated name.
     */
    private byte AppliName[] = new byte[33];
    /**
     * Whole days from the parameter's tick count; symbolic requests carry its low 16 bits,
     * little-endian.
     */
    private int Date = 0;
    /**
     * Milliseconds left over after the whole days; symbolic requests carry it as four
     * little-endian bytes.
     */
    private int Time = 0;

    /**
     * Limits and flag values that the grouping method hands to the native optimizer; of the flag
     * fields it passes NOS1000DEV and CONCEPT25, while the remaining flag argument is computed per
     * call from whether any control is symbolic.
     */
    protected int MAXBUFFERSIZE = 100;
    protected int OFFSET_REQUEST = 0;
    protected int MAX_NUMBER_REGS = 100;
    protected int MAX_NUMBER_COILS = 100;
    protected int CONCEPT22 = 1;
    protected int CONCEPT25 = 2;
    protected int S1000DEV = 1;
    protected int NOS1000DEV = 0;

    /**
     * Static, so the native library is loaded once for the class, by whichever instance groups
     * first.
     */
    protected static boolean m_loaded = false;

    protected static byte[] StaticAppName;

    /**
     * Native call that takes the tag arrays for Qty controls and returns how many grouped read
     * messages it built; the caller then fetches that many with GetNextModbusRequest.
     */
    native int GetReadModbusOptMsg(int MaxBufferSize, int OffsetRequest, int MX_NUMBER_REGS,
            int MX_NUMBER_COILS, int BIsS1000Dev, int NoS1000Dev, int Concept25, int Time,
            int Date,
            byte[] AppliName,
            int Qty, int[] pType, int[] pAddr, int[] pRangeId, int[] pTypeSize, int[] pOffset,
            short[] pQty);

    /**
     * Native call that writes the next grouped request, preceded by one extra byte, into
     * aszRequest, fills the placement arrays, and returns a length that counts that extra byte.
     */
    native int GetNextModbusRequest(byte[] aszRequest, // Next message with
                                                        // optimized request
            short[] CtrlId, // CtrlId ptr related to the data item containing
                            // the data extracted from this message
            short[] OffsetData, // Beginning of data in response synopsis
            short[] SizeData,
            short[] OffsetItem, short[] OffsetStatus);

    /**
     * Index just after the last buffer handled by getMultiRequest; getNextDataIndex reports it.
     */
    private int multiReqNextIndex = 0;

    /**
     * Function codes are written as request byte 0 and compared with response byte 0; they are
     * public static but not final.
     */
    public static byte READ_OUTPUT_STATUS = 1; // Coils
    public static byte READ_INPUT_STATUS = 2; // Discrete inputs
    public static byte READ_OUTPUT_REGISTER = 3; // Holding Registers
    public static byte READ_INPUT_REGISTER = 4; // Input registers
    public static byte FORCE_SINGLE_COIL = 5; // Coils
    public static byte PRESET_SINGLE_REGISTER = 6;
    public static byte FORCE_MULTIPLE_COILS = 15;
    public static byte PRESET_MULTIPLE_REGISTER = 16;
    public static byte IEC_OPEN_FC = 42; // opens FC
    // Opens function codes
    public static byte WRITE_IEC_25_VAR_PROG = 0x06; // This sub code writes Data

    public static byte MASK_WRITE_REGISTER = 22; // To write 1 bit of a register
    // IEC sub-fonction codes
    public static byte PROG_HAS_NOT_SAME_VERSION = 0x0A;

    // Token offsets used by the native MODBUS optimiser
    private static final int OFS_USTOKEN_FOR_MXi = 464;
    /**
     * Kind codes put into pType for each tag, chosen from the reference type and the value size,
     * and passed unchanged to the native optimizer.
     */
    private static final int OFS_USTOKEN_FOR_SXi = 575;
    private static final int OFS_USTOKEN_FOR_SWi = 574;
    private static final int OFS_USTOKEN_FOR_MWi = 342;
    private static final int OFS_USTOKEN_FOR_MDi = 462;
    private static final int OFS_USTOKEN_FOR_SDi = 572;
    private static final int OFS_USTOKEN_FOR_KDi_i_i = 452;
    private static final int OFS_USTOKEN_FOR_KWi_i_i = 453;
    private static final int OFS_USTOKEN_FOR_KFi_i_i = 454;

    /**
     * No connection messages are built; callers get null.
     */
    public IMessage[] getConnectMessage(IMessage pContext) {
        return null;
    }

    /**
     * Parses "<name>:<ticks>". A param with no colon leaves every field unchanged, a null param
     * zeroes only the first name byte and keeps the array length, and a non-numeric tick part
     * throws NumberFormatException to the caller.
     */
    public void setConnectParam(final IMessage connMessage[], final String param) {
        // param is "<application name>:<ticks>"
        if(param != null){
            int ind = param.indexOf(":");
            if(ind != -1){
                // Appending the digit reserves one extra byte, which the next step overwrites with
                // the NUL terminator; "APP" becomes the bytes A, P, P, 0.
                String strAppName = param.substring(0, ind) +0;
                AppliName = strAppName.getBytes();
                // Put a nul in last place
                AppliName[strAppName.length()-1] = 0;
                // Example: ticks 90061000 give Date 90061000 / 86400000 = 1 and Time 90061000 %
                // 86400000 = 3661000.
                long Ticks = Long.parseLong(param.substring(ind+1));
                Date = (int)(Ticks /(1000*60*60*24)); // nb days since Jan 1, 1970;
                Time =(int) (Ticks % (1000*60*60*24)); // nb milli sec since
                                                        // midnight
            }
        }else{
            AppliName[0] = 0;
        }
        return;
    }

    /**
     * No validation message is built, and ValidCtrl accepts every control.
     */
    public IMessage getMessageToValidate(IControl ctrl,HashMap dataBase, IMessage message) throws ProtocolException {
        return (null);
    }

    public boolean ValidCtrl(IControl ctrl, HashMap dataBase, IMessage message) throws ProtocolException {
        return (true);
    }

    /* Builds the data object according to the given address */
    public IData getIData(Address parsedAddress) throws ProtocolException {
        // Builds a zero-valued holder whose shape follows the address: an array when the quantity
        // is above one, a scalar otherwise. Unknown combinations throw ProtocolException. getValue
        // and updateControl then read and write this holder with the getters that match its shape.
        IData data = new Data();
        AddressModbus address = (AddressModbus) parsedAddress;

        int offset = address.offset;
        int len = address.getQuantity();
        // Tables are accepted only for reference types 0 and 1 (boolean arrays) and 3 and 4
        // (arrays chosen by data type); a symbolic table falls through to the BAD_ADDRESS throw.
        if(len > 1){
            /* TABLE */
            switch(address.idRefType){
            case 0: // coils
            case 1: // discrete inputs
                data.setBooleanArray(new boolean[len]);
                break;
            case 3: // input registers
            case 4: // holding registers
                // Example: data type 8 with quantity 10 gives a float[10]. Type 10 tables are int
                // arrays here, while a type 10 scalar goes through setTime.
                switch(address.iDataType){
                case 4: // 16 bit values
                case 5:
                case 9:
                case 22:
                    data.setShortArray(new short[len]);
                    break;
                case 6: // 32 bit values
                case 7:
                case 23:
                    data.setIntArray(new int[len]);
                    break;
                case 8: // float
                    data.setFloatArray(new float[len]);
                    break;
                case 10: // date and time
                    data.setIntArray(new int[len]);
                    break;
                case 21: // byte
                    data.setByteArray(new byte[len]);
                    break;
                default:
                    throw new ProtocolException("BAD SYMBOLIC ADDRESS");
                }
                break;
            default:
                throw new ProtocolException("Modbus Unsupported Address",ProtocolException.BAD_ADDRESS);
            }
        }else{
            /* No TABLE */
            switch(address.idRefType){
            // For scalars, type 9 has no case and so throws, and type 23 (a long) is accepted only
            // for reference types 3 and 4, not for symbolic ones.
            case 0: // Boolean
            case 1: // Boolean
                data.setBoolean(false);
                break;
            case 2: // symbolic
                switch(address.iDataType){
                case 1:
                    data.setBoolean(false);
                    break;
                case 4:
                case 5:
                case 22:
                    data.setShort((short) 0);
                    break;
                case 6:
                case 7:
                    data.setInt(0);
                    break;
                case 8:
                    data.setFloat(0);
                    break;
                case 10: // date and time
                    data.setTime(0,21);
                    break;
                case 21:
                    data.setByte((byte) 0);
                    break;
                default:
                    throw new ProtocolException("BAD SYMBOLIC ADDRESS");
                }
                break;
            case 3:
            case 4:
                switch(address.iDataType){
                case 1:
                    data.setBoolean(false);
                    break;
                case 4:
                case 5:
                case 22:
                    data.setShort((short) 0);
                    break;
                case 6:
                case 7:
                    data.setInt(0);
                    break;
                case 8:
                    data.setFloat(0);
                    break;
                case 10: // date and time
                    data.setTime(0,21);
                    break;
                case 21:
                    data.setByte((byte) 0);
                    break;
                case 23:
                    data.setLong(0);
                    break;
                default:
                    throw new ProtocolException("BAD SYMBOLIC ADDRESS");
                }
                break;
            default:
                throw new ProtocolException("Modbus Unsupported Address:",ProtocolException.BAD_ADDRESS);
            }
        }
        return data;
    }

    /**
     * Builds the request PDU from byte 0 and sets the request length to the bytes written. For
     * writes, only the header is built here, and setValue must be called next to append the masks
     * or the data.
     */
    public IMessage getMessage(Address address, boolean bRead, IMessage pContext) throws ProtocolException {
        Message message = new Message(pContext);

        int i = 0;
        byte request[] = message.getRequest();
        AddressModbus modbusaddress = (AddressModbus) address;
        message.setParsedAddress(address);
        int offset = modbusaddress.offset;
        // Manage Table
        int nb_elem = modbusaddress.getQuantity();

        // Every read subtracts one from the address offset before sending it, so offset 1 goes out
        // as 0.
        if(bRead){
            switch(modbusaddress.idRefType){
            case 0:
                request[i++] = READ_OUTPUT_STATUS;
                offset--;
                break;
            case 1:
                request[i++] = READ_INPUT_STATUS;
                offset--;
                break;
            case 3:
                request[i++] = READ_INPUT_REGISTER;
                offset--;
                break;
            case 4:
                request[i++] = READ_OUTPUT_REGISTER;
                offset--;
                break;
            default:
                throw new ProtocolException("MODBUS Unsupported Read",ProtocolException.BAD_ADDRESS);
            }
            // start and quantity, two registers per 32-bit value
            if(modbusaddress.idRefType >= 3 && DT.getSize(modbusaddress.iDataType) == 4)
                nb_elem *= 2;
            // Start and count are big-endian. Example: holding register offset 40, quantity 3, and
            // a data type for which DT.getSize returns 4 give 03 00 27 00 06.
            request[i++] = (byte) (offset >> 8);
            request[i++] = (byte) (offset);
            request[i++] = (byte) (nb_elem >> 8);
            request[i++] = (byte) (nb_elem);
        }else{ // Write
            // Only holding registers take arrays; writing two coils, for instance, throws here.
            if((nb_elem > 1 && modbusaddress.idRefType != 4)){
                throw new ProtocolException("MODBUS Unsupported Write Array",ProtocolException.BAD_ADDRESS);
            }
            switch(modbusaddress.idRefType){
            case 0:
                // FC 5 carries only the address here; setValue appends FF 00 or 00 00.
                request[i++] = FORCE_SINGLE_COIL;
                offset--;
                request[i++] = (byte) (offset >> 8);
                request[i++] = (byte) (offset);
                break;
            case 4:
                switch(modbusaddress.iDataType){
                case 1: // Boolean supported in write
                    // Using Mask Write Register, masks are added by setValue
                    request[i++] = MASK_WRITE_REGISTER;
                    offset--;
                    // offset
                    request[i++] = (byte) (offset >> 8);
                    request[i++] = (byte) (offset);
                    break;
                case 21:
                    // A byte held in half a register is written with mask write. The AND mask
                    // keeps the other half: a nonzero idSymbol gives 0x00FF, so the high byte is
                    // replaced; otherwise 0xFF00. setValue adds the OR mask with the byte in the
                    // same half.
                    request[i++] = MASK_WRITE_REGISTER;
                    offset--;
                    // offset
                    request[i++] = (byte) (offset >> 8);
                    request[i++] = (byte) (offset);

                    int mask = (modbusaddress.idSymbol != 0) ? 255 : (255 << 8);

                    // AND mask
                    request[i++] = (byte) (mask >> 8);
                    request[i++] = (byte) (mask);
                    break;
                default:
                    // Everything else on holding registers uses FC 16: address, then register
                    // count here; setValue appends the byte count and the data.
                    request[i++] = PRESET_MULTIPLE_REGISTER;
                    offset--;
                    // offset
                    request[i++] = (byte) (offset >> 8);
                    request[i++] = (byte) (offset);
                    switch(modbusaddress.iDataType){
                    case 4:
                    case 5:
                    case 9:
                    case 22:
                        break;
                    // These types take two registers each, so one float goes out as a count of 2.
                    case 6:
                    case 7:
                    case 8:
                    case 10:
                    case 23:
                        // two registers per value
                        nb_elem *= 2;
                        break;
                    default:
                        throw new ProtocolException("BAD SYMBOLIC ADDRESS");
                    }
                    request[i++] = (byte) (nb_elem >> 8);
                    request[i++] = (byte) (nb_elem);
                    break;
                }
                break;
            // Symbolic write layout: code, length byte, subcode, name of at least 9 bytes, time
            // (4), date (2), count (2), size (1), a zero, address (4). With a 9-byte name this is
            // 26 bytes before setValue appends the value.
            case 2: // Symbolic addressing
                // Access to Variable service
                request[i++] = IEC_OPEN_FC;
                // Placeholder; setValue overwrites it with the request length minus 2.
                request[i++] = 0;
                request[i++] = WRITE_IEC_25_VAR_PROG; // Write sub function
                // Application name
                int ln_app;
                // The whole array is copied, including the NUL and anything after it, so the
                // 33-byte default array goes out in full.
                for(ln_app = 0; ln_app < AppliName.length; ln_app++){
                    request[i++] = AppliName[ln_app];
                }

                // Mandatory Fill the end with zeroes
                for(int mm = AppliName.length; mm < 9; mm++){
                    // Pads a short name to 9 bytes, e.g. 4 bytes plus 5 zeros; longer names are
                    // not cut, so every later field shifts.
                    request[i++] = 0;
                }
                // Date and time
                int Ticks = Time;
                // Little-endian; Time 3661000 = 0x0037DCC8 goes out as C8 DC 37 00.
                request[i++] = (byte) (Ticks & 0xff);
                request[i++] = (byte) ((Ticks >> 8) & 0xff);
                request[i++] = (byte) ((Ticks >> 16) & 0xff);
                request[i++] = (byte) ((Ticks >> 24) & 0xff);
                // Only the low 16 bits of Date are sent.
                Ticks = Date;
                request[i++] = (byte) (Ticks & 0xff);
                request[i++] = (byte) ((Ticks >> 8) & 0xff);

                // Variable count in little-endian order, unlike the big-endian quantity used in
                // normal reads.
                request[i++] = (byte) (nb_elem); // nb variables
                request[i++] = (byte) (nb_elem >> 8);
                // DataType size
                switch(modbusaddress.iDataType){
                case 1:
                case 21:
                    request[i++] = 1;
                    break;
                case 4:
                case 5:
                case 22:
                    request[i++] = 2;
                    break;
                case 6:
                case 7:
                case 8:
                case 10:
                case 23:
                    request[i++] = 4;
                    break;
                default:
                    throw new ProtocolException("BAD SYMBOLIC ADDRESS");
                }

                // Reading address
                request[i++] = 0;
                // After a zero byte, idSymbol plus offset goes out little-endian, with no
                // decrement. Example: idSymbol 256 and offset 2 give 258, sent as 02 01 00 00.
                request[i++] = (byte) (modbusaddress.idSymbol + modbusaddress.offset);
                request[i++] = (byte) ((modbusaddress.idSymbol + modbusaddress.offset) >> 8);
                request[i++] = (byte) ((modbusaddress.idSymbol + modbusaddress.offset) >> 16);
                request[i++] = (byte) ((modbusaddress.idSymbol + modbusaddress.offset) >> 24);
                break;
            default:
                throw new ProtocolException("MODBUS Unsupported Write",ProtocolException.BAD_ADDRESS);
            }
        }
        // Return the message
        message.setRequestLen(i);
        // The caller is expected to pass this message to setValue for writes before sending it.
        return message;
    }

    /** Builds one read message per address */
    public OptimizedMessage[] getOptimizedMessages(Address aControl[], IMessage pContext) throws ProtocolException {
        // Builds one plain read per address with no grouping; the loop runs from the end, but each
        // message is stored at its address's index, so order is kept.
        OptimizedMessage optMsg[] = new OptimizedMessage[aControl.length];

        int i = aControl.length - 1;
        while(i >= 0){
            OptimizedMessage msg = new OptimizedMessage();
            msg.setMessage(getMessage(aControl[i],true,pContext));
            optMsg[i] = msg;
            i--;
        }
        return optMsg;
    }

    /**
     * Groups reads through the native optimizer. It fills the tag arrays from the controls, asks
     * for the message count, then pulls each request in order, reusing OptimizedMessage objects
     * from v where it can. It is synchronized because the tag arrays and the optimizer's per-call
     * state are shared by all calls on this instance.
     */
    public synchronized OptimizedMessage[] getOptimizedMessages(List v, IControl controls[], IMessage pContext,String param) throws ProtocolException {
        OptimizedMessage retOptMsg[];
        Message mess;
        int i, j;
        int NbOfMsg;
        int iControlsNb = controls.length;
        retOptMsg = null;
        AddressModbus mAddressMod;
        OptimizedMessage optMsg;
        boolean bIsSymbolic = false;

        try{
            // The static flag means the library is loaded only on the first grouped read.
            if(!m_loaded){
                cat.info("Loading JNIReqOpt.o Library");
                System.loadLibrary("JNIReqOpt");
                m_loaded = true;
            }

            // Same parsing as setConnectParam, so the name and clock given to the optimizer come
            // from this call's param.
            if(param != null){
                int ind = param.indexOf(":");
                if(ind != -1){
                    String strAppName = param.substring(0, ind) +0;
                    AppliName = strAppName.getBytes();
                    // Put a nul in last place
                    AppliName[strAppName.length()-1] = 0;
                    long Ticks = Long.parseLong(param.substring(ind+1));
                    Date = (int)(Ticks /(1000*60*60*24)); // nb days since Jan 1, 1970;
                    Time =(int) (Ticks % (1000*60*60*24)); // nb milli sec since
                                                            // midnight
                }
            }else{
                AppliName[0] = 0;
            }
            // Fill the tag arrays passed to the native optimizer
            for(j = 0; j < iControlsNb; j++){
                // One tag per control at the same index; pOffset stays 0 except for symbolic tags,
                // which carry the symbol in pAddr and the offset in pOffset.
                mAddressMod = (AddressModbus) controls[j].getParsedAddress();

                pQty[j] = (short) mAddressMod.getQuantity();
                pAddr[j] = mAddressMod.offset;
                pOffset[j] = 0;
                pRangeId[j] = mAddressMod.idRefType;

                // Register tags with 4-byte types switch to the double-word kind code with size 4;
                // type 1 on registers counts as a 2-byte word.
                switch(mAddressMod.idRefType){
                case 0: // coils
                    pType[j] = OFS_USTOKEN_FOR_MXi;
                    pTypeSize[j] = 0;
                    break;

                case 1: // discrete inputs
                    pType[j] = OFS_USTOKEN_FOR_SXi;
                    pTypeSize[j] = 0;
                    break;

                case 3: // input registers
                    pType[j] = OFS_USTOKEN_FOR_SWi;
                    switch(mAddressMod.iDataType){
                    case 1:
                    case 4:
                    case 5:
                    case 9:
                    case 22:
                        pTypeSize[j] = 2;
                        break;
                    case 6:
                    case 7:
                    case 8:
                    case 10:
                    case 23:
                        pType[j] = OFS_USTOKEN_FOR_SDi;
                        pTypeSize[j] = 4;
                        break;
                    case 21:
                        pTypeSize[j] = 1;
                        break;
                    default:
                        throw new ProtocolException("BAD SYMBOLIC ADDRESS");
                    }
                    break;

                case 4: // holding registers
                    pType[j] = OFS_USTOKEN_FOR_MWi;
                    switch(mAddressMod.iDataType){
                    case 1:
                    case 4:
                    case 5:
                    case 9:
                    case 22:
                        pTypeSize[j] = 2;
                        break;

                    case 6:
                    case 7:
                    case 8:
                    case 10:
                    case 23:
                        pType[j] = OFS_USTOKEN_FOR_MDi;
                        pTypeSize[j] = 4;
                        break;
                    case 21:
                        pTypeSize[j] = 1;
                        break;
                    default:
                        throw new ProtocolException("BAD SYMBOLIC ADDRESS");
                    }
                    break;
                case 2: // symbolic
                    bIsSymbolic = true;
                    pAddr[j] = mAddressMod.idSymbol;
                    pOffset[j] = mAddressMod.offset;
                    switch(mAddressMod.iDataType){
                    case 1:
                        pType[j] = OFS_USTOKEN_FOR_KFi_i_i;
                        pTypeSize[j] = 1;
                        break;
                    case 4:
                    case 5:
                    case 9:
                    case 22:
                        pType[j] = OFS_USTOKEN_FOR_KDi_i_i;
                        pTypeSize[j] = 2;
                        break;
                    case 6:
                    case 7:
                    case 8:
                    case 10:
                    case 23:
                        pType[j] = OFS_USTOKEN_FOR_KWi_i_i;
                        pTypeSize[j] = 4;
                        break;
                    case 21:
                        pType[j] = OFS_USTOKEN_FOR_KWi_i_i;
                        pTypeSize[j] = 1;
                        break;
                    default:
                        throw new ProtocolException("BAD SYMBOLIC ADDRESS");
                    }
                }
            }

            // ReqOpt call return number of Messages

            NbOfMsg = this.GetReadModbusOptMsg(MAXBUFFERSIZE,
                        OFFSET_REQUEST, MAX_NUMBER_REGS, MAX_NUMBER_COILS, ((bIsSymbolic) ? 1 : 0), NOS1000DEV, CONCEPT25, Time, Date, AppliName, iControlsNb, pType, pAddr, pRangeId, pTypeSize, pOffset, pQty);

            // NbOfMsg sets the result length, and the loop below fetches exactly that many
            // requests, in order.
            if(cat.isDebugEnabled()){
                cat.debug("Modbus Optimizer MessNb= " + NbOfMsg);
            }
            // Allocate global request array
            retOptMsg = new OptimizedMessage[NbOfMsg];

            // Reuses list entries from the end. Example: with 3 entries and 5 messages, messages 0
            // to 2 reuse entries 2, 1 and 0, and messages 3 and 4 get new objects appended to v.
            int lcv = v.size() - 1; // index of the next reusable message in the list

            for(i=0; i < NbOfMsg; i++){
                // The start and size are read back from the shared tag arrays at message index i.
                int aStart = pAddr[i];
                short aSize = pQty[i];
                if(lcv < 0){
                    // missing objects
                    optMsg = new OptimizedMessage(aStart, aSize);
                    v.add(optMsg);
                    mess= new Message(pContext);
                    optMsg.setMessage(mess);
                }else{
                    // reuse previously created object
                    optMsg = (OptimizedMessage)v.get(lcv);
                    // Update information
                    optMsg.setParams(aStart, aSize);
                    lcv--;
                    mess=(Message) optMsg.getMessage();
                }
                // get the actual message
                byte aRequest[] = mess.getRequest();
                // The native call fills the request bytes and this message's CtrlId, OffsetData,
                // SizeData, OffsetItem and OffsetStatus arrays, which updateValues later uses to
                // place response data.
                int LenReq = GetNextModbusRequest(aRequest,
                                optMsg.CtrlId,
                                optMsg.OffsetData,
                                optMsg.SizeData,
                                optMsg.OffsetItem,
                                optMsg.OffsetStatus);

                if(cat.isDebugEnabled()){
                    cat.debug("UpdateValues :  CtrlId, OffsetData, SizeData," +
                    " OffsetItem, OffsetStatus " +
                     optMsg.CtrlId +
                    " " + optMsg.OffsetData +
                    " " + optMsg.SizeData +
                    " " + optMsg.OffsetItem +
                    " " + optMsg.OffsetStatus);
                }

                // Remove the first byte of the message(unused)
                for(j=0; j < LenReq; j++){
                    // Shifts the bytes left by one to drop the leading byte, reading up to
                    // aRequest[LenReq], so the buffer needs one spare byte. Example: a return of 6
                    // leaves 5 request bytes.
                    aRequest[j] = aRequest[j + 1];
                }
                LenReq--;

                mess.setRequestLen(LenReq);

                if(cat.isDebugEnabled()){
                    cat.debug("Request length :" + LenReq);
                }

                optMsg.addElt(controls,aStart);
                retOptMsg[i] = optMsg;
            }
            // Clear the messages of the list that were not reused
            for(; lcv >= 0; lcv--){
                ((OptimizedMessage) v.get(lcv)).clearElt();
            }
        }catch(Exception e){
            // Any exception, such as a bad address, a failed library load, too many tags or a bad
            // tick number, is only logged. The method then returns null if it failed before the
            // array was allocated, or a partly filled array if it failed inside the loop.
            cat.error("PLC COM classes",e);
        }
        return (retOptMsg);
    }

    /**
     * Builds one plain read per control, with no native grouping. Both OptimizedMessage
     * constructor arguments and the addElt argument are the number of controls.
     */
    public OptimizedMessage[] getOptimizedMessages2(List v,IControl controls[], IMessage pContext)
                        throws ProtocolException{
        int j = controls.length;
        OptimizedMessage optMsg[] = new OptimizedMessage[j];
        for(int i = 0; i < j; i++){
            OptimizedMessage msg = new OptimizedMessage(j,j);
            msg.setMessage(getMessage(controls[i].getParsedAddress(),
                        true,
                        pContext));
            msg.addElt(controls,j);
            optMsg[i] = msg;
        }
        return optMsg;
    }

    public IParser getParser() {
        return parser;
    }

    /**
     * Decodes a plain, non-grouped response into the control's value while holding its monitor.
     * Quality is set to 0 first and set to 1 only after a successful decode; any failure is
     * printed and leaves quality at 0 with no change flagged.
     */
    protected void getValue(IControl ctrl, IMessage message) throws ProtocolException{
        // Normal processing of response
        try{
            boolean bHasChanged = false;
            IData value = ctrl.getDataValue();
            synchronized(value){
                // Remembers whether the value was good before; a change is flagged when data
                // differs or when the value was bad before.
                boolean bInitialQuality = (value.getQuality() != 0);
                value.setQuality(0);
                // If the message has an error, the value stays bad and no change is flagged.
                if(!IsQualityGood(message))
                    return;

                AddressModbus address = (AddressModbus) ctrl.getParsedAddress();
                int nb_elem = address.getQuantity();
                // Get the response
                byte response[] = ((Message) message).getResponse();
                // Response layout: byte 0 is the function code, byte 1 the byte count, and data
                // starts at byte 2; ofs starts at the count.
                int ofs = 1;

                switch(address.idRefType){
                case 0: // Boolean
                case 1:
                    if(nb_elem > 1){
                        // The expected byte count rounds up: 10 coils need 2 bytes.
                        int numbyte = (nb_elem / 8);
                        if(nb_elem % 8 != 0)
                            numbyte++;
                        if((response[ofs++]) != numbyte){
                            if(cat.isDebugEnabled()){
                                cat.debug("Modbus Response Qty =" + response[ofs - 1] + " waited :" + numbyte);
                                TraceReq(response,"Reponse Offset :");
                            }
                            throw new Exception("PLC COM Modbus BadResponse length ");
                        }
                        int idx = 0;
                        boolean ndata[] = value.getBooleanArray();
                        int newsize = ndata.length;
                        if(newsize != nb_elem){
                            throw new ProtocolException("PLC COM Modbus Bad IData length ");
                        }

                        int i;
                        for(int idxresponse = 0; idxresponse < numbyte; idxresponse++){
                            // Bits are taken low bit first with masks 1 to 128; idx stops at
                            // nb_elem, so padding bits in the last byte are ignored.
                            for(i = 1; i <= 128 && idx < nb_elem; i *= 2){
                                if(ndata[idx] != ((response[ofs + idxresponse]&i) != 0)){
                                    ndata[idx] = !ndata[idx];
                                    bHasChanged = true;
                                }
                                idx++;
                            }
                        }
                        if(bHasChanged)
                            value.setBooleanArray(ndata);
                        break;
                    }else{ // single coil
                        // A single coil needs a byte count of 1, and its bit 0 is stored as byte 0
                        // or 1.
                        if(response[ofs++] !=1 ){
                            if(cat.isDebugEnabled()){
                                cat.debug("Modbus Response Qty =" + response[ofs - 1] + " waited :" + 1);
                                TraceReq(response,"Reponse Offset :");
                            }
                            throw new Exception("PLC COM Modbus BadResponse length ");
                        }
                        if(value.getByte() != (response[ofs] & 1)){
                            bHasChanged = true;
                            value.setByte((byte) (response[ofs] & 1));
                        }
                    }
                    break;

                // These reference types are not decoded, yet they still fall through to the
                // quality 1 below.
                case 2:
                case 6:
                case 7:
                case 8:
                    break;

                case 3:
                case 4:
                    // Expected byte count: 3 values for which DT.getSize returns 4 need 12 bytes;
                    // 3 words need 6.
                    int nbbytes = nb_elem * ((DT.getSize(address.iDataType) == 4) ? 4 : 2);
                    if((response[ofs] & 0xff) != nbbytes){
                        if(cat.isDebugEnabled()){
                            cat.debug("Modbus Response Qty =" + response[ofs] + " waited :" + nbbytes);
                            TraceReq(response,"Reponse Offset :");
                        }
                        throw new Exception("PLC COM Modbus BadResponse length ");
                    }
                    // The bytes of each register are swapped so the layout matches what
                    // updateValues builds. Example: 12 34 56 78 becomes 34 12 78 56.
                    if(nbbytes == nb_elem * 4 || address.iDataType == 1){
                        // 32-bit values and a bit of a register: decoded as in an optimised
                        // response, once the registers are turned low byte first
                        for(int k = ofs + 1; k < ofs + 1 + nbbytes; k += 2){
                            byte b = response[k];
                            response[k] = response[k + 1];
                            response[k + 1] = b;
                        }
                        // Quality is restored to its state before this call so updateControl,
                        // which recomputes it, flags the change the same way.
                        value.setQuality(bInitialQuality ? 1 : 0);
                        // conf -1 stops updateControl from firing a property change; data begins
                        // just after the count byte with offset 0.
                        updateControl(ctrl, -1, response, ofs + 1, 0, nbbytes, 0);
                        return;
                    }

                    if(nb_elem > 1){
                        int idx;
                        // The existing array must have exactly nb_elem entries, or the read is
                        // rejected.
                        short ndata[] = (short[]) value.getObject();
                        int newsize = ndata.length;
                        if(newsize != nb_elem){
                            if(cat.isDebugEnabled()){
                                cat.debug("Modbus Response Qty =" + response[ofs] + " waited :" + nb_elem * 2);
                                TraceReq(response,"Reponse Offset :");
                            }
                            throw new Exception("PLC COM Modbus BadResponse length ");
                        }

                        for(idx = 0; idx < nb_elem; idx++){
                            byte LSB = response[ofs + 2 + idx * 2];
                            byte MSB = response[ofs + 1 + idx * 2]; // BigEndian
                                                                    // (Modbus
                                                                    // Standard)
                            short oldval = ndata[idx];
                            // The value is built big-endian; for example 01 2C gives 300. Masking
                            // LSB keeps its sign from spreading, so only MSB carries the sign.
                            ndata[idx] = (short) ((MSB << 8) | (LSB & 0xff));
                            if(oldval != ndata[idx]){
                                bHasChanged = true;
                            }
                        }
                        if(bHasChanged)
                            value.setShortArray(ndata);
                    }else{ // return a single scalar
                        short oldval = value.getShort();
                        // word in big endian format
                        byte LSB = response[ofs + 2];
                        byte MSB = response[ofs + 1];
                        // The scalar is decoded the same way and stored even when it has not
                        // changed.
                        short newval = (short) ((MSB << 8) | (LSB & 0xff));
                        if(oldval != newval){
                            bHasChanged = true;
                        }
                        value.setShort(newval);
                    }
                    break;

                default:
                    throw new ProtocolException("MODBUS Unsupported address",ProtocolException.BAD_ADDRESS);
                }
                // The value is marked good; a change is flagged when data differed or the value
                // had been bad.
                value.setQuality(1);

                if(bHasChanged || !bInitialQuality)
                    ctrl.setChanged();
            }
        }catch(Exception e){
            // Errors are printed to standard output, leaving quality at 0 and flagging no change.
            System.out.println("Error when reading data : " + e);
            e.printStackTrace();
        }
    }

    /**
     * Decodes one element of a grouped response. startofs is where data begins in bytes,
     * OffsetData is the element's offset in bits for coils and in bytes otherwise, vSizeData is
     * its size, and OffsetItem is the first array slot to fill. A negative conf suppresses the
     * property change event.
     */
    protected void updateControl(IControl ctrl, int conf, byte bytes[], int startofs, int OffsetData, int vSizeData, int OffsetItem){
        // same as getValue, but the data is a part of an optimized response
        // starting at startofs
        AddressModbus address = (AddressModbus) ctrl.getParsedAddress();
        int nb_elem = address.getQuantity();
        IData value = ctrl.getDataValue();
        int vOffsetItem = OffsetItem;
        int response_SizeData;
        int bitnum;
        boolean bHasChanged = false;
        boolean bInitialQuality = (value.getQuality() != 0);
        value.setQuality(0);

        // remain is the byte cursor that each case moves forward.
        int remain = startofs;
        switch(address.iDataType){
        case 1: // Boolean
        case 25:
            switch(address.idRefType){
            case 0: // coils
            case 1: // discrete inputs
                // Coils are bit-addressed: OffsetData 11 gives byte +1 and mask 0x08.
                bitnum = (byte) (1 << (OffsetData % 8));
                remain += OffsetData / 8;
                response_SizeData = vSizeData;
                break;
            case 2: // symbolic
                // A symbolic boolean is true for any nonzero byte.
                bitnum = 0xFFFFFFFF;
                remain += OffsetData;
                response_SizeData = vSizeData;
                break;
            case 3: // Registers
            case 4: // Registers
                // Register data is low byte first, so bitNumber above 7 reads the next byte.
                // Example: bitNumber 9 means the next byte with mask 0x02.
                response_SizeData = vSizeData / 2;
                remain += OffsetData;
                if(address.bitNumber > 7){
                    remain++;
                    bitnum = (byte) (1 << (byte) (address.bitNumber - 8));
                }else{
                    bitnum = (byte) (1 << (byte) address.bitNumber);
                }
                break;

            default:
                throw new ProtocolException("Type : " + address.idRefType + "not supported");
            }
            // A chunk with more elements than the holder is rejected.
            if(response_SizeData > nb_elem){
                throw new ProtocolException("PLC COM Modbus Bad Bad IData length");
            }
            if(response_SizeData == 1){
                boolean newval = ((bytes[remain] & bitnum) != 0);
                if(newval != value.getBoolean()){
                    bHasChanged = true;
                    value.setBoolean(newval);
                }
            }else{
                // Bigger arrays
                int i = 0;
                // An array may come in chunks; conf becomes -1 unless this chunk reaches the last
                // element. Example: 100 elements split as OffsetItem 0 size 60 and OffsetItem 60
                // size 40 fire only after the second chunk.
                int max = vOffsetItem + response_SizeData;
                // Bits are walked low bit first from OffsetData % 8, moving to the next byte after
                // bit 7.
                bitnum = OffsetData % 8;
                boolean ndata[] = value.getBooleanArray();
                if(max < nb_elem)
                    conf = -1;
                for(i = vOffsetItem; i < max; i++){
                    boolean newval = (((bytes[remain] & (1 << bitnum)) >> bitnum) == 1);
                    if(ndata[i] != newval){
                        ndata[i] = newval;
                        bHasChanged = true;
                    }
                    if(bitnum == 7){
                        bitnum = 0;
                        remain++;
                    }else
                        bitnum++;
                }
                if(bHasChanged){
                    value.setBooleanArray(ndata);
                }
            }
            break;
        case 4: // 16 bit values
        case 5:
        case 9:
        case 22:
        {
            response_SizeData = vSizeData / 2;
            if(response_SizeData > nb_elem){
                throw new ProtocolException("PLC COM Modbus Bad  IData length, waited: " + nb_elem + " datas but received: " + response_SizeData);
            }
            remain += OffsetData;
            if(response_SizeData== 1){
                // A single word is read low byte first whatever address.bigEndian says; arrays
                // follow address.bigEndian.
                short newval = getWord(bytes,remain,false);
                if(value.getShort() != newval){
                    bHasChanged = true;
                    value.setShort(newval);
                }
            }else{
                // Bigger arrays
                int i = 0;
                int max = vOffsetItem + response_SizeData;
                if(max < nb_elem)
                    conf = -1;
                short ndata[] = value.getShortArray();
                for(i = vOffsetItem; i < max; i++){
                    remain += 2;
                    short oldval = ndata[i];
                    ndata[i] = getWord(bytes,remain - 2,address.bigEndian);
                    if(oldval != ndata[i]){
                        bHasChanged = true;
                    }
                }
                if(bHasChanged)
                    value.setShortArray(ndata);
            }
        }
        break;
        case 6: // 32 bit values
        case 7:
        case 10: // date and time
        case 23:
        {
            // vSizeData counts bytes, so 8 bytes mean 2 values.
            response_SizeData = vSizeData / 4; // NumData in fact
            if(response_SizeData > nb_elem){
                throw new ProtocolException("PLC COM Modbus Bad  IData length, waited: " + nb_elem + " datas but received: " + response_SizeData);
            }

            remain += OffsetData;
            if(response_SizeData== 1){
                // getDword reads two low-byte-first registers; address.bigEndian picks which
                // register is the high word.
                int newval = getDword(bytes,remain,address.bigEndian);

                if(value.getInt() != newval){
                    bHasChanged = true;
                    // A date-and-time value is stored through setTime, not setInt.
                    if(address.iDataType == 10)
                        value.setTime(newval,21);
                    else
                        value.setInt(newval);
                }
            }else{
                // Bigger arrays
                int i = 0;
                int max = vOffsetItem + response_SizeData;
                if(max < nb_elem)
                    conf = -1;
                int ndata[] = value.getIntArray();
                for(i = vOffsetItem; i < max; i++){
                    remain += 4;
                    int oldval = ndata[i];
                    ndata[i] = getDword(bytes,remain - 4,address.bigEndian);
                    if(oldval != ndata[i])
                        bHasChanged = true;
                }
                if(bHasChanged)
                    value.setIntArray(ndata);
            }
        }
        break;
        case 8: // float
        {
            response_SizeData = vSizeData / 4; // NumData in fact
            if(response_SizeData > nb_elem){
                throw new ProtocolException("PLC COM Modbus Bad  IData length, waited: " + nb_elem + " datas but received: " + response_SizeData);
            }

            remain += OffsetData;
            if(response_SizeData== 1){
                // The 32 bits are reinterpreted as an IEEE float, not converted.
                float newval = Float.intBitsToFloat(getDword(bytes,remain,address.bigEndian));
                if(value.getFloat() != newval){
                    value.setFloat(newval);
                    bHasChanged = true;
                }
            }else{
                // Bigger arrays
                int i = 0;
                int max = vOffsetItem + response_SizeData;
                if(max < nb_elem)
                    conf = -1;
                float ndata[] = value.getFloatArray();
                for(i = vOffsetItem; i < max; i++){
                    float oldval = ndata[i];
                    float newval = Float.intBitsToFloat(getDword(bytes,remain,address.bigEndian));
                    remain += 4;
                    if(oldval != newval){
                        ndata[i] = newval;
                        bHasChanged = true;
                    }
                }
                if(bHasChanged)
                    value.setFloatArray(ndata);
            }
        }
        break;
        case 21: // Byte
        {
            // For register references each item takes a 2-byte register, and byteOfs selects its
            // second byte, which is the high byte in the low-first layout, when idSymbol is
            // nonzero. Symbolic items take one byte each.
            int step = 1;
            int byteOfs = 0;
            if(address.idRefType != 2){
                // Byte held in a register
                response_SizeData = vSizeData / 2;
                if(address.idSymbol != 0)
                    byteOfs = 1;
            }else{
                response_SizeData = vSizeData;
            }
            if((response_SizeData) > nb_elem){
                throw new ProtocolException("PLC COM Modbus Bad  IData length, waited: " + nb_elem + " datas but received: " + response_SizeData);
            }
            remain += OffsetData;
            if(response_SizeData== 1){
                if(value.getByte() != (bytes[remain + byteOfs])){
                    value.setByte((bytes[remain + byteOfs]));
                    bHasChanged = true;
                }
            }else{
                // Bigger arrays
                int i = 0;
                // Array elements are read from consecutive bytes, one per element, starting at
                // remain.
                int max = vOffsetItem + response_SizeData;
                if(max < nb_elem)
                    conf = -1;
                byte ndata[] = value.getByteArray();
                for(i = vOffsetItem; i < max; i++){
                    byte oldval = ndata[i];
                    byte newval = bytes[remain];
                    remain += step;
                    if(oldval != newval){
                        ndata[i] = newval;
                        bHasChanged = true;
                    }
                }
                if(bHasChanged)
                    value.setByteArray(ndata);
            }
        }
        break;

        default:
            throw new ProtocolException("MODBUS Unsupported address",ProtocolException.BAD_ADDRESS);
        }
        // The value is marked good, and a change is flagged as in getValue.
        value.setQuality(1);
        if(bHasChanged || !bInitialQuality)
            ctrl.setChanged();

        value.setQuality(1);

        // Fire only when the whole data has been updated
        if((conf >= 0) && (ctrl.isChanged()))
            ctrl.firePropertyChange();

    }

    /**
     * Checks a grouped response and spreads it over its controls. It puts register data low byte
     * first, works out where the data starts, then calls updateControl for each element using the
     * offsets and sizes the native optimizer filled. Any header mismatch marks every element bad
     * instead.
     */
    public void updateValues(OptimizedMessage optimizedMessage, byte buffer[], int size) throws ProtocolException {
        int j=0;

        byte aRequest[] = optimizedMessage.getMessage().getRequest();

        // check Return code
        if(buffer[j] != aRequest[j]){
            // A different function code, including a Modbus exception reply whose code has the
            // high bit set, marks every element bad.
            PublishBadQuality("Bad Response Code.... Waited:" + Integer.toHexString(aRequest[j]) + " Received:" + Integer.toHexString(buffer[j]),optimizedMessage);
            return;
        }
        // Command Specific
        if(buffer[j] == IEC_OPEN_FC){
            // Subcode
            if(buffer[j + 3] != 0 && buffer[j + 3] != PROG_HAS_NOT_SAME_VERSION){
                // For code 42, the status at byte 3 must be 0 or the version-mismatch value; data
                // then starts at byte 5.
                PublishBadQuality("Bad Sub Response .... Waited: 0" + Integer.toHexString(buffer[j + 3]),optimizedMessage);
                return;
            }
            j += 5;
        }else if(buffer[j] == READ_INPUT_REGISTER || buffer[j] == READ_OUTPUT_REGISTER){
            // Byte count at byte 1; an odd count, or one that runs past size or the buffer, is
            // rejected.
            int nbbytes = (buffer[j + 1] & 0xff);
            if((nbbytes & 1) != 0 || j + 2 + nbbytes > size || j + 2 + nbbytes > buffer.length){
                PublishBadQuality("Bad Response length.... Byte count:" + nbbytes + " Received:" + size,optimizedMessage);
                return;
            }
            // Moving each register's low byte two places down turns the data low byte first,
            // starting one byte earlier. Example: 03 04 12 34 56 78 becomes 03 34 12 78 56 78, and
            // the data read from byte 1 is 34 12 78 56.
            for(int i = 0; i < nbbytes; i += 2){
                buffer[j + 1 + i] = buffer[j + 3 + i];
            }
            // j is 1 for normalised register data, and 2 for the other codes, skipping the
            // function code and byte count.
            j++;
        }else
            j+= 2;
        // End Command Specific
        IControl controls[] = optimizedMessage.getEltList();

        short ctrlId = -1;
        int k=0;

        // SizeData may be stored negative; its absolute value is used as the size.
        for(int elt = 0; elt < optimizedMessage.nbElts; elt++){
            ctrlId = optimizedMessage.CtrlId[elt];
            short offsetData = optimizedMessage.OffsetData[elt];
            short offsetItem = optimizedMessage.OffsetItem[elt];
            int sizeData = 0;
            if ( optimizedMessage.SizeData[elt] < 0) // size may be stored negated
                sizeData = -optimizedMessage.SizeData[elt];
            else
                sizeData = optimizedMessage.SizeData[elt];

            if(cat.isDebugEnabled()){
                cat.debug("UpdateValues :  CtrlId, OffsetData, SizeData," +
                " OffsetItem, OffsetStatus " + optimizedMessage.CtrlId[elt] +
                " " + optimizedMessage.OffsetData[elt] +
                " " + optimizedMessage.SizeData[elt] +
                " " + optimizedMessage.OffsetItem[elt] +
                " " + optimizedMessage.OffsetStatus[elt]);
            }

            try{
                // The buffer size is passed as conf; it is not negative, so a completed value can
                // fire its event.
                updateControl(controls[ctrlId],
                        size,
                        buffer,
                        j,
                        offsetData,
                        sizeData,
                        offsetItem);
            }catch(Exception e){
                // mark the control bad and log the data received for the message
                if((controls[ctrlId].getDataValue().getQuality()) != 0){
                    // An element that fails is marked bad and fires only if it was good, so
                    // repeated failures do not fire again.
                    controls[ctrlId].getDataValue().setQuality(0);
                    controls[ctrlId].firePropertyChange();
                }
                cat.error("Modbus UpdateControl Exception :" + e.getMessage());
                cat.error("OffsetData: " + offsetData + " , vSizeData: " + sizeData + " , vOffsetItem: " + offsetItem,e);
                TraceReq(buffer,"Response buffer :");

                // Builds a log line listing the placement arrays of this message.
                String statusList = new String();
                statusList = "OffsetStatus (" + (k-1) + "): ";
                for(int i=0; i<k+1; i++)
                    statusList += optimizedMessage.OffsetStatus[i] + ",";
                statusList += " \\n OffsetData (" + elt + "): ";
                for(int i=0; i<optimizedMessage.nbElts; i++)
                    statusList += optimizedMessage.OffsetData[i] + ",";
                statusList += " \\n SizeData (" + elt + "): ";

                for(int i=0; i<optimizedMessage.nbElts; i++)
                    statusList += optimizedMessage.SizeData[i] + ",";
                cat.error(statusList);
            }
        }
    }

    /**
     * The protocol has no transaction numbers, so both overloads return 0.
     */
    public int getXactNumber(byte message[]) throws ProtocolException {
        return 0;
    }

    public int getXactNumber(IMessage msg) throws ProtocolException {
        return 0;
    }

    /**
     * Good means the message carries no error object.
     */
    protected boolean IsQualityGood(IMessage message) {
        if(message.getMsgError() != null){
            return false;
        }else{
            return true;
        }
    }

    /**
     * Throws when the function code differs, reporting byte 1 as the exception code; for code 42
     * it also throws on a version mismatch or on any other nonzero status at byte 3.
     */
    public void ResponseTest(IMessage message) throws ProtocolException {
        int idx=0;
        byte request[] = message.getRequest();
        byte response[] = message.getResponse();
        if(response[idx] != request[idx]){
            throw new ProtocolException("Function : " + response[idx] + " Bad Response Code: " + Integer.toHexString(response[idx]) + "Exception code:" + Integer.toHexString(response[idx+1]),ProtocolException.BAD_RESPONSE_CODE);
        }

        if(response[idx] == IEC_OPEN_FC){
            if(response[idx + 3] == PROG_HAS_NOT_SAME_VERSION){
                // Read or write Check code version
                throw new ProtocolException("Bad Program Version");
            }
            if(response[idx + 3] != 0){
                throw new ProtocolException("Function :" + response[idx] + " SUB Func: " + request[idx + 2] + "Bad Response Code :" + Integer.toHexString(response[idx + 3]),ProtocolException.BAD_RESPONSE_CODE);
            }
        }
    }

    /* Set the value for message */
    public void setValue(IMessage message, IData value) throws ProtocolException {
        // Appends the value bytes after the request built by getMessage, starting at its recorded
        // length. Errors are logged and not rethrown, so the message keeps whatever length was
        // last set.
        Message realmessage = (Message) message;
        byte request[] = realmessage.getRequest();
        int idx = realmessage.getRequestLen();
        AddressModbus address = (AddressModbus) realmessage.getParsedAddress();

        int nb_elem = address.getQuantity();
        int idRefType = address.idRefType;
        try{
            switch(address.iDataType){
            case 1: // Boolean
            case 25:
                // Write only one
                if(nb_elem > 1){
                    // Only one boolean can be written at a time.
                    throw new ProtocolException("MODBUS Unsupported Write Array",ProtocolException.BAD_ADDRESS);
                }

                // Mask write clears the target bit with the AND mask and sets it through the OR
                // mask when true. Example: bitNumber 3 and true give AND FF F7 and OR 00 08.
                if(idRefType == 4){
                    int mask;
                    int or_mask;
                    if(value.getBoolean()){
                        mask = ~(1 << address.bitNumber);
                        or_mask = 1 << address.bitNumber;
                    }else{
                        or_mask = 0;
                        mask = ~(1 << address.bitNumber);
                    }

                    // AND mask
                    request[idx++] = (byte) (mask >> 8);
                    request[idx++] = (byte) (mask);

                    // OR mask
                    request[idx++] = (byte) (or_mask >> 8);
                    request[idx++] = (byte) (or_mask);
                    realmessage.setRequestLen(idx);
                    break;
                }else{
                    // Coil value for FC 5: FF 00 turns it on, 00 00 turns it off.
                    if(value.getBoolean()){
                        request[idx++] = (byte) 0xFF;
                    }else{
                        request[idx++] = 0x00;
                    }
                    request[idx++] = 0x00;
                }
                realmessage.setRequestLen(idx);

                break;
            case 4: // 16 bit values
            case 5:
            case 9:
            case 22:
                // A symbolic word is little-endian.
                if(idRefType == 2){
                    short newval = value.getShort();
                    request[idx++] = (byte) (newval & 0xff);
                    request[idx++] = (byte) ((newval >> 8) & 0xff);
                    realmessage.setRequestLen(idx);

                    break;
                }
                if(nb_elem > 1){
                    short ndata[] = value.getShortArray();
                    if(ndata.length > nb_elem){
                        throw (new Exception("Bad IData Length"));
                    }
                    // The byte count is nb_elem * 2, e.g. 6 for 3 words; data is written through
                    // setWord with address.bigEndian.
                    request[idx++] = (byte) (nb_elem * 2); // byte count
                    for(int m = 0; m < ndata.length; m++){
                        setWord(request,idx + m * 2,ndata[m],address.bigEndian);
                    }
                    realmessage.setRequestLen(idx + ndata.length * 2);
                    break;
                }
                short s = value.getShort();
                // For a single word: byte count 2, then the word high byte first.
                request[idx++]= (byte) 0x02;
                setWord(request,idx,s,false);
                realmessage.setRequestLen(idx + 2);

                break;
            case 6: // 32 bit values
            case 7:
            case 8: // float
            case 10: // date and time
            case 23:
                int newval;

                // 32-bit types accept only scalars.
                if(nb_elem > 1){
                    throw new ProtocolException("WRITE ARRAY NOT ALLOWED");
                }
                if(address.iDataType == 8)
                    newval = Float.floatToIntBits(value.getFloat());
                else
                    newval = value.getInt();

                // A symbolic double word is little-endian.
                if(idRefType == 2){
                    request[idx++] = (byte) (newval & 0xff);
                    request[idx++] = (byte) ((newval >> 8) & 0xff);
                    request[idx++] = (byte) ((newval >> 16) & 0xff);
                    request[idx++] = (byte) ((newval >> 24) & 0xff);
                    realmessage.setRequestLen(idx);

                    break;
                }
                // Byte count 4, then setDword; with bigEndian, 0x12345678 goes out as 12 34 56 78.
                request[idx++] = (byte) 0x04;
                setDword(request,idx,newval,address.bigEndian);
                realmessage.setRequestLen(idx+4);
                break;
            case 21: // Byte
                // The OR mask puts the byte in the half that the AND mask frees. Example: 0x41
                // with a nonzero idSymbol gives 41 00.
                if(idRefType != 2){
                    // byte written in the high or low half of the register
                    int ndata = value.getByte() & 0xff;
                    if(address.idSymbol != 0)
                        ndata <<= 8;
                    request[idx++] = (byte) (ndata >> 8);
                    request[idx++] = (byte) (ndata);
                }else{
                    request[idx++]= value.getByte();
                }
                realmessage.setRequestLen(idx);

                break;
            default:
                throw new Exception("MODBUS Unsupported address :" + address.iDataType);
            }
            // A symbolic request stores its length minus the code and length bytes at byte 1; a
            // 26-byte header plus a 2-byte value gives 26.
            if(idRefType == 2){
                // length of the symbolic write request
                ((Message) message).getRequest()[1] = (byte) (idx - 2);
            }
        }catch(Exception e){
            cat.error("Error when writing data",e);
        }
    }

    public boolean XactNumberSupported() throws ProtocolException {
        return false;
    }

    /**
     * Only one request is outstanding at a time.
     */
    public int getMaxAsyncMessage() throws ProtocolException {
        return 1;
    }

    /**
     * Read return codes are not checked here; every response passes.
     */
    public boolean TestReadOperationReturnCode(byte response[]) {
        return true;
    }

    /* set the transaction id or do nothing if the protocol does not support it */
    public void setXactNumber(IMessage[] newmessage) throws ProtocolException {
    }

    /* set the transaction id or do nothing if the protocol does not support it */
    public void setXactNumber(IMessage newmessage) throws ProtocolException {
    }

    /**
     * Marks every element of the message bad. An element fires only if it was good or already
     * flagged as changed, so elements that are already bad and unchanged stay quiet.
     */
    public void PublishBadQuality(String szMsgBadResponse,OptimizedMessage pOptimizedMessage){
        for(int i=0;i<pOptimizedMessage.nbElts;i++)
        {
                short idx=pOptimizedMessage.CtrlId[i];
                if ((pOptimizedMessage.getEltList()[idx].getDataValue()).getQuality()!= 0
                        || pOptimizedMessage.getEltList()[idx].isChanged())
                {
                        pOptimizedMessage.getEltList()[idx].getDataValue().setQuality(0);
                        pOptimizedMessage.getEltList()[idx].firePropertyChange();
                }
        }
    }

    /** Debug utility. Dumps transmit/receive frame for analysis */
    protected void TraceReq(byte tab[], String header) {
        // Logs the bytes as signed decimals separated by commas, only when debug is enabled.
        if(cat.isDebugEnabled()){
            if(tab != null){
                cat.debug(header);
                String buf = new String();
                for(int ii = 0; ii < tab.length; ii++)
                    buf = buf + tab[ii] + ",";
                cat.debug(buf);
            }
        }
    }

    /**
     * Builds the message for one buffer with getMessage, appends that buffer's value with
     * setValue, and records index + 1 for getNextDataIndex.
     */
    public IMessage getMultiRequest(DataBuffer dataBuffers[], int index, boolean read, IMessage pContext) {
        IMessage mess = null;

        mess = getMessage(dataBuffers[index].getAddress(),read,pContext);
        setValue(mess,dataBuffers[index].getData());

        multiReqNextIndex = index + 1;

        return (mess);
    }

    public int getNextDataIndex() {
        return multiReqNextIndex;
    }

    public void resetOnlineUpdateFlag(){

    }
    /**
     * With bigIndian, the first register is the high word; without, the second is. Each register
     * is low byte first. Example bytes 34 12 78 56 give 0x12345678 and 0x56781234 respectively.
     */
    public int getDword(byte msg[], int ofs, boolean bigIndian) {
        int retVal;
        if(bigIndian){
            retVal = ((msg[ofs]& 0xff) << 16) | (msg[ofs+1] << 24)|
                                (msg[ofs+2] & 0xff) | ((msg[ofs+3]& 0xff) << 8);
        }else{
            // low value in the first byte
            // -> invert the order to fit java rules
            retVal = (msg[ofs+3] << 24) | ((msg[ofs+2]& 0xff) << 16) |
            ((msg[ofs+1]&0xff) << 8) | (msg[ofs] & 0xff);
        }
        return retVal;
    }

    /**
     * With bigIndian, the first byte is the high byte; without, the second byte is.
     */
    public short getWord(byte msg[], int ofs, boolean bigIndian) {
        short retVal;
        if(bigIndian){
            retVal = (short) ((msg[ofs] << 8) | (msg[ofs+1] & 0xff));
        }else{
            retVal = (short) ((msg[ofs+1]<< 8) | (msg[ofs] & 0xff));
        }
        return retVal;
    }
    /**
     * With bigIndian, the low byte is written first; without, the high byte is written first, as
     * Modbus registers are sent.
     */
    void setWord(byte msg[], int ofs, int val, boolean bigIndian) {
        if(bigIndian){
            msg[ofs] = (byte) (val & 0xff);
            msg[ofs+1] = (byte) ((val >> 8) & 0xff);
        }else{
            msg[ofs] = (byte) ((val >> 8) & 0xff);
            msg[ofs+1] = (byte) (val & 0xff);
        }
        return;
    }
    /**
     * With bigIndian, 0x12345678 is written as 12 34 56 78; without, as 56 78 12 34, low word
     * first with each word high byte first.
     */
    void setDword(byte msg[], int ofs, int val,boolean bigIndian) {
        if(bigIndian){
            msg[ofs+2] = (byte) ((val >> 8) & 0xff);
            msg[ofs+3] = (byte) (val & 0xff);
            msg[ofs] = (byte) ((val >> 24) & 0xff);
            msg[ofs+1] = (byte) ((val >> 16) & 0xff);
        }else{
            msg[ofs] = (byte) ((val >> 8) & 0xff);
            msg[ofs+1] = (byte) (val & 0xff);
            msg[ofs+2] = (byte) ((val >> 24) & 0xff);
            msg[ofs+3] = (byte) ((val >> 16) & 0xff);
        }
        return;
    }

    /**
     * Protocol name reported to callers.
     */
    public String getType() {
        return "ModBus";
    }
}
