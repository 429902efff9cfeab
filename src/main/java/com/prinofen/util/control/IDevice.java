package com.prinofen.util.control;

import com.zentevo.data.IMultiData;

/**
 * A device polled by a communication kernel: it gives the optimized read messages of each rate
 * and takes back their responses, or the errors met sending them.
 */
public interface IDevice extends INetworkEntity
{
    /**
     * Returns the configuration of the device; its "Device" entry holds RATE_NUMBER.
     * @return the configuration
     */
    IMultiData getConfParam( );

    /**
     * Returns the read messages to send at a rate, built again when its controls changed.
     * @param pRateId the rate id, 1 to the device's rate number
     * @return the messages, empty while the device is stopped
     */
    OptimizedMessage[] getOptimizedList( int pRateId );

    /**
     * Decodes the response of a message into its controls.
     * @param pMsg the optimized message
     * @param pBytes the response bytes
     * @param pLen the response length
     * @throws Exception if the response is refused
     */
    void updateValues( OptimizedMessage pMsg, byte[] pBytes, int pLen ) throws Exception;

    /**
     * Gives bad quality to the polled controls after a communication failure.
     * @param err_msg the cause
     */
    void CommError( String err_msg );

    /**
     * Gives bad quality to the polled controls after a signature mismatch.
     * @param err_msg the cause
     */
    void signatureError( String err_msg );

    /**
     * Connects again and validates the controls.
     */
    void resetConnection( );
}
