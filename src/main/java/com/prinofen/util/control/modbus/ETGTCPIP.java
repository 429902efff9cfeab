package com.prinofen.util.control.modbus;

import com.prinofen.util.control.DriverException;
import com.prinofen.util.control.TCPIP;

import org.apache.log4j.Category;

/** ETGTCPIP is driver for TCPIP ETG communication
 */

public class ETGTCPIP extends TCPIP
{

    /* Class Declarations */
    protected static final Category cat = Category.getInstance(MODBUSTCP.class);

    /* PUBLIC CONSTANT */

    public static final short MBProtocol = 0x0000;
    public static final short MBInvokeID = 0x0000;

    /**
     * Applies the driver parameters, then connects to the given address.
     */
    public Object Connect(String address, String strParamBrut)
        throws DriverException
    {
        // Parameters are applied before connecting so the connection uses them.
        setDriverParameters(strParamBrut);
        return Connect(address);
    }

    /**
     * Connects to an address of the form host:unit, host or unit.
     * A missing host means localhost, a missing unit means 0.
     *
     * @throws DriverException thrown if the connection cannot be established.
     */
    public Object Connect(String address) throws DriverException
    {
        String host, portstr;
        // A colon splits host from unit; without one, digits only are a unit, else a host name.
        int nPos = address.indexOf(":");
        int port;

        if ( nPos == -1)
        {
            if (address.matches("[0-9]+"))
            {
                host="localhost";
                portstr=address;
            }
            else
            {
                host=address;
                portstr="0";
            }
        }

        else
        {
            host = address.substring( 0 , nPos);
            portstr = address.substring(nPos+1,address.length());
        }

        // A unit that is not a number throws NumberFormatException, not DriverException.
        port = Integer.parseInt(portstr);
        // The unit is narrowed to a byte, so values above 255 wrap around.
        return super.Connect(false,
                             host.equals("localhost"),
                             host,
                             MBProtocol,
                             (byte)port,
                             MBInvokeID);
    }

    /*
     * Return true if Asynchronous communication is supported
     */
    public boolean isAsyncSupported(Object connection) throws DriverException
    {
        // Local connections are always handled synchronously.
        if (((TCPIPHANDLE)connection).hostname.equals("localhost"))
            return false;
        else
            return true;
    }

}
