/*
 * Carries one notification as a code string plus an array of symbols, built from an array or by
 * wrapping a single symbol in a one-element array. NotificationProtocol reads the code to pick the
 * wire layout and walks the array to encode it.
 */
package com.belsaria.modbus.notification;

/**
 * ModbusMessage
 */
 
public class ModbusMessage 
{
  
  /*
   * Notification Code (UPD, ADD, REM, SST)
   */
  private String myCode;

  /*
   * Symbol bundle
   */
  private Symbol[] mySymbols;
  
  public ModbusMessage ()
  {
    // The code stays null until setCode is called.
    this.mySymbols = null;
  }
  
  public ModbusMessage (String code, Symbol[] mySymbols)
  {
    this.myCode = code;
    this.mySymbols = mySymbols;
  }
  
  public ModbusMessage (String code, Symbol mySymbol)
  {
    this.myCode = code;
    this.mySymbols = new Symbol[1];
    this.mySymbols[0] = mySymbol;
  }

  public void setCode (String code){
    this.myCode = code;
  }

  public String getCode (){
    return this.myCode;
  }

  
  public void setSymbols (Symbol[] symbols){
    this.mySymbols = symbols;
  }

  public Symbol[] getSymbols (){
    return this.mySymbols;
  }
  
  public void setSymbol (Symbol symbol){
    this.mySymbols = new Symbol[1];
    this.mySymbols[0] = symbol;
  }

  /**
   * Returns only the first element, which is the whole payload when the message came from the
   * single-symbol constructor or setSymbol.
   */
  public Symbol getSymbol (){
    if (this.mySymbols != null)
      return this.mySymbols[0];
    else
      return null;
  }

  public int getLength(){
    if (this.mySymbols != null)
      return this.mySymbols.length;
    else
      return 0;
  }
  

  /**
   * With no symbols the result is an empty string, so the code is not shown either.
   */
  public String toString ()
  {
    String str = "";
    
    if (this.mySymbols != null){
      str = this.myCode + " SYMBOLS->";
      for (int i=0; i<this.mySymbols.length; i++){
        str += this.mySymbols[i] + ";";
      }
    }
    
      return str;
    
  }
  

}
