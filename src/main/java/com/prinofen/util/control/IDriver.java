package com.prinofen.util.control;

/**
 * A communication driver: opens connections to devices and carries the request and response
 * buffers of messages over them. One driver object serves all the connections of its kind; each
 * connection is known by the handle its Connect returns.
 */
public interface IDriver
{
    /**
     * Opens a connection.
     * @param address the address of the device, in the driver's syntax
     * @return the connection handle
     * @throws DriverException if the connection fails
     */
    Object Connect( String address ) throws DriverException;

    /**
     * Opens a connection with a parameter.
     * @param address the address of the device, in the driver's syntax
     * @param param the connection parameter, may be null
     * @return the connection handle
     * @throws DriverException if the connection fails
     */
    Object Connect( String address, String param ) throws DriverException;

    /**
     * Closes a connection.
     * @param handle the connection handle
     * @throws DriverException if closing fails
     */
    void Disconnect( Object handle ) throws DriverException;

    /**
     * Tells whether a connection is open.
     * @param handle the connection handle
     * @return true when connected
     */
    boolean IsConnected( Object handle );

    /**
     * Returns the largest request the connection carries.
     * @param handle the connection handle
     * @param address the address of the device
     * @return the datagram length in bytes
     */
    int getDatagramLength( Object handle, String address );

    /**
     * Returns the parameter of the driver.
     * @return the parameter, may be null
     */
    String getDriverParameters( );

    /**
     * Sets the parameter of the driver.
     * @param param the parameter, may be null
     */
    void setDriverParameters( String param );

    /**
     * Returns a new message sized for the connection, the model of the messages sent on it.
     * @param handle the connection handle
     * @param address the address of the device
     * @return the message
     */
    IMessage getMessage( Object handle, String address );

    /**
     * Sends the request of a message without waiting for the response.
     * @param handle the connection handle
     * @param msg the message
     * @return the handle used
     * @throws DriverException if sending fails
     */
    Object Send( Object handle, IMessage msg ) throws DriverException;

    /**
     * Tells whether a response has arrived, and receives it if so.
     * @param handle the connection handle
     * @param msg the message receiving the response
     * @return true if the response was received
     * @throws DriverException if receiving fails
     */
    boolean Query( Object handle, IMessage msg ) throws DriverException;

    /**
     * Waits for and receives a response.
     * @param handle the connection handle
     * @param msg the message receiving the response
     * @param timeout the maximum wait time
     * @throws DriverException if receiving fails
     */
    void Receive( Object handle, IMessage msg, int timeout ) throws DriverException;

    /**
     * Sends the request of a message and receives its response.
     * @param handle the connection handle
     * @param msg the message
     * @param timeout the maximum wait time
     * @throws DriverException if the exchange fails
     */
    void SendReceive( Object handle, IMessage msg, int timeout ) throws DriverException;
}
