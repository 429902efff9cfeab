package com.prinofen.util.control.modbus;

import com.prinofen.util.control.DriverException;

import org.apache.log4j.Category;

/** SIMUETGTCPIP is driver for TCPIP ETG communication TEST
 */

public class SIMUETGTCPIP extends ETGTCPIP
{

    /* Class Declarations */
    protected static final Category cat = Category.getInstance(MODBUSTCP.class);

    /* PUBLIC CONSTANT */

    public static final short MBProtocol = 0x0000;
    public static final short MBInvokeID = 0x0000;

    /**
     * Ignores the driver parameters and connects to the given address.
     */
    public Object Connect(String address, String strParamBrut)
        throws DriverException
    {

        return Connect(address);
    }

    /**
     * Connects to the given address; a host address is replaced by
     * the local simulation address.
     *
     * @throws DriverException thrown if the connection cannot be established.
     */
    public Object Connect(String address) throws DriverException
    {
        // A dotted host address is replaced by the local simulation unit 1; a bare unit is kept.
        if (address.indexOf(".") != -1)
        {
            /* Address we not use another for simulation */
            return super.Connect("localhost:1");
        }

        return super.Connect(address);
    }


}
