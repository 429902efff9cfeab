package com.belsaria.modbus.notification;

/**
 * Modbus address of a located PLC variable: the index of its memory object, the register of
 * <code>%MW10</code>, <code>%MD10</code> or <code>%MW10.3</code>, the coil of <code>%M10</code>.
 */
public class AddressUtil 
{
  /** The address, -1 when the variable has none. */
  private int address = -1;

  /**
   * @param plcAddress PLC address of the variable, e.g. <code>%MW10</code>; null, empty or
   *                   not located gives no address
   */
  public AddressUtil (String plcAddress)
  {
    // A null, blank or unprefixed text leaves the address at -1.
    if (plcAddress == null)
      return;
    String text = plcAddress.trim().toUpperCase();
    if (!text.startsWith("%"))
      return;
    int pos = 1;
    // memory type letters: M, MW, MD, MF, KW, SW, ...
    while (pos < text.length() && Character.isLetter(text.charAt(pos)))
      pos++;
    int start = pos;
    while (pos < text.length() && Character.isDigit(text.charAt(pos)))
      pos++;
    // No letters after '%' or no digits after the letters means not located. For "%MW10.3" the
    // digits stop at '.', which gives 10.
    if (pos == start || start == 1)
      return;
    try {
      // Digits beyond the int range throw here and give -1.
      address = Integer.parseInt(text.substring(start, pos));
    } catch (NumberFormatException e) {
      address = -1;
    }
  }

  /**
   * @return the index of the memory object, -1 when the variable has no located address
   */
  public int getAddress ()
  {
    return address;
  }
}
