/*
 * Holds the description of one PLC variable (name, address, symbol and data-type ids, offset, type
 * codes, read-only flag) and moves it between two formats: pipe-separated text lines through
 * writeData and readData, and Java serialization through readObject. Both readers fill the same
 * fields, and the getters only expose them. idDataType packs two values, which getDataType and
 * getMaxStrLen split apart.
 */
package com.prinofen.vars;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.PrintWriter;
import java.io.Serializable;
import java.util.StringTokenizer;

public class VarInfo implements Serializable

{
  static final long serialVersionUID = 5514404605200016864L;

  private String  name;
  private String  address;
  private long    idSymbol;
  private int     offset;
  /**
   * Low 16 bits hold the data type and the upper bits the maximum string length; for example
   * 0x00500003 gives getDataType 3 and getMaxStrLen 80.
   */
  private int     idDataType;
  private short   variableType;
  private short   symbolType;
  private boolean readOnly;      // true if read from PLC is OK, but not write
  // legacy serialized fields, migrated into idSymbol / idDataType on deserialization
  private int     symbolID;
  private short   dataType;
  /**
   * Only isPersistent reads this, and only the value 1 counts as persistent; readData sets it from
   * the fifteenth field of a line, or to 1 when the line is shorter.
   */
  private short   persistent = 1;



  public VarInfo() {
  }

  public VarInfo( String name, String address, long symbolID, int offset, int dataID, short variableType, short symbolType, boolean readOnly ) {
    this.name         = name;
    this.address      = address;
    this.idSymbol     = symbolID;
    this.offset       = offset;
    this.idDataType   = dataID;
    this.variableType = variableType;
    this.symbolType   = symbolType;
    this.readOnly     = readOnly;
  }


  public String getName() {
    return(name);
  }

  public String getAddress() {
    return(address);
  }

  public long getSymbolID() {
    return(idSymbol);
  }

  public int getOffset() {
    return(offset);
  }

  public short getDataType() {
    return((short) idDataType);
  }

  public short getMaxStrLen() {
    // The arithmetic shift keeps only bits 16 to 31, so a negative idDataType yields a negative
    // length.
    return((short) (idDataType >> 16));
  }

  public short getVariableType() {
    return(variableType);
  }

  public short getSymbolType() {
    return(symbolType);
  }

  public boolean isReadOnly() {
    return(readOnly);
  }


  public boolean isPersistent() {
    if (persistent == 1) {
      return(true);
    }
    else
      return(false);

  }


  public void setReadOnly( boolean readOnly ) {
    this.readOnly = readOnly;
  }


  /**
   * Writes the content of this VarInfo instance to a PLT file.
   */

  public void writeData( PrintWriter writer ) throws IOException

  {
    // Each field gets a leading pipe and the line ends after readOnly, giving eight fields;
    // persistent is not written, so readData sets it to 1 for such a line.
    writer.print(new StringBuffer("|").append(name).toString());

    writer.print(new StringBuffer("|").append(address).toString());

    writer.print(new StringBuffer("|").append(idSymbol).toString());

    writer.print(new StringBuffer("|").append(offset).toString());

    writer.print(new StringBuffer("|").append(idDataType).toString());

    writer.print(new StringBuffer("|").append(variableType).toString());

    writer.print(new StringBuffer("|").append(symbolType).toString());

    writer.println(new StringBuffer("|").append(readOnly).toString());
  }


  /**
   * Reads the content of a line of a PLT file and parse it into a
   * VarInfo instance.
   */

  public boolean readData( BufferedReader reader ) throws IOException

  {
    String line = reader.readLine();

    if (line == null) {
      return(false);
    }

    // StringTokenizer drops empty tokens, so the leading pipe written by writeData adds no empty
    // first field, but an empty name or address would shift every later field.
    StringTokenizer tokenizer = new StringTokenizer(line, "|");

    // A missing token throws NoSuchElementException and a malformed number throws
    // NumberFormatException; both are outside the try below, so readData throws rather than
    // returning false.
    name         = tokenizer.nextToken();
    address      = tokenizer.nextToken();
    idSymbol     = Long.parseLong(tokenizer.nextToken());
    offset       = Integer.parseInt(tokenizer.nextToken());
    idDataType   = Integer.parseInt(tokenizer.nextToken());
    variableType = Short.parseShort(tokenizer.nextToken());
    symbolType   = Short.parseShort(tokenizer.nextToken());
    // Boolean.valueOf gives true only for "true" in any letter case; any other text reads as
    // false.
    readOnly     = Boolean.valueOf(tokenizer.nextToken());
    try {
      // Skips fields nine through fourteen; if the line ends anywhere before field fifteen, the
      // exception is caught and persistent defaults to 1.
      int i = 9;
      while (i < 15) {
        tokenizer.nextToken();
        i++;
      }
    }
    catch (Exception e) {
      persistent = 1;
      return(true);
    }
    persistent = Short.parseShort(tokenizer.nextToken());

    return(true);
  }


  /**
   * Runs during deserialization; nonzero legacy values replace the newer fields and are then
   * zeroed, so each value is held only once.
   */
  private void readObject( ObjectInputStream s ) throws IOException

  {
    try {
      s.defaultReadObject();

      if (symbolID != 0) {
        idSymbol = symbolID;
        symbolID = 0;
      }

      if (dataType != 0) {
        idDataType = dataType;
        dataType = 0;
      }
    }
    catch (ClassNotFoundException e) {
      // The ClassNotFoundException is only logged to standard error, so deserialization goes on
      // with whatever fields defaultReadObject had set.
      System.err.println(new StringBuffer("ClassNotFoundException reading VarInfo object: ").append(e.getMessage()).toString());
    }
  }
}
