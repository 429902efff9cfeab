/*
 * Runs a TCP listener on a background thread that serves one connection at a time. Each incoming
 * frame is parsed by NotificationProtocol and passed to the registered IModbusClientHandler, and
 * the handler's byte array is written back as the reply. startServer binds the port and starts the
 * thread running run(). stopServer clears the running flag and closes the listening socket, so the
 * blocked accept fails and the loop ends. The handler should be set before a client connects,
 * because with a null handler the first request ends that connection.
 */
package com.belsaria.modbus.notification;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

import org.apache.log4j.Category;

/**
 * Modbus Notification Server
 */
 
public class NotificationServer implements Runnable
{
	
	
    /**
     * Logging factility
     */	
    protected static final Category cat = Category.getInstance(NotificationServer.class.getName()) ;

    /**
     * Notification Handler 
     */	
	private IModbusClientHandler myNotificationHandler;

    /**
     * TCP port 
     */	
	private int myPort;
		
    /**
     * Server Socket
     */	
	private ServerSocket myServerSocket;
	
    /**
     * Server is running
     */	
	private boolean isRunning;

    /**
     * Thread 
     */	
	private Thread myThread;

	
    /**
     * Constructor
     */	
	public NotificationServer(int port) 
	{
		myPort = port;
	  
		isRunning = false;
	}

    /**
     * Set the Notification Handler 
     * @param notificationHandler
     */	
	public synchronized void setNotificationHandler(IModbusClientHandler notificationHandler)
	{
		myNotificationHandler = notificationHandler;
	}
	
	   /**
     * Startthe Server 
     */	
	public synchronized boolean startServer()
	{
		
		// A second start while the server is running returns false without binding again.
		if (isRunning && myServerSocket!=null) 
			return false;		
			
		try{	
			myServerSocket = new ServerSocket(myPort);
			if (myServerSocket == null) return false;
		  
			isRunning = true;
			myThread = new Thread(this);
			myThread.setName("Thread-NotificationServer");
			myThread.start();			
			return true;
		}catch(IOException e){
			// Binding fails if the port is already taken; the server then stays stopped and can be
			// started again later.
			myServerSocket = null;
			cat.error("MB Notifier Server: " + e); 
			return false;
		}
	}
	
	   /**
     * Stop the Server 
     */			
	public synchronized boolean stopServer() 
	{
    	
		if (!isRunning && myServerSocket == null)
			return false; 
		
		// The flag is cleared before closing, so when accept throws, run() sees it and leaves its
		// loop instead of accepting again.
		isRunning = false;
		
		try {
			if (myServerSocket != null) {
				myServerSocket.close();
			}
		} catch(IOException e) {
			cat.error("NotificationServer StopServer IOException " + e); 
		} finally {
      myServerSocket = null;
    }
    
    return true;
	}

	public synchronized void closeServiceSocket()
  {
	}	
	
	
	/**
	 * Loop to accept the client connections
	 */	
    public void run()
    {
    	// Start receiving notifications from the Modbus Client	    	
		BufferedInputStream in = null;
		BufferedOutputStream out = null;
   
		Socket client = null;
		
		while (isRunning){

			try {

				if (cat.isDebugEnabled())
				  cat.debug("ServerSocket.accept() : " + myPort);

				// Blocks until a client connects; a later client waits until the current
				// connection's inner loop has finished.
				client = myServerSocket.accept();					
                //***********************************************
                // Debug Notify
                //***********************************************
				if (cat.isDebugEnabled()){
				  cat.debug("Receive event from ModbusLite ");
				}
                //***********************************************  			
				try {
					out = new BufferedOutputStream(client.getOutputStream());	
					in = new BufferedInputStream(client.getInputStream());	

					// Start processing
					boolean loop = true;
					// Requests on one connection are handled in order, and each reply is written
					// before the next frame is read.
					while( loop ){
						try{
							// Throws an IOException when the Modbus Client connection is closed
				  			ModbusMessage request = NotificationProtocol.receiveModbusClientNotification(in);	
							//***********************************************
							// Debug Notify
							//***********************************************
							if (cat.isDebugEnabled()){
							  cat.debug("Receive event from ModbusLite " + request);
							}
							//***********************************************  			
				  			// Send the message to the notification handler
				  			NotificationProtocol.resNotificationHandler(out, myNotificationHandler.handleNotification(request));
						}catch(IOException e) {
							// End of stream, an unknown code or a write failure all end up here
							// and close this connection, after which the outer loop accepts again.
							cat.error("ModBus Server notifier R/W IO error: " + e);							
							// If Modbus Client closes the connection, stop processing
							loop = false; 
						}catch(Exception e){
							cat.error("ModBus Server notifier R/W error: " + e); 
							loop = false; 
						}	
					} // end loop
				}catch(IOException e){
					cat.error("ModBus Server notifier Buffer IO error: " + e); 
				}catch(Exception e){
					cat.error("ModBus Server notifier Buffer error: " + e); 
				}finally{ // Protect the buffers and client socket
					// The fields are nulled after closing so the outer finally does not close the
					// socket a second time. If a close here throws, client is still set and the
					// outer finally closes it.
					if (in != null) in.close();
					if (out != null) out.close();
					if (client != null) client.close();
					in = null;
					out = null;
					client = null;
				}					
			}catch(IOException e){
				cat.error("ModBus Server notifier IO error: " + e); 
			}catch(Exception e){
				cat.error("ModBus Server notifier error: " + e); 
			}	
			finally {
				if (client != null) {
					try{
						client.close();
					}catch(IOException e){
						cat.error("ModBus Server notifier IOException: " + e); 
					}
				}
				client = null;
			}			
		} // end while
	}	
	
}
