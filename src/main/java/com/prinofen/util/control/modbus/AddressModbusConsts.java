package com.prinofen.util.control.modbus;

/**
 * Constants shared by the Modbus addresses and their analyser.
 */
public interface AddressModbusConsts
{
}
