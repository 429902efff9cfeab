/*
 * Wraps a native XWAY library reached through JNI, holding one network handle plus at most one S7
 * socket and one MPS socket per instance. A caller must Open a driver first, then Attach a socket
 * for a protocol, then exchange data with Snd, SndRcv, Query or the Mps read and write methods,
 * and finally Detach or Close. Each public method checks that state and the buffer sizes in Java
 * before calling its native counterpart. It turns a failing native result into an
 * XwayAccessException whose text comes from the DTGR or NET error fields. The handle and socket
 * fields double as open and attached flags, with -1 meaning unused.
 */
package com.prinofen.util.sdkxway.JNIAccess;

public class XwayAccess
{
    // Driver list
    public static final byte XWAY_PROTOCOL_S7       = 0x0;
    /**
     * Attach accepts only these two protocol codes; any other byte is rejected before the native
     * call.
     */
    public static final byte XWAY_PROTOCOL_MPS      = 0x6;
    /**
     * Open accepts any driver code from FIRST_ONE to LAST_ONE inclusive, that is 0 through 0xc.
     */
    public static final byte XWAY_DRIVER_FIRST_ONE  = 0x0;
    public static final byte XWAY_DRIVER_TSXPC01    = 0x0;
    public static final byte XWAY_DRIVER_UNTLW01    = 0x1;
    public static final byte XWAY_DRIVER_MAPWAY01   = 0x2;
    public static final byte XWAY_DRIVER_MAPWAY02   = 0x3;
    /**
     * An MPS socket can be attached only when the driver stored at Open is one of the two FIP
     * codes.
     */
    public static final byte XWAY_DRIVER_FIP01      = 0x4;
    public static final byte XWAY_DRIVER_FIP02      = 0x5;
    public static final byte XWAY_DRIVER_ETHWAY01   = 0x6;
    public static final byte XWAY_DRIVER_ETHWAY02   = 0x7;
    public static final byte XWAY_DRIVER_ISAWAY01   = 0x8;
    public static final byte XWAY_DRIVER_ISAWAY02   = 0x9;
    public static final byte XWAY_DRIVER_XIP01      = 0xa;
    public static final byte XWAY_DRIVER_XIP02      = 0xb;
    public static final byte XWAY_DRIVER_LAST_ONE   = 0xc;
    // socket values
    public static final short XWAY_DYNAMIC_SOCKET = -0x1;
    // Error values
    public static final int OK = 1;
    /**
     * NOK is the failure value the wrappers test native results against, and OK is the value Query
     * maps to true.
     */
    public static final int NOK = -1;
    // S_OK S_NOK
    public static final short S_OK  = 1;
    public static final short S_NOK = -1;

    /**
     * Runs once when the class is initialized. System.loadLibrary resolves XwayJava by the
     * platform's library naming and search path. If the library cannot be found, the class fails
     * to initialize with an UnsatisfiedLinkError, so no instance can be created.
     */
    static
    {
        System.out.println("Static initializer called");
        System.out.println("Loading XwayJava DLL");
        System.loadLibrary("XwayJava");
        System.out.println("Native library loaded");
    }

    /**
     * Native entry points provided by the XwayJava library; the wrappers below pass the stored
     * handle as aNet and compare each result against NOK, UNUSED_TOKEN or UNUSED_SOCKET.
     */
    native int Nothing(short aSock);
    native int NNetOpen(byte aType, short TimeOut);
    native int NNetClose(int aNet);
    native short NNetAttach(int aNet, short aSockReq, short aDelayRcv, short aDelayAck, short aDelayRetry, int[] aAddr, int aProtocol);
    native int NNetDetach(int aNet, short aSock);
    native int NNetNewDstAddr(int aNet, int[] afupaQueueInfos);
    native String NNetGetLocalInfo(int atarNetConfig);
    native int NNetSnd(int aNet, short aLgth, byte[] aBuffer);
    native int NNetSndRcv(int aNet, short aLgth, byte[] aBufferSnd, byte[] aBufferRcv);
    native int NNetQuery(int aNet, short aLgth, byte[] aBufferRcv);
    native int NNetMpsReadLoc(int aNet, short aIdxBlock, byte[] aBuffRead);
    native int NNetMpsReadFar(int aNet, short aIdxBlock, byte[] aBuffRead);
    native int NNetMpsWriteLoc(int aNet, short aIdxBlock, short aLgth, byte[] aBuffWrite);
    native int NNetMpsWriteFar(int aNet, short aIdxBlock, short aLgth, byte[] aBuffWrite);

    // driver related member 
    private static final byte XWAY_DRIVER_UNUSED = -0x1;
    /**
     * Driver code stored by a successful Open so that Attach can refuse MPS on non-FIP drivers;
     * Close resets it to -1.
     */
    private byte XwayDriver;

    // token related members
    private static final int UNUSED_TOKEN = -0x1;
    /**
     * Handle returned by NNetOpen, where -1 means no connection. Open requires -1 here, and every
     * other public method except IsOpen throws when it holds -1.
     */
    private int XwayToken;

    // socket values SOCKET = BYTE
    private static final short UNUSED_SOCKET = -0x1;
    /**
     * Besides bounding socket values, MAX_SOCKET sizes the S7 limits below: 0xff + 1 gives 256
     * bytes.
     */
    private static final short MAX_SOCKET = 0xff;
    private static final short MIN_SOCKET = 0;

    /**
     * Sockets returned by Attach for each protocol, with -1 meaning not attached. Only one socket
     * per protocol can be held at a time, and Detach compares against these to know which field to
     * clear.
     */
    private short XwayS7Socket;
    private short XwayMpsSocket;

    // max len received for S7 is 255 (1byte -1) and thus the buffer should at least of this len to get all message
    private static final short MIN_INPUT_MSG_LEN = MAX_SOCKET+1;
    private static final short MAX_OUTPUT_MSG_LEN = MAX_SOCKET+1;
    /**
     * MPS blocks use 128 bytes: reads need an array of at least 0x80, and writes may carry at most
     * 0x80.
     */
    private static final short MIN_INPUT_MPS_LEN = 0x80;
    private static final short MAX_OUTPUT_MPS_LEN = 0x80;

    // error members / these members store server side error messages 
    private boolean IsDtgrError;
    private String DtgrErrorMsg;

    private boolean IsNetError;
    private String NetErrorMsg;

    // S7 protocol related member - destination address of the attached S7 socket
    private int[] XwayS7DestAddr;

    /**
     * Starts with no handle, no driver and no attached sockets, and preallocates a six-slot
     * destination array so that any accepted 3 to 6 level address fits.
     */
    public XwayAccess()
    {
        XwayToken = UNUSED_TOKEN;
        XwayDriver = XWAY_DRIVER_UNUSED;
        XwayS7Socket = UNUSED_SOCKET;
        XwayMpsSocket = UNUSED_SOCKET;
        IsDtgrError = false;
        DtgrErrorMsg = "No error";
        IsNetError = false;
        NetErrorMsg = "No error";
        XwayS7DestAddr = new int[6];
    }

    /**
     * Fallback release when the object is collected without Close: it detaches each attached
     * socket, then closes the handle. Native return values are ignored and the fields are not
     * updated.
     */
    protected void finalize() throws Throwable 
    {
        super.finalize();
        if (XwayToken != UNUSED_TOKEN)
        {
            if (XwayS7Socket != UNUSED_SOCKET)
                NNetDetach(XwayToken, XwayS7Socket);

            if (XwayMpsSocket != UNUSED_SOCKET)
                NNetDetach(XwayToken, XwayMpsSocket);

            NNetClose(XwayToken);
        }
    }

    /**
     * Opens the network for one driver code, passing a fixed timeout argument of 10. It fails if a
     * handle is already held or the code is out of range. On success the handle and driver are
     * stored, so Attach can follow.
     */
    public void Open(byte aDriver) throws XwayAccessException
    {
        int IntTemp;

        if (XwayToken != UNUSED_TOKEN)
            throw new XwayAccessException("Open", "connection type ("+aDriver+") already opened");

        if (aDriver < XWAY_DRIVER_FIRST_ONE || aDriver > XWAY_DRIVER_LAST_ONE)
            throw new XwayAccessException("Open", "bad driver type ("+aDriver+")");

        IntTemp = NNetOpen(aDriver, (short) 10);
        // NNetOpen signals failure with -1, the same value as UNUSED_TOKEN, so any other result is
        // kept as a valid handle.
        if (IntTemp != UNUSED_TOKEN)
        {
            XwayToken = IntTemp;
            XwayDriver = aDriver;
            return;
        }

        if (IsDtgrError)
            throw new XwayAccessException("Open","cannot open connection due to DTGR error \n"+DtgrErrorMsg);
        else if (IsNetError)
            throw new XwayAccessException("Open","cannot open connection due to NET error \n"+NetErrorMsg);
        else
            throw new XwayAccessException("Open","cannot open connection due to unlisted error");
    }

    /**
     * Detaches attached sockets through Detach before closing the handle; if a Detach throws, the
     * exception escapes and the handle stays open. The fields are reset only after NNetClose
     * succeeds, so a failed close leaves the object able to retry.
     */
    public void Close() throws XwayAccessException
    {
        if (XwayToken == UNUSED_TOKEN)
            throw new XwayAccessException("Close", "connection already closed");

        if (XwayS7Socket != UNUSED_SOCKET) // Detach S7 socket if it's attached
            Detach(XwayS7Socket);

        if (XwayMpsSocket != UNUSED_SOCKET) // Detach MPS socket if it's attached
            Detach(XwayMpsSocket);

        if (NNetClose(XwayToken) == NOK)
        {
            if (IsDtgrError)
                throw new XwayAccessException("Close","cannot close connection due to DTGR error \n"+DtgrErrorMsg);
            else if (IsNetError)
                throw new XwayAccessException("Close","cannot close connection due to NET error \n"+NetErrorMsg);
            else
                throw new XwayAccessException("Close","cannot close connection due to unlisted error");
        }
        else
        {
            XwayToken = UNUSED_TOKEN;
            XwayDriver = XWAY_DRIVER_UNUSED;
        }
    }

    /**
     * Reflects only the Java-side handle field and does not query the network.
     */
    public boolean IsOpen()
    {
        if (XwayToken == UNUSED_TOKEN)
            return false;
        else
            return true;
    }

    /**
     * Attaches one socket for S7 or MPS on the open handle and returns the socket number the
     * native layer gives back. Checks run in this order: open handle, socket value, protocol code,
     * no socket already held for that protocol, MPS only with a FIP driver, then a 3 to 6 element
     * destination address. aDestAddr must be non-null because its length is read.
     */
    public short Attach(short aSocket, byte aProtocol, int[] aDestAddr, short aReqSocket) throws XwayAccessException
    {
        short IntTemp;

        if (XwayToken == UNUSED_TOKEN)
            throw new XwayAccessException("Attach", "connection not opened");

        if (aSocket > MAX_SOCKET && aSocket < MIN_SOCKET && aSocket != UNUSED_SOCKET)
            throw new XwayAccessException("Attach", "bad socket value ("+aSocket+")");

        if (aProtocol != XWAY_PROTOCOL_S7 && aProtocol != XWAY_PROTOCOL_MPS)
            throw new XwayAccessException("Attach", "bad protocol"+aProtocol+")");

        if (aProtocol == XWAY_PROTOCOL_S7)
            if (XwayS7Socket != UNUSED_SOCKET)
                throw new XwayAccessException("Attach", "S7 socket already attached");

        if (aProtocol == XWAY_PROTOCOL_MPS)
            if (XwayMpsSocket != UNUSED_SOCKET)
                throw new XwayAccessException("Attach", "MPS socket already attached");

        if (aProtocol == XWAY_PROTOCOL_MPS)
        {
            if (! (XwayDriver == XWAY_DRIVER_FIP01 || XwayDriver == XWAY_DRIVER_FIP02))
                throw new XwayAccessException("Attach", "MPS not supported by the driver");
        }

        if (!(aDestAddr.length >= 3 && aDestAddr.length <= 6))
        {
            throw new XwayAccessException("Attach", "destination address between 3 and 6 levels, not ("+aDestAddr.length+")");
        }

        // The two 3000 values fill the aDelayRcv and aDelayAck positions of the native
        // declaration; the protocol byte widens to int for aProtocol.
        IntTemp = NNetAttach(XwayToken, aSocket, (short) 3000, (short) 3000, aReqSocket, aDestAddr, aProtocol);

        // A returned -1 means no socket was allocated, and neither socket field is changed.
        if (IntTemp == UNUSED_SOCKET) 
        {
            if (IsDtgrError)
                throw new XwayAccessException("Attach","cannot allocate socket due to DTGR error \n"+DtgrErrorMsg);
            else if (IsNetError)
                throw new XwayAccessException("Attach","cannot allocate socket due to NET error \n"+NetErrorMsg);
            else
                throw new XwayAccessException("Attach","cannot allocate socket due to unlisted error");
        }

        // Only S7 keeps the destination address, copied into the first slots of the six-slot
        // array; with a 4 level address, slots 4 and 5 keep their previous contents.
        if (aProtocol == XWAY_PROTOCOL_S7)
        {
            for (int i = 0; i < aDestAddr.length; i++)
                XwayS7DestAddr[i] = aDestAddr[i];
            XwayS7Socket = IntTemp; // remember the attached socket
        }

        if (aProtocol == XWAY_PROTOCOL_MPS)
        {
            XwayMpsSocket = IntTemp; // remember the attached socket
        }

        return IntTemp;
    }

    /**
     * Releases an attached socket. The explicit -1 test is needed because an unattached field also
     * holds -1 and would otherwise match. On success, a value equal to the S7 field clears S7;
     * otherwise the MPS field is cleared.
     */
    public void Detach(short aSocket) throws XwayAccessException
    {
        if (XwayToken == UNUSED_TOKEN)
            throw new XwayAccessException("Detach", "connection not opened");

        if (aSocket == UNUSED_SOCKET || (aSocket != XwayS7Socket && aSocket != XwayMpsSocket))
            throw new XwayAccessException("Detach", "unknown socket ("+aSocket+")");

        if (NNetDetach(XwayToken, aSocket) == NOK)
        {
            if (IsDtgrError)
                throw new XwayAccessException("Detach","cannot detach socket ("+aSocket+") due to DTGR error \n"+DtgrErrorMsg);
            else if (IsNetError)
                throw new XwayAccessException("Detach","cannot detach socket ("+aSocket+") due to NET error \n"+NetErrorMsg);
            else
                throw new XwayAccessException("Detach","cannot detach socket ("+aSocket+") due to unlisted error");
        }
        else
        {
            if (aSocket == XwayS7Socket)
                XwayS7Socket = UNUSED_SOCKET;
            else
                XwayMpsSocket = UNUSED_SOCKET;
        }
    }

    /**
     * Returns the native description string as is; only the open handle is checked.
     */
    public String GetLocalInfo() throws XwayAccessException
    {
        if (XwayToken == UNUSED_TOKEN)
            throw new XwayAccessException("GetLocalInfo", "connection not opened");

        return NNetGetLocalInfo(XwayToken);
    }

    /**
     * Changes the destination of the attached S7 socket. The local copy is updated only after the
     * native call succeeds, so GetDstAddr keeps showing the old address on failure. On failure
     * only the NET flag is consulted.
     */
    public void NewDstAddr(int[] aDestAddr) throws XwayAccessException
    {
        if (XwayToken == UNUSED_TOKEN)
            throw new XwayAccessException("NewDstAddr", "connection not opened");

        if (XwayS7Socket == UNUSED_SOCKET)
            throw new XwayAccessException("NewDstAddr", "S7 socket not attached");

        if (!(aDestAddr.length >= 3 && aDestAddr.length <= 6))
            throw new XwayAccessException("NewDstAddr", "destination address between 3 and 6 levels, not ("+aDestAddr.length+")");

        if (NNetNewDstAddr(XwayToken, aDestAddr) == NOK)
        {
            if (IsNetError)
                throw new XwayAccessException("NewDstAddr","destination address with a bad content due to \n"+NetErrorMsg);
            else
                throw new XwayAccessException("NewDstAddr","an unlisted error occured!");
        }
        else
        {
            for (int i = 0; i < aDestAddr.length; i++)
                XwayS7DestAddr[i] = aDestAddr[i];
        }
    }

    /**
     * Formats the stored S7 address as dot-separated hex without padding, always over all six
     * slots: {1, 0xfe, 0, 0, 0, 0} gives "1.fe.0.0.0.0". Slots beyond a shorter address show
     * whatever they hold, zero or an earlier value. XwayString.GetIntArray reads this format back,
     * since it accepts one or two lowercase or uppercase digits per element.
     */
    public String GetDstAddr() throws XwayAccessException
    {
        StringBuffer WorkString;

        if (XwayToken == UNUSED_TOKEN)
            throw new XwayAccessException("GetDstAddr", "connection not opened");

        if (XwayS7Socket == UNUSED_SOCKET)
            throw new XwayAccessException("GetDstAddr", "S7 socket not attached");

        WorkString = new StringBuffer();
        for (int i = 0; i < XwayS7DestAddr.length - 1; i++)
        {
            WorkString.append(Integer.toHexString(XwayS7DestAddr[i]));
            WorkString.append(".");
        }

        WorkString.append(Integer.toHexString(XwayS7DestAddr[XwayS7DestAddr.length - 1])); // avoid last "."

        return WorkString.toString();
    }

    /**
     * Passes an S7 request of aSndLen bytes from aOutputBuffer and a receive array to NNetSndRcv,
     * returning its result unless it is NOK. aSndLen must be 1 to 256 and no larger than the
     * output array, so 300 is rejected even with a 512-byte array. The receive array must hold at
     * least 256 bytes so that a full S7 reply fits.
     */
    public int SndRcv(short aSndLen, byte[] aOutputBuffer, byte[] aInputBuffer) throws XwayAccessException
    {
        int IntTemp;

        if (XwayToken == UNUSED_TOKEN)
            throw new XwayAccessException("SndRcv", "connection not opened");

        if (XwayS7Socket == UNUSED_SOCKET)
            throw new XwayAccessException("SndRcv", "S7 socket not attached");

        if (aSndLen <= 0)
            throw new XwayAccessException("SndRcv", "SndLen ("+aSndLen+") should be > 0");

        if (aSndLen > aOutputBuffer.length)
            throw new XwayAccessException("SndRcv", "SndLen ("+aSndLen+") greater than output buffer size ("+aOutputBuffer.length+")");

        if (aSndLen > MAX_OUTPUT_MSG_LEN)
            throw new XwayAccessException("SndRcv", "SndLen ("+aSndLen+") should be <= "+MAX_OUTPUT_MSG_LEN);

        if (aInputBuffer.length < MIN_INPUT_MSG_LEN)
            throw new XwayAccessException("SndRcv", "input buffer size ("+aInputBuffer.length+") should be at least "+MIN_INPUT_MSG_LEN);

        IntTemp = NNetSndRcv(XwayToken, aSndLen, aOutputBuffer, aInputBuffer);
        if (IntTemp == NOK)
        {
            if (IsDtgrError)
                throw new XwayAccessException("SndRcv","DTGR error :"+DtgrErrorMsg);
            else if (IsNetError)
                throw new XwayAccessException("SndRcv","NET error :"+NetErrorMsg);
            else
                throw new XwayAccessException("SndRcv","unlisted error");
        }
        else
            return IntTemp;
    }

    /**
     * Applies the same state and length checks as SndRcv but has no receive array; the native
     * result is returned unless it is NOK.
     */
    public int Snd(short aSndLen, byte[] aOutputBuffer) throws XwayAccessException
    {
        int IntTemp;

        if (XwayToken == UNUSED_TOKEN)
            throw new XwayAccessException("Snd", "connection not opened");

        if (XwayS7Socket == UNUSED_SOCKET)
            throw new XwayAccessException("Snd", "S7 socket not attached");

        if (aSndLen <= 0)
            throw new XwayAccessException("Snd", "SndLen ("+aSndLen+") should be > 0");

        if (aSndLen > aOutputBuffer.length)
            throw new XwayAccessException("Snd", "SndLen ("+aSndLen+") greater than output buffer size ("+aOutputBuffer.length+")");

        if (aSndLen > MAX_OUTPUT_MSG_LEN)
            throw new XwayAccessException("Snd", "SndLen ("+aSndLen+") should be <= "+MAX_OUTPUT_MSG_LEN);

        IntTemp = NNetSnd(XwayToken, aSndLen, aOutputBuffer);
        if (IntTemp == NOK)
        {
            if (IsDtgrError)
                throw new XwayAccessException("Snd","DTGR error :"+DtgrErrorMsg);
            else if (IsNetError)
                throw new XwayAccessException("Snd","NET error :"+NetErrorMsg);
            else
                throw new XwayAccessException("Snd","unlisted error");
        }
        else
            return IntTemp;
    }

    /**
     * Passes aRcvLen and aInputBuffer to NNetQuery with no length or size check, and maps the
     * result to a boolean. A result of 1 (OK) gives true, -1 (NOK) throws, and any other value
     * gives false. Only the NET flag is consulted on failure.
     */
    public boolean Query(short aRcvLen, byte[] aInputBuffer) throws XwayAccessException
    {
        int IntTemp;

        if (XwayToken == UNUSED_TOKEN)
            throw new XwayAccessException("SndRcv", "connection not opened");

        if (XwayS7Socket == UNUSED_SOCKET)
            throw new XwayAccessException("SndRcv", "S7 socket not attached");

        IntTemp = NNetQuery(XwayToken, aRcvLen, aInputBuffer);
        if (IntTemp == NOK)  
        {
            if (IsNetError)
                throw new XwayAccessException("Rcv","NET error :"+NetErrorMsg);
            else
                throw new XwayAccessException("Rcv","unlisted error");
        }
        else if (IntTemp == OK)
            return true;
        else
            return false;
    }

    /**
     * Reads block aIdxBlock through the MPS socket into an array of at least 128 bytes. Any native
     * result other than -1 is returned to the caller.
     */
    public int MpsReadLoc(short aIdxBlock, byte[] aInputBuffer) throws XwayAccessException
    {
        int IntTemp;

        if (XwayToken == UNUSED_TOKEN)
            throw new XwayAccessException("MpsReadLoc", "connection not opened");

        if (XwayMpsSocket == UNUSED_SOCKET)
            throw new XwayAccessException("MpsReadLoc", "MPS socket not attached");

        if (aInputBuffer.length < MIN_INPUT_MPS_LEN)
            throw new XwayAccessException("MpsReadLoc", "input buffer size ("+aInputBuffer.length+") should be at least "+MIN_INPUT_MPS_LEN);

        IntTemp = NNetMpsReadLoc(XwayToken, aIdxBlock, aInputBuffer);

        if (IntTemp == NOK)
        {
            if (IsDtgrError)
                throw new XwayAccessException("MpsReadLoc","cannot send / receive due to DTGR error \n"+DtgrErrorMsg);
            else if (IsNetError)
                throw new XwayAccessException("MpsReadLoc","cannot send / receive due to NET error \n"+NetErrorMsg);
            else
                throw new XwayAccessException("MpsReadLoc","cannot perform ReadLoc due to unlisted error");
        }

        return IntTemp;
    }

    /**
     * Uses the same checks and error mapping as MpsReadLoc, calling NNetMpsReadFar instead.
     */
    public int MpsReadFar(short aIdxBlock,byte[] aInputBuffer) throws XwayAccessException
    {
        int IntTemp;

        if (XwayToken == UNUSED_TOKEN)
            throw new XwayAccessException("MpsReadFar", "connection not opened");

        if (XwayMpsSocket == UNUSED_SOCKET)
            throw new XwayAccessException("MpsReadFar", "MPS socket not attached");

        if (aInputBuffer.length < MIN_INPUT_MPS_LEN)
            throw new XwayAccessException("MpsReadFar", "input buffer size ("+aInputBuffer.length+") should be at least "+MIN_INPUT_MPS_LEN);

        IntTemp = NNetMpsReadFar(XwayToken,aIdxBlock,aInputBuffer);

        if (IntTemp == NOK)
        {
            if (IsDtgrError)
                throw new XwayAccessException("MpsReadFar","cannot send / receive due to DTGR error \n"+DtgrErrorMsg);
            else if (IsNetError)
                throw new XwayAccessException("MpsReadFar","cannot send / receive due to NET error \n"+NetErrorMsg);
            else
                throw new XwayAccessException("MpsReadFar","cannot perform ReadFar due to unlisted error");
        }

        return IntTemp;
    }

    /**
     * Writes aLgth bytes of aOutputBuffer to block aIdxBlock. aLgth must be 1 to 128 and no larger
     * than the array, so 100 with a 64-byte array is rejected. The native result is discarded
     * unless it is NOK.
     */
    public void MpsWriteLoc(short aIdxBlock, short aLgth, byte[] aOutputBuffer) throws XwayAccessException
    {
        int IntTemp;

        if (XwayToken == UNUSED_TOKEN)
            throw new XwayAccessException("MpsWriteLoc", "connection not opened");

        if (XwayMpsSocket == UNUSED_SOCKET)
            throw new XwayAccessException("MpsWriteLoc", "MPS socket not attached");

        if (aLgth <= 0)
            throw new XwayAccessException("MpsWriteLoc", "SndLen ("+aLgth+") should be > 0");

        if (aLgth > aOutputBuffer.length)
            throw new XwayAccessException("MpsWriteLoc", "SndLen ("+aLgth+") greater than output buffer size ("+aOutputBuffer.length+")");

        if (aLgth > MAX_OUTPUT_MPS_LEN)
            throw new XwayAccessException("MpsWriteLoc", "SndLen ("+aLgth+") should be <= "+MAX_OUTPUT_MPS_LEN);

        IntTemp = NNetMpsWriteLoc(XwayToken,aIdxBlock,aLgth,aOutputBuffer);

        if (IntTemp == NOK)
        {
            if (IsDtgrError)
                throw new XwayAccessException("MpsWriteLoc","cannot send / receive due to DTGR error \n"+DtgrErrorMsg);
            else if (IsNetError)
                throw new XwayAccessException("MpsWriteLoc","cannot send / receive due to NET error \n"+NetErrorMsg);
            else
                throw new XwayAccessException("MpsWriteLoc","cannot perform WriteLoc due to unlisted error");
        }

    }

    /**
     * Uses the same checks and error mapping as MpsWriteLoc, calling NNetMpsWriteFar instead.
     */
    public void MpsWriteFar(short aIdxBlock, short aLgth, byte[] aOutputBuffer) throws XwayAccessException
    {
        int IntTemp;

        if (XwayToken == UNUSED_TOKEN)
            throw new XwayAccessException("MpsWriteFar", "connection not opened");

        if (XwayMpsSocket == UNUSED_SOCKET)
            throw new XwayAccessException("MpsWriteFar", "MPS socket not attached");

        if (aLgth <= 0)
            throw new XwayAccessException("MpsWriteFar", "SndLen ("+aLgth+") should be > 0");

        if (aLgth > aOutputBuffer.length)
            throw new XwayAccessException("MpsWriteFar", "SndLen ("+aLgth+") greater than output buffer size ("+aOutputBuffer.length+")");

        if (aLgth > MAX_OUTPUT_MPS_LEN)
            throw new XwayAccessException("MpsWriteFar", "SndLen ("+aLgth+") should be <= "+MAX_OUTPUT_MPS_LEN);

        IntTemp = NNetMpsWriteFar(XwayToken,aIdxBlock,aLgth,aOutputBuffer);

        if (IntTemp == NOK)
        {
            if (IsDtgrError)
                throw new XwayAccessException("MpsWriteFar","cannot send / receive due to DTGR error \n"+DtgrErrorMsg);
            else if (IsNetError)
                throw new XwayAccessException("MpsWriteFar","cannot send / receive due to NET error \n"+NetErrorMsg);
            else
                throw new XwayAccessException("MpsWriteFar","cannot perform WriteFar due to unlisted error");
        }

    }
}
