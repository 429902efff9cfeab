package com.prinofen.util.control;

import com.zentevo.data.IData;

/**
 * A variable of a device: its name, its address, its value with quality, the listeners that
 * subscribed to it and the rate at which it is polled.
 */
public interface IControl
{
    /**
     * Returns the name of the control.
     * @return the name
     */
    String getName( );

    /**
     * Returns the address text of the control.
     * @return the address in the protocol's syntax
     */
    String getAddress( );

    /**
     * Returns the address parsed by the device's protocol.
     * @return the parsed address
     */
    Address getParsedAddress( );

    /**
     * Returns the value of the control.
     * @return the value, with its quality
     */
    IData getDataValue( );

    /**
     * Returns the rate id at which the control is polled.
     * @return the rate id, 0 if none
     */
    int getRateId( );

    /**
     * Sets the rate id at which the control is polled.
     * @param rateId the rate id
     */
    void setRateId( int rateId );

    /**
     * Adds a listener.
     * @param listener the listener
     * @return the number of listeners, 1 for the first one
     */
    int addListener( Object listener );

    /**
     * Removes a listener.
     * @param listener the listener
     * @return true if it was the last listener
     */
    boolean removeListener( Object listener );

    /**
     * Returns the number of listeners.
     * @return the number of listeners
     */
    int ListenersSize( );

    /**
     * Tells whether the control was created on a subscription and is dropped with its last
     * listener.
     * @return true if volatile
     */
    boolean isVolatil( );

    /**
     * Tells whether the value changed since it was last published.
     * @return true if changed
     */
    boolean isChanged( );

    /**
     * Marks the value as changed.
     */
    void setChanged( );

    /**
     * Publishes the value and clears the changed mark.
     */
    void firePropertyChange( );
}
