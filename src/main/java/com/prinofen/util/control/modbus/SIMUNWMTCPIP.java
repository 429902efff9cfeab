package com.prinofen.util.control.modbus;

import com.prinofen.util.control.DriverException;

import org.apache.log4j.Category;

/** SIMUNWMTCPIP is driver for TCPIP SIMU NWM communication
 */

public class SIMUNWMTCPIP extends ETGTCPIP
{

    /* Class Declarations */
    protected static final Category cat = Category.getInstance(MODBUSTCP.class);

    /* PUBLIC CONSTANT */

    public static final short MBProtocol = 0x0000;
    public static final short MBInvokeID = 0x0000;

    /**
     * Ignores the driver parameters and connects to the simulation address.
     */
    public Object Connect(String address, String strParamBrut)
        throws DriverException
    {
        return Connect(address);
    }

    /**
     * Always connects to the local simulation address.
     *
     * @throws DriverException thrown if the connection cannot be established.
     */
    public Object Connect(String address) throws DriverException
    {
        /* Address we not use this for simulation */
        return super.Connect("localhost:1");
    }

}
