package com.belsaria.modbus.notification;

import com.zentevo.util.Conversion;

/**
 * A data point exchanged with ModbusLite: its name, the kind of its value (0: 1 byte,
 * 1: 2-byte register, 2: 4-byte double register), its value, its Modbus address and its
 * subscription state (1 subscribed, else unsubscribed).
 */
public class Symbol 
{
  /**
   * A new symbol has state 0, unsubscribed, and address 0 until setAddress.
   */
  private String name;
  private byte type;
  private byte state;
  private long value;
  private short address;

  /**
   * Builds an empty symbol.
   */
  public Symbol ()
  {
  }

  /**
   * @param name name of the data point
   * @param type kind of the value, 0, 1 or 2
   * @param value the value
   */
  public Symbol (String name, byte type, long value)
  {
    this.name = name;
    this.type = type;
    this.value = value;
  }

  /**
   * @return name of the data point
   */
  public String getName ()
  {
    return name;
  }

  /**
   * @param name name of the data point
   */
  public void setName (String name)
  {
    this.name = name;
  }

  /**
   * @return kind of the value: 0 (1 byte), 1 (2 bytes), 2 (4 bytes)
   */
  public byte getType ()
  {
    return type;
  }

  /**
   * @param type kind of the value: 0 (1 byte), 1 (2 bytes), 2 (4 bytes)
   */
  public void setType (byte type)
  {
    this.type = type;
  }

  /**
   * @return subscription state: 1 subscribe, else unsubscribe
   */
  public byte getState ()
  {
    return state;
  }

  /**
   * @param state subscription state: 1 subscribe, else unsubscribe
   */
  public void setState (byte state)
  {
    this.state = state;
  }

  /**
   * @return the value
   */
  public long getValue ()
  {
    return value;
  }

  /**
   * @param value the value
   */
  public void setValue (long value)
  {
    this.value = value;
  }

  /**
   * The value on the wire, as many bytes as its kind, most significant first.
   *
   * @return 1, 2 or 4 bytes; none for an unknown kind
   */
  public byte[] getByteValue ()
  {
    byte[] bytes;
    switch (type) {
      case 0:
        bytes = new byte[1];
        // Only the low 8 bits of the value are kept.
        bytes[0] = (byte) value;
        break;
      case 1:
        bytes = new byte[2];
        Conversion.shortToByte(bytes, 0, (int) value);
        break;
      case 2:
        bytes = new byte[4];
        // The high 16 bits go first, then the low 16; 0x12345678 gives the bytes 12 34 56 78.
        Conversion.shortToByte(bytes, 0, (int) (value >> 16));
        Conversion.shortToByte(bytes, 2, (int) value);
        break;
      default:
        // An unknown kind gives no bytes, so nothing of the value is sent.
        bytes = new byte[0];
    }
    return bytes;
  }

  /**
   * @param address the Modbus register of the data point
   */
  public void setAddress (short address)
  {
    this.address = address;
  }

  /**
   * The Modbus register on the wire, most significant byte first.
   *
   * @return 2 bytes
   */
  public byte[] getAddress ()
  {
    byte[] bytes = new byte[2];
    // The register is held as a short, so registers above 32767 are stored negative; their 16-bit
    // pattern is what is written.
    Conversion.shortToByte(bytes, 0, address);
    return bytes;
  }

  /**
   * @return the symbol as text, for the logs
   */
  public String toString ()
  {
    return name + " type=" + type + " value=" + value + " state=" + state + " address=" + address;
  }
}
