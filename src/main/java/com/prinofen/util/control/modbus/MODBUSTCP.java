package com.prinofen.util.control.modbus;

import com.prinofen.util.control.ProtocolException;

import org.apache.log4j.Category;

/**
 * Modbus over TCP, where each request carries a transaction number.
 */
public class MODBUSTCP
    extends Modbus
{
    /* Class Declarations */
    protected static final Category cat = Category.getInstance(MODBUSTCP.class);

    /**
     *  Indicates if the protocole needs to change the Transaction Number
     *
     * @return    True at this level
     * @exception  ProtocolException  thrown when error occurs
     */
    public boolean XactNumberSupported() throws ProtocolException
    {
        return true;
    }
}
