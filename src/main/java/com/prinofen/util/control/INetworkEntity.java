package com.prinofen.util.control;

import com.zentevo.data.IData;

/**
 * An entity reached through a driver and spoken to with a protocol: a PLC or any device on a
 * network. It connects, reads and writes values at addresses given in the protocol's syntax.
 */
public interface INetworkEntity
{
    /**
     * Connects to the entity through its driver.
     */
    void connect( );

    /**
     * Creates the driver and the protocol from their names.
     */
    void init( );

    /**
     * Closes the connection.
     */
    void disconnect( );

    /**
     * Tells whether a connection is open.
     * @return true when connected
     */
    boolean IsConnected( );

    /**
     * Returns the address of the entity, in the driver's syntax.
     * @return the address
     */
    String getAddress( );

    /**
     * Sets the address of the entity, in the driver's syntax.
     * @param addr the address
     */
    void setAddress( String addr );

    /**
     * Sets the reference of the driver.
     * @param name the driver name
     */
    void setDriverName( String name );

    /**
     * Sets the reference of the protocol.
     * @param name the protocol name
     */
    void setProtocolName( String name );

    /**
     * Sets the parameter given to the driver on connection.
     * @param param the parameter
     */
    void setDriverConnectParameter( String param );

    /**
     * Returns the maximum time between a request and its response.
     * @return the timeout
     */
    int getTimeOut( );

    /**
     * Sets the maximum time between a request and its response.
     * @param time the timeout
     */
    void setTimeOut( int time );

    /**
     * Returns the driver.
     * @return the driver, null before init
     */
    IDriver getDriver( );

    /**
     * Returns the protocol.
     * @return the protocol, null before init
     */
    IProtocol getProtocol( );

    /**
     * Returns the connection handle given by the driver.
     * @return the handle, null when not connected
     */
    Object getHandle( ) throws ControlException;

    /**
     * Reads the value at an address.
     * @param address the address in the protocol's syntax
     * @return the value
     */
    IData read( String address ) throws ControlException;

    /**
     * Writes a value at an address.
     * @param dataObject the value
     * @param pAddr the parsed address
     */
    void write( IData dataObject, Address pAddr ) throws ControlException;

    /**
     * Writes several values, as few requests as the protocol allows.
     * @param pDataBuffer the values and their addresses
     */
    void writeBlock( DataBuffer[] pDataBuffer ) throws ControlException;
}
