package com.prinofen.util.control;

import com.zentevo.data.IMultiData;

/**
 * Parses the text of an address in a protocol's syntax.
 */
public interface IParser
{
    /**
     * Parses an address.
     * @param address the address text
     * @return the parsed address
     * @throws ProtocolException if the text is not a valid address
     */
    Address parse( String address ) throws ProtocolException;

    /**
     * Parses an address completed by the description of its variable (type, symbol, length...).
     * @param address the address text
     * @param desc the description, may be null
     * @return the parsed address
     * @throws ProtocolException if the address is not valid
     */
    Address parse( String address, IMultiData desc ) throws ProtocolException;
}
