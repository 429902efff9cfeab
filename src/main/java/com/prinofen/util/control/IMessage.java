package com.prinofen.util.control;

/**
 * A request to a device and its response, exchanged between a protocol, which encodes and
 * decodes the buffers, and a driver, which sends and receives them.
 */
public interface IMessage
{
    /**
     * Returns the request buffer.
     * @return the request bytes
     */
    byte[] getRequest( );

    /**
     * Returns the number of meaningful bytes of the request.
     * @return the request length
     */
    int getRequestLen( );

    /**
     * Sets the number of meaningful bytes of the request.
     * @param length the request length
     */
    void setRequestLen( int length );

    /**
     * Returns the response buffer.
     * @return the response bytes
     */
    byte[] getResponse( );

    /**
     * Returns the number of bytes received in the response.
     * @return the response length
     */
    int getResponseLen( );

    /**
     * Sets the number of bytes received in the response.
     * @param length the response length
     */
    void setResponseLen( int length );

    /**
     * Returns the error of the latest exchange.
     * @return the error text, null if none
     */
    String getMsgError( );

    /**
     * Sets the error of the latest exchange.
     * @param pErrMsg the error text
     */
    void setMsgError( String pErrMsg );

    /**
     * Returns the network entity of this message.
     * @return the entity
     */
    INetworkEntity getNetworkEntity( );

    /**
     * Returns the parsed address the message was built for.
     * @return the address object
     */
    Object getParsedAddress( );

    /**
     * Stores the parsed address the message is built for.
     * @param address the address object
     */
    void setParsedAddress( Object address );

    /**
     * Returns the I/O timeout of the message.
     * @return the timeout
     */
    int getTimeOut( );

    /**
     * Sets the I/O timeout of the message.
     * @param t the timeout
     */
    void setTimeOut( int t );

    /**
     * Tells whether the message reads data (true) or writes it.
     * @return true in read mode
     */
    boolean IsReadMode( );

    /**
     * Puts the message in write mode.
     */
    void resetReadMode( );
}
