/*
 * Drives a station over the Xway native access layer: Connect opens an XwayAccess with a numeric
 * code taken from the driver name, attaches it to a station locator, and wraps it in an XwayHandle
 * that callers pass back as an opaque Object to every other method. Before the handle is returned,
 * a mirror test sends a patterned datagram and checks the echo, which sets the datagram length the
 * station accepts. SendReceive works on the handle's CurrentXway, while Send and Query work on
 * AsyncXway; after Connect both point to the same access object. Send and SendReceive share the
 * handle's RetryNumber counter and resend by recursion when the station answers EREMOTENACK.
 */
package com.prinofen.util.control.xway;

import com.prinofen.util.control.DriverException;
import com.prinofen.util.control.IDriver;
import com.prinofen.util.control.IMessage;
import com.prinofen.util.control.Message;
import com.prinofen.util.sdkxway.JNIAccess.XwayAccess;
import com.prinofen.util.sdkxway.JNIAccess.XwayAccessException;
import com.prinofen.util.sdkxway.JNIAccess.XwayString;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.Vector;

import org.apache.log4j.Category;

public class XwayDriver implements IDriver, Serializable
{
    static private final Category cat = Category.getInstance(XwayDriver.class);
    /**
     * Retries are allowed while the counter is at most 5, which gives up to six attempts in all,
     * counting the first.
     */
    static private final int RETRY_NUMBER = 5;
    /**
     * Holds the per-connection state. The driver itself keeps only its configuration, so one
     * driver can serve several handles.
     */
    private class XwayHandle {
        public XwayAccess  CurrentXway = null;
        public XwayAccess  AsyncXway = null;
        public int     RetryNumber = 0;
        /**
         * Stays 0 until mirrorTest has run on this handle.
         */
        public int     DtgrLength = 0;
        public String  DriverParameters = null;
        public IMessage CurrentMessage = null;
        /**
         * Holds the messages Send is currently passing to Snd.
         */
        public Vector PendingMessage = null;
    }
    /**
     * Must be one of the names getCodeDrive accepts, or Connect fails.
     */
    private String m_DriverParameters = "UNTLW01";
    private boolean Trace = false;
    private static final int TIMEOUT_DEF    = 5000;
    private static final int TIMEOUT_MIRROR = 5000;
    /**
     * mirrorTest probes at MAXDTGRSIZE first and falls back once to MINDTGRSIZE.
     */
    private static final int MINDTGRSIZE    = 128;
    private static final int MAXDTGRSIZE    = 239;
    /**
     * The two header bytes that mirrorMap writes ahead of the payload. A test of size n carries
     * n-2 payload bytes.
     */
    private static final int CODECATSIZE    = 2;
    /**
     * Upper bound, in milliseconds, on the local-info polling after Attach.
     */
    private static final int TIMEOUT_CONN   = 10000;
    /**
     * Passed to Attach narrowed to short.
     */
    private int m_Timeout = TIMEOUT_DEF;

/** Constructor for XwayDriver. **/
public XwayDriver() {
    super();
    m_DriverParameters = new String(m_DriverParameters);
}

/** Constructor for XwayDriver. **/
public XwayDriver(String driverParam) {
    super();
    m_DriverParameters = new String(driverParam);
}

/** connect to the station. **/
public Object Connect(String stationStringLocator) throws DriverException
{
    Object driverHandle = null;
    Trace = false;
    XwayAccess xw = null;
    try {
        xw = new XwayAccess();
        // An unknown driver name throws here, and the catch below rethrows it as a
        // DriverException.
        xw.Open(this.getCodeDrive(m_DriverParameters));
        cat.debug("XwayDriver connect OPEN OK sur "+m_DriverParameters+this);
        XwayString xs = new XwayString(stationStringLocator);
        // The locator string is converted by XwayString into the int array that Attach expects.
        xw.Attach((short)-1, (byte)0, xs.GetIntArray(), (short)m_Timeout);
        cat.debug("XwayDriver connect ATTACH OK at "+xw.GetDstAddr());
        String localInfo = null;
        long timeattached = System.currentTimeMillis();
        // Polls until GetLocalInfo returns something other than that exact error text, or 10 s
        // pass. The loop ends without raising an error in either case.
        do {
            localInfo = xw.GetLocalInfo();
        } while (((System.currentTimeMillis() - timeattached) < TIMEOUT_CONN)&&
                 (IsEqual(localInfo.getBytes(),"GetLocalInfo : net_localinfo() access error".getBytes())));
        cat.debug("XwayDriver connect LocalInfo= "+xw.GetLocalInfo());
        XwayHandle xwayHandle = new XwayHandle();
        xwayHandle.CurrentXway = xw;
        // Both fields share one access object, so closing it affects synchronous and asynchronous
        // use alike.
        xwayHandle.AsyncXway = xw;
        xwayHandle.DriverParameters = new String(this.m_DriverParameters);
        xwayHandle.PendingMessage = new Vector();
        // Sets DtgrLength. If it fails, the catch below closes xw and the handle is never
        // returned.
        mirrorTest(xwayHandle,MAXDTGRSIZE);
        return xwayHandle;
    }
    catch (Exception e) {
        // xw is closed on failure if it was opened. If Close itself throws, that error replaces
        // the original one.
        if (xw!=null && xw.IsOpen()) {
            try {
                xw.Close();
            }
            catch (Exception e1) {
                throw new DriverException(e1.getMessage());
            }
        }
        throw new DriverException(e.getMessage());
    }
}

/** connect to the station. **/
public Object Connect(String stationStringLocator, String stationName) throws DriverException
{
    // stationName is ignored, so this behaves like the one-argument form.
    return Connect(stationStringLocator);
}

/** disconnect from station. **/
public void Disconnect(Object station) throws DriverException
{
    try {
        XwayAccess xw = ((XwayHandle)station).CurrentXway;
        XwayAccess pxw = ((XwayHandle)station).CurrentXway;
        if(xw.IsOpen())
            xw.Close();
        if(pxw.IsOpen())
            pxw.Close();
    }
    catch (Exception e) {
        // Any failure, including a ClassCastException for a foreign handle, is logged and rethrown
        // wrapped.
        cat.error("PLC COM classes",e);
        throw new DriverException(e.getMessage());
    }
}

private byte getCodeDrive(String driverParameters) throws DriverException{
    // The match is exact and case-sensitive. For example, "ETHWAY01" gives 6, while "ethway01"
    // throws. A null name throws NullPointerException.
    if (driverParameters.equals("TSXPC01"))   return 0;
    else if (driverParameters.equals("UNTLW01")) return 1;
    else if (driverParameters.equals("MAPWAY01")) return 2;
    else if (driverParameters.equals("MAPWAY02")) return 3;
    else if (driverParameters.equals("FIP01")) return 4;
    else if (driverParameters.equals("FIP02")) return 5;
    else if (driverParameters.equals("ETHWAY01")) return 6;
    else if (driverParameters.equals("ETHWAY02")) return 7;
    else if (driverParameters.equals("ISAWAY01")) return 8;
    else if (driverParameters.equals("ISAWAY02")) return 9;
    else if (driverParameters.equals("XIP01")) return 10;
    else throw new DriverException("Error: XWAY_DRIVER Bad Driver Name");

}
/** get the length of datagram. **/
public int getDatagramLength(Object station, String stationName)
{
    // Returns 0 for a handle on which mirrorTest has not run.
    return ((XwayHandle)station).DtgrLength;
}

/** get the driver parameter. **/
public String getDriverParameters()
{
    return m_DriverParameters;
}

/** get a message. **/
public IMessage getMessage(Object station, String stationName)
{
    try {
        // The buffer capacity is fixed at 256, and the request length is preset to the size the
        // mirror test accepted.
        Message m = new Message(256);
        m.setRequestLen(((XwayHandle)station).DtgrLength);
        return m;
    }
    catch (Exception e) {
        cat.error("PLC COM classes",e);
        return null;
    }
}

/** get the driver. **/
public IDriver getThis()
{
    return this;
}

/** is async supported. **/
public boolean isAsyncSupported(Object station) throws DriverException
{
    // Always false, even though Send and Query work on AsyncXway.
    return false;
}
public boolean IsConnected(Object station)
{
    return ((XwayHandle)station).CurrentXway.IsOpen();
}

/** compares 2 tables. **/
private boolean IsEqual(byte[] stringA, byte[] stringB) {
    // Checks length first, then compares byte by byte. Both arrays must be non-null.
    if (stringA.length != stringB.length)
        return false;
    for (int i=0;i<stringA.length;i++) {
        if (stringA[i] != stringB[i])
            return false;
    }
    return true;
}

/** convert a string to a table of bytes(send) **/
private int mirrorMap(String pText_input, IMessage msg)
{
    int l_offset = 0;
    int l_length = pText_input.length();
    byte[] l_buf = new byte[2];
    // Writes the two fixed header bytes. The payload follows at offset 2.
    l_buf[l_offset++] = -6;
    l_buf[l_offset++] = 7;
    System.arraycopy(l_buf,0,msg.getRequest(),0,l_offset);
    // ISO-8859-1 encodes each char as one byte, so length() equals the copied byte count. With 237
    // chars the request fills 239 of the 256 bytes.
    System.arraycopy(pText_input.getBytes(StandardCharsets.ISO_8859_1),0,msg.getRequest(),l_offset,pText_input.length());
    msg.setRequestLen(l_offset + l_length);

    return l_offset + l_length;
}

public void mirrorTest(Object station, int buffMax) throws DriverException {
    String Value;
    // Fills the payload with the values 0,1,2…. At 239 this gives 237 bytes valued 0..236, and at
    // 128 it gives 126 bytes valued 0..125.
    byte[] tab = new byte[buffMax-CODECATSIZE];
    for (int i=0;i<(buffMax-(CODECATSIZE));i++)
        tab[i] = (byte)i;
    Value = new String(tab, StandardCharsets.ISO_8859_1);
    Message msg = new Message(256);
    ((XwayHandle)station).RetryNumber = RETRY_NUMBER;
    String returnValue;
    try {
        mirrorMap(Value,msg);
        msg.setTimeOut(TIMEOUT_MIRROR);
        SendReceive(station,msg,TIMEOUT_MIRROR);
        returnValue = mirrorUnmap(msg);
        ((XwayHandle)station).DtgrLength = returnValue.length() + CODECATSIZE;
        cat.debug("XWAY Datagramm Length=" + ((XwayHandle)station).DtgrLength);
        if (IsEqual(returnValue.getBytes(StandardCharsets.ISO_8859_1),Value.getBytes(StandardCharsets.ISO_8859_1)) == false) {
            throw new DriverException("Mirror BadResponse="+returnValue);
        }
    }
    catch (DriverException e) {
        // A bad response code or a NACK at 239 triggers one retry at 128. The same failure at 128
        // is rethrown. A content mismatch is always rethrown.
        if ((e.getExplanation().indexOf(MIRROR_BAD_CODE_RESPONSE)!= -1)||(e.getExplanation().indexOf("EREMOTENACK")!= -1)){
            if (buffMax==MINDTGRSIZE) throw e;
            mirrorTest(station,MINDTGRSIZE);
        }
        else
            throw e;
    }
}

private static final String MIRROR_BAD_CODE_RESPONSE = "MIRROR: Bad Response Code :";
private String mirrorUnmap(IMessage msg)throws DriverException {
    // The first response byte must be -5. The remaining getResponseLen()-1 bytes are decoded back
    // one char per byte.
    if (msg.getResponse()[0] != -5)
        throw new DriverException(MIRROR_BAD_CODE_RESPONSE + msg.getResponse()[0]);
    else
        return new String(msg.getResponse(),1,msg.getResponseLen()-1,StandardCharsets.ISO_8859_1);
}

/** Query a station. **/
public boolean Query(Object station, IMessage msg) throws DriverException
{
    boolean responseFound = false;
    try {
        if(station==null)
            throw new DriverException("XWAY Driver : Handle null");
        XwayHandle stationHandle = (XwayHandle)station;
        XwayAccess xw = stationHandle.AsyncXway;
        if(!xw.IsOpen())
            throw new DriverException("Handle not connected");
        // Polls AsyncXway for a response. The response length is not updated here, so TraceRcv
        // uses whatever length the message already held.
        responseFound = xw.Query((short)0,msg.getResponse());
        if(responseFound) {
            TraceRcv(msg.getResponse(),msg.getResponseLen());
        }
    }
    catch (Exception e) {
        cat.error("PLC COM classes",e);
        throw new DriverException(e.getMessage());
    }
    return responseFound;
}

private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
{
    // Only m_DriverParameters, Trace and m_Timeout are serialized. Handles are not fields of the
    // driver, so connections do not travel with it.
    in.defaultReadObject();
}

/** Procedure Receive not implemented. **/
public void Receive(Object station, IMessage msg, int timeOut) throws DriverException
{
}

/** Send a message. **/
public Object Send(Object station, IMessage msg) throws DriverException
{
    try {
        if (station == null)
            throw new DriverException("XWAY Driver : Handle null");
        XwayHandle stationHandle = (XwayHandle)station;
        // Uses AsyncXway, while SendReceive uses CurrentXway.
        XwayAccess xw = stationHandle.AsyncXway;
        if (!xw.IsOpen())
            throw new DriverException("Handle not connected");
        msg.setMsgError(null);
        byte[] requestContent;
        requestContent = msg.getRequest();
        // The counter grows by one per attempt, including each resend after a NACK. Resends
        // continue while it is at most RETRY_NUMBER. Send resets it when a send succeeds or the
        // retries are exhausted.
        stationHandle.RetryNumber = stationHandle.RetryNumber +1;
        stationHandle.CurrentMessage = msg;
        // A NACK removes the message before resending. Other failures leave it in the vector.
        stationHandle.PendingMessage.addElement(msg);
        // Returns the value from Snd boxed as an Integer.
        Integer sent = new Integer(xw.Snd((short)msg.getRequestLen(),requestContent));
        // once sent, the message is no longer pending
        stationHandle.PendingMessage.removeElement(msg);
        stationHandle.RetryNumber = 0;
        return sent;
    }
    catch(XwayAccessException ex) {
        XwayHandle stationHandle = (XwayHandle)station;
        if (ex.getExplanation().indexOf("EREMOTENACK")!= -1) {
            cat.debug("XwayDriver SendReceive "+"EREMOTENACK");
            stationHandle.PendingMessage.removeElement(msg);
            // Starting from 0, attempts raise the counter to 1..5 and each NACK resends. The sixth
            // attempt raises it to 6, which resets it and throws.
            if (stationHandle.RetryNumber <= RETRY_NUMBER)
                return Send(station, msg);
            else {
                stationHandle.RetryNumber = 0;
                msg.setMsgError(ex.getMessage());
                throw new DriverException(ex.getMessage());
            }
        }
        msg.setMsgError(ex.getMessage());
        throw new DriverException(ex.getMessage());
    }
    catch (Exception e) {
        // Also catches the DriverExceptions thrown above for a null or closed handle, and records
        // their message on msg.
        if (e.getMessage() != null) {
            msg.setMsgError(e.getMessage());
        } else {
            msg.setMsgError("unknown error");
        }
        throw new DriverException(e.getMessage());
    }
}

/** Send and receive a message. **/
public void SendReceive(Object station, IMessage msg, int timeOut) throws DriverException
{
    int RSPtgrLength = 0;

    try {
        if (station == null)
            throw new DriverException("XWAY Driver : Handle null");
        XwayHandle stationHandle = (XwayHandle)station;
        // The timeOut argument is only forwarded to recursive retries.
        XwayAccess xw = stationHandle.CurrentXway;
        if (!xw.IsOpen())
            throw new DriverException("Handle not connected");
        stationHandle.RetryNumber = stationHandle.RetryNumber + 1;
        msg.setMsgError(null);
        byte[] requestContent, responseContent;
        requestContent = msg.getRequest();
        responseContent = msg.getResponse();
        // SndRcv fills responseContent in place and returns the response length.
        RSPtgrLength = xw.SndRcv((short)msg.getRequestLen(),requestContent,responseContent);
        msg.setResponseLen(RSPtgrLength);
    }

    catch(XwayAccessException ex) {
        XwayHandle stationHandle = (XwayHandle)station;
        if (ex.getExplanation().indexOf("EREMOTENACK")!= -1) {
            cat.debug("XwayDriver SendReceive "+"EREMOTENACK");
            if (stationHandle.RetryNumber <= RETRY_NUMBER) {
                // A DriverException from the resend propagates out directly, because the catch
                // blocks of this try do not cover code inside a sibling catch. After a successful
                // resend the counter is reset to 0.
                SendReceive(station, msg, timeOut);
            }
            else {
                stationHandle.RetryNumber = 0;
                msg.setMsgError(ex.getMessage());
                throw new DriverException(ex.getMessage());
            }
        }
        else {
            msg.setMsgError(ex.getMessage());
            throw new DriverException(ex.getMessage());
        }
    }
    catch (Exception e) {
        if (e.getMessage() != null) {
            msg.setMsgError(e.getMessage());
        } else {
            msg.setMsgError("unknown error");
        }
        throw new DriverException(e.getMessage());
    }
    ((XwayHandle)station).RetryNumber = 0;
}

/** set the driver parameters. **/
public void setDriverParameters(String driverPar)
{
    // The name is not validated here. A bad name surfaces at the next Connect through
    // getCodeDrive.
    this.m_DriverParameters = driverPar;
}

/** Log request and response bytes as hexa ascii strings. **/
public void Trace(byte[] request, byte[] response, int sendDTGRLen, int responseDTGRLen)
{
    if (cat.isDebugEnabled()) {
        StringBuffer msgSend = new StringBuffer("XwayDriver Sending Request of ");
        StringBuffer msgReceive = new StringBuffer("Received response of ");
        msgSend.append(sendDTGRLen);
        msgSend.append(" byte(s) whose content is : ");
        for (int i=0; i<sendDTGRLen; i++) {
            // Masking with 0xFF prints bytes unsigned and without padding, so -6 becomes "fa" and
            // 5 becomes "5".
            msgSend.append(Integer.toHexString(request[i] & 0xFF));
            msgSend.append(" ");
        }
        cat.debug(msgSend);
        msgReceive.append(responseDTGRLen);
        msgReceive.append(" byte(s) whose content is : ");
        for (int i=0; i<responseDTGRLen; i++) {
            msgReceive.append(Integer.toHexString(response[i] & 0xFF));
            msgReceive.append(" ");
        }
        cat.debug(msgReceive);
    }
}

/** Convert buffer of bytes to a hexa ascii string. **/
public void TraceRcv(byte[] responseGw,int responseDTGRLen)
{
if (cat.isDebugEnabled()) {
        StringBuffer msg = new StringBuffer();
        // Digits are appended without separators, so bytes 0x01 0x23 yield "123".
        for (int i=0; i<responseDTGRLen; i++) {
            msg.append(Integer.toHexString(responseGw[i] & 0xFF));
        }
    }
}

/** Convert buffer of bytes to a hexa ascii string. **/
public void TraceSnd(byte[] requestGw,int sendDTGRLen)
{
if (cat.isDebugEnabled()) {
        StringBuffer msg = new StringBuffer();
        for (int i=0; i<sendDTGRLen; i++) {
            msg.append(Integer.toHexString(requestGw[i] & 0xFF));
        }
    }
}

/** update a handle. **/
public void UpdateHandle(Object station, String stationStringLocator) throws DriverException
{
    // Re-attaches the handle's existing CurrentXway to a new locator and reruns the mirror test.
    // AsyncXway is left unchanged.
    XwayAccess xw = null;
    try {
        XwayHandle stationHandle = (XwayHandle)station;

        xw = stationHandle.CurrentXway;
        XwayString xs = new XwayString(stationStringLocator);
        xw.Attach((short)-1, (byte)0, xs.GetIntArray(), (short)m_Timeout);
        cat.debug("XwayDriver UpdateHandle ATTACH OK");
        String localInfo = null;
        long timeattached = System.currentTimeMillis();
        do {
            localInfo = xw.GetLocalInfo();
        } while (((System.currentTimeMillis() - timeattached) < TIMEOUT_CONN)&&
                 (IsEqual(localInfo.getBytes(),"GetLocalInfo : net_localinfo() access error".getBytes())));
        if (cat.isInfoEnabled())
            cat.info("XwayDriver connect LocalInfo= "+xw.GetLocalInfo());
        // Refers to the same object as stationHandle, so these assignments update the caller's
        // handle.
        XwayHandle xwayHandle = (XwayHandle)station;
        xwayHandle.CurrentXway = xw;
        xwayHandle.DriverParameters = new String(this.m_DriverParameters);
        mirrorTest(xwayHandle,MAXDTGRSIZE);
    }
    catch (Exception e) {
        // Closes the handle's access object without checking IsOpen, unlike Connect, which leaves
        // the handle unusable after a failure.
        if (xw!=null) {
            try {
                xw.Close();
            }
            catch (Exception e1) {
                throw new DriverException(e1.getMessage());
            }
        }
        throw new DriverException(e.getMessage());
    }
}

private void writeObject(ObjectOutputStream out) throws IOException
{
    // Mirrors readObject, so both sides use the default field layout.
    out.defaultWriteObject();
   }
}
