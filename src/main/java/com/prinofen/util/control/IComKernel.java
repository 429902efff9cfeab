package com.prinofen.util.control;

/**
 * A communication kernel: it polls the devices registered with it at multiples of its base
 * rate.
 */
public interface IComKernel
{
    /**
     * Registers a started device for polling; a device is registered once.
     * @param dev the device
     */
    void addDevice( IDevice dev );

    /**
     * Returns the statistics of the polling, one row per device and rate.
     * @return the rows: device address, period in ms, requests, errors, last cycle in ms
     */
    String[][] getStatistics( );

    /**
     * Returns the base period.
     * @return the base rate in ms
     */
    int getBaseRate( );

    /**
     * Returns the number of rates polled: rate r polls every base rate times r ms.
     * @return the largest rate number of the devices
     */
    int getRateNumber( );
}
