package com.prinofen.util.control;

import com.zentevo.data.IData;

import java.util.HashMap;
import java.util.List;

/**
 * A device protocol: parses the addresses of its syntax, encodes the requests that read and
 * write values, and decodes the responses into the values of the controls.
 */
public interface IProtocol
{
    /**
     * Returns the messages to exchange with the device when connecting.
     * @param pContext the model message of the connection
     * @return the messages, null if none
     */
    IMessage[] getConnectMessage( IMessage pContext );

    /**
     * Takes the connection parameters from the answered connect messages.
     * @param connMessages the messages of getConnectMessage with their responses, may be null
     * @param param the device parameter (e.g. the application signature), may be null
     */
    void setConnectParam( IMessage[] connMessages, String param );

    /**
     * Returns the message that checks a control against the device, if the protocol needs one.
     * @param ctrl the control
     * @param dataBase the information already gathered on the device
     * @param message the model message of the connection
     * @return the message, null if no check is needed
     */
    IMessage getMessageToValidate( IControl ctrl, HashMap dataBase, IMessage message ) throws ProtocolException;

    /**
     * Checks a control with the answered validation message.
     * @param ctrl the control
     * @param dataBase the information gathered on the device
     * @param message the answered message of getMessageToValidate
     * @return true if the control is valid
     */
    boolean ValidCtrl( IControl ctrl, HashMap dataBase, IMessage message ) throws ProtocolException;

    /**
     * Builds the value object for an address, typed after it.
     * @param address the parsed address
     * @return the value, with bad quality
     */
    IData getIData( Address address ) throws ProtocolException;

    /**
     * Builds the request reading or writing one address. For a write the value is added by
     * setValue.
     * @param address the parsed address
     * @param read true to read, false to write
     * @param pContext the model message of the connection
     * @return the new message
     */
    IMessage getMessage( Address address, boolean read, IMessage pContext ) throws ProtocolException;

    /**
     * Builds the read requests polling a set of controls, grouping them as the protocol allows.
     * @param pool the optimized messages of earlier calls, reused and completed
     * @param controls the controls to read
     * @param pContext the model message of the connection
     * @param param the device parameter (e.g. the application signature), may be null
     * @return the messages
     */
    OptimizedMessage[] getOptimizedMessages( List pool, IControl[] controls, IMessage pContext, String param ) throws ProtocolException;

    /**
     * Returns the address parser of the protocol.
     * @return the parser
     */
    IParser getParser( );

    /**
     * Decodes the response of an optimized message into the values of its controls.
     * @param message the optimized message
     * @param response the response bytes
     * @param param a protocol-specific value (e.g. the response length)
     */
    void updateValues( OptimizedMessage message, byte[] response, int param ) throws ProtocolException;

    /**
     * Returns the transaction number held in a request or response buffer.
     * @param buffer the buffer
     * @return the number, 0 if the protocol has none
     */
    int getXactNumber( byte[] buffer ) throws ProtocolException;

    /**
     * Returns the transaction number of the request of a message.
     * @param message the message
     * @return the number, 0 if the protocol has none
     */
    int getXactNumber( IMessage message ) throws ProtocolException;

    /**
     * Gives the request of a message the next transaction number.
     * @param message the message
     */
    void setXactNumber( IMessage message ) throws ProtocolException;

    /**
     * Gives the requests of messages the next transaction numbers.
     * @param messages the messages
     */
    void setXactNumber( IMessage[] messages ) throws ProtocolException;

    /**
     * Tells whether the requests carry a transaction number.
     * @return true if so
     */
    boolean XactNumberSupported( ) throws ProtocolException;

    /**
     * Checks the response of a write or single request.
     * @param message the answered message
     * @throws ProtocolException if the device refused the request
     */
    void ResponseTest( IMessage message ) throws ProtocolException;

    /**
     * Adds the value to a write request built by getMessage.
     * @param message the message
     * @param value the value
     */
    void setValue( IMessage message, IData value ) throws ProtocolException;

    /**
     * Gives bad quality to the controls of an optimized message and publishes them.
     * @param reason the cause, logged
     * @param message the optimized message
     */
    void PublishBadQuality( String reason, OptimizedMessage message );

    /**
     * Builds one write request holding as many buffers as possible, from the given index on;
     * getNextDataIndex then tells where the next request starts.
     * @param dataBuffers the values and their addresses
     * @param index the first buffer of the request
     * @param read true to read, false to write
     * @param pContext the model message of the connection
     * @return the message
     */
    IMessage getMultiRequest( DataBuffer[] dataBuffers, int index, boolean read, IMessage pContext ) throws ProtocolException;

    /**
     * Returns the index of the first buffer not held by the last getMultiRequest.
     * @return the index
     */
    int getNextDataIndex( );

    /**
     * Clears the online-update state after a new connection.
     */
    void resetOnlineUpdateFlag( );

    /**
     * Returns the name of the protocol.
     * @return the name
     */
    String getType( );
}
