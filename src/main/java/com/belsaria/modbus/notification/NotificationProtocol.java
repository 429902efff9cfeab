/*
 * Encodes and decodes the binary frames exchanged over the notification socket. A request is a
 * 3-byte code, a 2-byte length counting everything after it, a 2-byte symbol count, then one
 * record per symbol that starts with a zero-terminated name. A reply is a 2-byte length followed
 * by that many result bytes, where any zero byte means failure. notifyModbusClient and flushData
 * build and send requests, then block in resNotifyModbusClient for the reply.
 * receiveModbusClientNotification parses incoming requests, and resNotificationHandler writes the
 * reply the other side is waiting for.
 */
package com.belsaria.modbus.notification;

import com.zentevo.util.Conversion;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.IOException;

import org.apache.log4j.Category;

/**
 * Protocol to notify ModbusServer
 */

public class NotificationProtocol 
{
    /**
     * Logging factility
     */	
    private static final Category cat = Category.getInstance(NotificationProtocol.class.getName()) ;

    /**
     * Notify Code length
     */	
    private static int CODE_LTH = 3;
		
    /**
     * Length of payload 
     */	
    private static int LENGTH_LTH = 2;

	
    /**
     * Receive Code
     */	
	private static String receiveCode(BufferedInputStream in) throws IOException
  {
    if (cat.isDebugEnabled())
      cat.debug("receiveCode");

		byte[] code = new byte[CODE_LTH];
		// readFully blocks until all three bytes arrive and throws at end of stream, so a closed
		// peer shows up as an IOException rather than a short code.
		new DataInputStream(in).readFully(code);
		return new String(code);
	}	

    /**
     * Receive NbRes
     */	
	private static byte[] receiveNbRes(BufferedInputStream in) throws IOException
  {
		int length = receiveLength (in);

    if (cat.isDebugEnabled())
      cat.debug("receiveNbRes = " + length);
    
		// A zero length gives an empty array, which resNotifyModbusClient treats as success.
		byte[] nbRes = new byte[length];
		new DataInputStream(in).readFully(nbRes);
		return nbRes;
	}

    /**
     * Receive Length
     */	
	private static int receiveLength(BufferedInputStream in) throws IOException
  {
		byte[] length = new byte[LENGTH_LTH];

		new DataInputStream(in).readFully(length);

    if (cat.isDebugEnabled())
      cat.debug("receiveLength buffer[0]= " + length[0] + " buffer[1]= " + length[1]);
    
		return Conversion.byteToShort(length, 0);			
	}	
	
    /**
     * Receive Number of symbols
     */	
	private static int receiveNbSymbols(BufferedInputStream in) throws IOException
  {
    if (cat.isDebugEnabled())
      cat.debug("receiveNbSymbols");

		byte[] nbSymbols = new byte[2];
		new DataInputStream(in).readFully(nbSymbols);        	
		return Conversion.byteToShort(nbSymbols, 0);       	
	}	

    /**
     * Receive Symbol Structure
     */	   
	private static Symbol[] receiveSST(BufferedInputStream in, int lengthData, int nbSymbols) throws IOException
  {

    if (cat.isDebugEnabled())
      cat.debug("receiveSST length = " + lengthData + " nbSymbols = " + nbSymbols);

		int pos=0, iStart = 0;  							
		int i;
		
		// Init Array of Symbols
		Symbol[] symbols = new Symbol[nbSymbols];

		// Receive the data 		
		byte[] data = new byte[lengthData];
		new DataInputStream(in).readFully(data);
		// Each record is a zero-terminated name followed by one state byte. For data A,B,0,5 the
		// name becomes "AB", the state 5, and pos and iStart both move to 4 for the next record.
		for(i=0; i<nbSymbols; i++){
			// Fill the symbol name
			while(pos<lengthData && data[pos] != 0) {pos++;}
			// Running out of data before a terminator or a state byte stops parsing and leaves the
			// remaining array slots null.
			if (pos == lengthData) break;

			Symbol symbol = new Symbol();
			
			String symbolName = new String(data, iStart, pos - iStart);
			symbol.setName(symbolName);									
			
			// Fill the symbol state
			if (++pos == lengthData) break;
			symbol.setState(data[pos++]);
			symbols[i] = symbol;
			iStart = pos;
		}
		// If no symbols to read
		if (nbSymbols == 0) return new Symbol[0];
		else return symbols;
	}

    /**
     * Receive Symbol Structure UPD
     */	    
	private static Symbol[] receiveUPD(BufferedInputStream in, final int lengthData, final int nbSymbols) throws IOException
	{
    if (cat.isDebugEnabled())
      cat.debug("receiveUPD");

		int pos=0, iStart=0, valueLength;  							

		// Init Array of Symbols
		Symbol[] symbols = new Symbol[nbSymbols];

		// Receive the data 		
		byte[] data = new byte[lengthData];
		new DataInputStream(in).readFully(data);
		
		// Each record is a zero-terminated name, a type byte, then a value whose width the type
		// fixes. pos always points just past the consumed bytes, so iStart marks the start of the
		// next name.
		for (int i=0; i<nbSymbols; i++){
			// Fill the symbol name
			while (pos<lengthData && data[pos] != 0) pos++;
			if (pos == lengthData) break;

			Symbol symbol = new Symbol();
			
			String symbolName = new String(data, iStart, pos - iStart);
			symbol.setName(symbolName);									
			
			// Fill the symbol value type
			if (++pos == lengthData) return null;

			// Unlike receiveSST, a missing type byte, a truncated value or an unknown type
			// discards the whole message and returns null.
			symbol.setType( data[pos++] );
			// Type 0: 1-byte value, 1: 2-byte register, 2: 4-byte double register
			switch ( symbol.getType() ) {
			    case 0:
			        // valueLength is the number of bytes left after the type byte. For example,
			        // lengthData 10 with pos 8 leaves 2, which is enough for type 1 but not for
			        // type 2.
			        valueLength = lengthData - pos;
			        if ( valueLength < 1 ) return null;
			        else symbol.setValue( data[pos++] );
			        break;
			    case 1:
			        valueLength = lengthData - pos;
			        if ( valueLength < 2 ) return null;
			        else symbol.setValue( Conversion.byteToShort(data, pos) );
			        pos += 2;
			        break;
			    case 2:
			        valueLength = lengthData - pos;
			        if ( valueLength < 4 ) return null;
			        else symbol.setValue( Conversion.byteToInt(data, pos) );
			        pos += 4;
			        break;
			    default:
			        return null;
			} // switch
			symbols[i] = symbol;
			iStart = pos;
		}
		// If no symbols to read
		if (nbSymbols == 0)
		  return new Symbol[0];
		else
		  return symbols;
	}
	
	
    /**
     * Receive Request
     */	
	public static ModbusMessage receiveModbusClientNotification(BufferedInputStream in) throws IOException
  {
    if (cat.isDebugEnabled())
      cat.debug("receiveModbusClientNotification");

		// Receive the code
		String theCode = NotificationProtocol.receiveCode(in);		
		// Receive the length of the request body
		int length = NotificationProtocol.receiveLength(in);
    if (cat.isDebugEnabled())
      cat.debug("theCode = " + theCode + " Length = " + length);

    if(theCode.equals("UPD")){
      int nbSymbols = NotificationProtocol.receiveNbSymbols(in);
      // The length field also counts the 2-byte symbol count just read, so the body still to read
      // is length minus 2. For example, length 6 leaves 4 bytes for the name, its terminator, the
      // type and a 1-byte value.
      Symbol[] symbols = NotificationProtocol.receiveUPD(in, length-2, nbSymbols);
      return new ModbusMessage(theCode, symbols);
    }
    else if(theCode.equals("SST")){
      int nbSymbols = NotificationProtocol.receiveNbSymbols(in);
      Symbol[] symbols = NotificationProtocol.receiveSST(in, length-2, nbSymbols);
      return new ModbusMessage(theCode, symbols);
    }
    else{ // Error
      // Any other code, including ADD and REM, is rejected with an IOException, which makes the
      // server end the connection.
      cat.error("Unknow code received : " + theCode);
      throw new IOException ("Unknow code received : " + theCode);
    }
	}

	
    /**
     * Notify RES
     */	
	public static void resNotificationHandler(BufferedOutputStream out, byte[] nbRes) throws IOException
  {
		// OutputStream.write keeps only the low 8 bits, so these two calls send the result count
		// high byte first, then the low byte.
		out.write(nbRes.length >> 8);		
		out.write(nbRes.length);		
		out.write(nbRes); 		
		out.flush();
	}	

     /**
     * Notify Modbus Client
     */	
	public static boolean notifyModbusClient(BufferedOutputStream out, BufferedInputStream in, ModbusMessage msg) throws IOException 
  {
		String theCode = msg.getCode(); 
		Symbol[] symbols = msg.getSymbols(); 
		
		//Initialize									
		int BLOCK_LTH = 8192;
		byte[] buffer = new byte[BLOCK_LTH];
		byte[] bCode = theCode.getBytes(); 
		byte[] bName, bValue = null;  
		int i;
		// Bytes 0-2 hold the code and bytes 3-6 are reserved for the length and count that
		// flushData fills in, which is why pos starts at 7.
		short pos = 7;
		short nbSymbols = 0;
		
		// Only the first CODE_LTH bytes of the code are copied, so the code must be at least three
		// bytes long.
		System.arraycopy(bCode, 0, buffer, 0, CODE_LTH);
		
		/***************** FILL THE DATA *********************/						
		for(i=0; i<symbols.length; i++){
	    // Null entries are skipped and not counted, so the count field reflects only the records
	    // actually written.
	    if(msg.getSymbols()[i]!=null){
				nbSymbols++;
				// Fill symbol name
				bName = msg.getSymbols()[i].getName().getBytes();
				// Reset so a REM record never carries a value left over from an earlier symbol;
				// REM writes only the name and its terminator.
				bValue = null;
								
				// UPD CASE
				if(theCode.equals("UPD")){
          //***********************************************
          // Debug Notify
          //***********************************************
          if (cat.isDebugEnabled())
            cat.debug("Notify UPD ModbusLite, symbol = " + msg.getSymbols()[i].toString());	
          //***********************************************
					bValue = msg.getSymbols()[i].getByteValue();
				}
				else if(theCode.equals("ADD")){ // ADD CASE
          //***********************************************
          // Debug Notify
          //***********************************************
          if (cat.isDebugEnabled())
            cat.debug("Notify ADD ModbusLite, symbol = " + msg.getSymbols()[i].toString());	
          //***********************************************
					bValue = msg.getSymbols()[i].getAddress();
				}else if(!theCode.equals("REM")){
				  // unknown code
				  cat.error(" notifyModbusClient unknown code: " + theCode);
				}
				
				// Symbol Name in buffer							
				System.arraycopy(bName, 0, buffer, pos, bName.length);
				pos += (short) (bName.length);
				buffer[pos++] = 0;

				// Type and value are not sent for REM
				if(!theCode.equals("REM")){
				  // Symbol type in buffer
				  buffer[pos++] = msg.getSymbols()[i].getType();

				  // Symbol Value in buffer							
				  System.arraycopy(bValue, 0, buffer, pos, bValue.length);
				  pos += (short) (bValue.length);
				}
				
				// Send data when out of buffer size and reinitialize
				if(pos>8000){																		
					// Once more than 8000 bytes are queued, the block is sent and its reply read,
					// and a fresh buffer starts with the same code. The method's result comes from
					// the reply to the last block.
					flushData( out, in, buffer, pos, nbSymbols );
					buffer = new byte[BLOCK_LTH];
					System.arraycopy(bCode, 0, buffer, 0, CODE_LTH);
					pos = 7;
					nbSymbols = 0;
				}
			}
		}
		// If no symbols were added after the last flush, nothing more is sent and true is
		// returned.
		if (nbSymbols == 0) return true;														 
		return flushData( out, in, buffer, pos, nbSymbols );
	}


     /**
     * Notify Modbus Client
     */	
	private static boolean flushData( BufferedOutputStream out, BufferedInputStream in, byte[] buffer, int pos, int nbSymbols) throws IOException 
  {
		// Counts the bytes after the length field, including the 2-byte symbol count. For example,
		// pos 11 gives 6.
		short lengthData = (short) (pos-LENGTH_LTH-CODE_LTH);		

    //***********************************************
    // Debug Notify
    //***********************************************
    if (cat.isDebugEnabled())
      cat.debug("lengthData = " + lengthData + " NbSymbols = " + nbSymbols);	
    //***********************************************
		
		// Notify length of the data
		Conversion.shortToByte(buffer, CODE_LTH, lengthData);
		Conversion.shortToByte(buffer, CODE_LTH+LENGTH_LTH, nbSymbols);
	  // Only the bytes up to pos are written; the call then blocks reading the reply, subject to
	  // any timeout set on the socket.
	  out.write( buffer, 0, pos );
		out.flush();
		return resNotifyModbusClient(in);
	}


    /**
     * Wait for Modbus Client reply 
     */	
	public static boolean resNotifyModbusClient(BufferedInputStream in) throws IOException
  {
		byte[] nbRes = NotificationProtocol.receiveNbRes(in);					
		for(int i=0; i<nbRes.length; i++){
			if(nbRes[i] == (byte) 0x0) return false;
		}										
		return true;
	}
}
