package com.belsaria.modbus.notification;

/**
 * Handles the notifications that ModbusLite sends to the notification server.
 */
public interface IModbusClientHandler 
{
  /**
   * Handles a notification.
   *
   * @param mm the notification (SST or UPD) and its symbols
   * @return one status byte per symbol: 1 done, 0 failed
   */
  byte[] handleNotification (ModbusMessage mm);
}
