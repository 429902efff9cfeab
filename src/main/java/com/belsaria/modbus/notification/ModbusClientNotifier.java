package com.belsaria.modbus.notification;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.net.Socket;

import org.apache.log4j.Category;

/**
 * Modbus Client Notifier: TCP Client of Modbus Server
 */

public class ModbusClientNotifier 
{
    /**
     * Logging factility
     */	
    private static final Category cat = Category.getInstance(ModbusClientNotifier.class.getName()) ;

    /**
     * Socket
     */	
	private Socket myClientSocket;

    /**
     * TCP Port
     */	
	private int myPort;
	
    /**
     * Client is running
     */	
	private boolean isRunning;

    /**
     * Buffered Input/Output Streams
     */	
	private BufferedInputStream myIn;
    private BufferedOutputStream myOut;


	   /**
     * Constructor 
     * 
     * @param port: TCP port
     */	
	public ModbusClientNotifier(int port) 
	{
		// The client starts stopped and does not connect here; the first notify call or
		// startClient opens the socket.
		myPort = port;
		isRunning = false;
	}
		
	   /**
     * Start the Client and open connection with Modbus TCP Server 
     */	
	public synchronized boolean startClient() 
	{		
		
		// Refuses a second start while connected. The caller gets false, and the existing socket
		// and streams stay in use.
		if (isRunning && myClientSocket!=null)
			return false;
					
		// Open connection with Modbus TCP Server
	    try{
			// Always connects to the local host; only the port is configurable.
			myClientSocket = new Socket("localhost", myPort);
		   	// Reception Timeout 
			myClientSocket.setSoTimeout(3000);
			
			myOut = new BufferedOutputStream(myClientSocket.getOutputStream());
		   	myIn = new BufferedInputStream(myClientSocket.getInputStream());					
			isRunning = true;
			return true;
		}catch(IOException e) {
			// Clearing every field on failure leaves the client in the "not running" state, so the
			// next notify call tries to connect again.
			myOut = null;
			myIn = null;
			myClientSocket = null;
			cat.error("Error creating MB TCP Client " + e); 
			return false;
		}				
	}
		
	   /**
     * Stop the Client and close connection with Modbus TCP Server 
     */			
	public synchronized boolean stopClient() 
	{
		// Returns false only when already fully stopped; a half-open state, with a socket but not
		// running, is still closed.
		if (!isRunning && myClientSocket == null)
			return false;
				
		isRunning = false;

		try
		{
			if (myClientSocket != null) {
				myClientSocket.close();
			}
		}catch(IOException e){
			cat.error("MBClienNotifier stopClient() IOException: " + e); 
		} finally {
		  // Fields are cleared even if close fails, so the next notify call always reconnects from
		  // scratch.
		  myOut = null;
		  myIn = null;
		  myClientSocket = null;
			cat.error("TCPMB: Client was stopped");
		}
		return true;
	}
		
	   /**
     * Notify Modbus TCP Server
     * 
   * @param symbols: request
     * @return response
     */	
	public synchronized boolean notifyUpdate(Symbol[] symbols) 
	{
		return notifyUpdate(symbols, true);
	}

  /**
   * Called with tryToReconnect true from the public method and false from its own retry, so one
   * update is attempted at most twice. Recursion is safe because the monitor is re-entrant.
   */
  private synchronized boolean notifyUpdate(Symbol[] symbols, boolean tryToReconnect) 
  {

		// If Client is not running, attempt to reconnect
		if (!isRunning || myClientSocket == null) {
			// The result is ignored; isRunning is the only success signal checked below.
			startClient();
			// If client could not be reconnected then notification is given back
			if(!isRunning){
				cat.error("Could not connect to the Modbus server: no notification sent");
				return false;
			}
		}

		boolean response = false;
		
		try{
      //***********************************************
      // Debug Notify
      //***********************************************
      if (cat.isDebugEnabled()){
        cat.debug("NotifyUpdate ModbusLite : ");
        for (int i=0; i<symbols.length; i++ )
          cat.debug(symbols[i] + "; ");
      }
      //***********************************************

			// Notify the Server
			response = NotificationProtocol.notifyModbusClient(myOut, myIn, new ModbusMessage("UPD", symbols));

		}catch(Exception e) {
			// Any Exception, not only IOException, drops the connection and triggers the single
			// retry here.
			cat.error("Problem when sending notifications to the Modbus server...", e);
			
			/* We have lost the connection, we try to reconnect but only exceptionnaly */
			stopClient();
			// The retry opens a fresh connection, because stopClient has just cleared the socket.
			if (tryToReconnect)
				response = notifyUpdate(symbols, false);

		}
		
		return response;
	}

	public synchronized boolean notifyAdd(Symbol[] symbols) 
	{
		return notifyAdd(symbols, true);
	}

  private synchronized boolean notifyAdd(Symbol[] symbols, boolean tryToReconnect) 
  {

		// If Client is not running, attempt to reconnect
		if (!isRunning || myClientSocket == null) {
			this.startClient();
			// If client could not be reconnected then notification is given back
			if(!isRunning){
				cat.error("Could not connect to the Modbus server: no notification sent");
				return false;
			}
		}

		boolean response = false;
		
		try{
      //***********************************************
      // Debug Notify
      //***********************************************
      if (cat.isDebugEnabled()){
        cat.debug("NotifyAdd ModbusLite " + symbols);  
      }
      //***********************************************

			// Notify the Server
			response = NotificationProtocol.notifyModbusClient(myOut, myIn, new ModbusMessage("ADD", symbols));

		}catch(IOException e) {
			// Only an IOException leads to a reconnect here. Other exceptions propagate to the
			// caller with the connection left open.
			cat.error("Problem when sending notifications to the Modbus server...");

			/* We have lost the connection, we try to reconnect but only exceptionnaly */
			stopClient();
			if (tryToReconnect)
				response = this.notifyAdd(symbols, false);
		} 

		return response;
	}



  public synchronized boolean notifyRemove(Symbol[] symbols)
  {
    return this.notifyRemove(symbols, true);
  }

  /**
   * The same one-retry pattern as notifyUpdate; callers passing false get a single attempt.
   */
  public synchronized boolean notifyRemove(Symbol[] symbols, boolean tryToReconnect) 
  {
    if (!isRunning || myClientSocket == null) {
      this.startClient();
      if(!isRunning){
        cat.error("Could not connect to the Modbus server: no notification sent");
        return false;
      }
    }

    boolean response = false;

    try{
      //***********************************************
      // Debug Notify
      //***********************************************
      if (cat.isDebugEnabled()){
        cat.debug("NotifyRemove ModbusLite " + symbols);
      }
      //***********************************************

      // Notify the Server
      response = NotificationProtocol.notifyModbusClient(myOut, myIn, new ModbusMessage("REM", symbols));

    }catch(IOException e) {
      cat.error("Problem when sending notifications to the Modbus server...");

      /* We have lost the connection, we try to reconnect but only exceptionnaly */
      stopClient();
      if (tryToReconnect)
        response = this.notifyRemove(symbols, false);
    } 

    return response;
  }


}
