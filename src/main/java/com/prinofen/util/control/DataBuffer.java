package com.prinofen.util.control;

import com.zentevo.data.IData;

/**
 * A value to write and its address, one item of a block write.
 */
public class DataBuffer
{
    private Address address;
    private IData data;

    /**
     * Constructor.
     * @param address the parsed address
     * @param data the value to write there
     */
    public DataBuffer( Address address, IData data )
    {
        // Both are kept as given, with no check.
        this.address = address;
        this.data = data;
    }

    /**
     * Returns the address.
     * @return the parsed address
     */
    public Address getAddress( )
    {
        return address;
    }

    /**
     * Returns the value.
     * @return the value to write
     */
    public IData getData( )
    {
        return data;
    }
}
