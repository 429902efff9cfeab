/*
 * Provides the socket transport behind a HORB server. serverInit must run first: it asks the
 * factory for a listening socket and records the port actually bound. Each serverAccept call
 * blocks for one client, tracks its socket, builds an IOCI from the factory and attaches a server
 * session made from that socket. serverClose closes every tracked socket and then the listening
 * one. The static localInetAddress is shared by all instances and by setHTTPServerHost, and it is
 * what the address getters report.
 */
package horb.orb;

import horb.orb.transport.HORBTransport;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.BindException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.apache.log4j.Category;

/**
 * Socket-based server transport. It records every accepted socket that is still open so that
 * serverClose can close them too.
 */
public class HORBServerIOCI implements ServerIOCI  {

    private static final Category cat = 
        Category.getInstance(HORBServerIOCI.class.getName());
    
    private int listenCount = 30;
    private ServerSocket serverSocket = null;
    Factory factory;
    /**
     * Holds the port the created socket reports, so a caller learns the port in use; it stays 0
     * until serverInit runs.
     */
    private int usedPort = 0;
    boolean closeSocket = false;
    /**
     * Stays null until an accept sets it (only when isEtgModule is set), or until
     * setLocalInetAddress or setHTTPServerHost sets it.
     */
    static InetAddress localInetAddress = null;
    /**
     * Entries are removed by serverClose, and closed ones at the next accept.
     */
    Set setOfSockets = new HashSet();
    
    public HORBServerIOCI()
    {
	super();
    }
    
    public void serverInit(int port, Factory factory) throws IOException
    {
	this.factory = factory;
	closeSocket = false;
	ServerSocket sSocket = factory.createServerSocket(port, listenCount);
	if (sSocket == null)
	    throw new IOException("can't create server port");
	usedPort = sSocket.getLocalPort();
	serverSocket = sSocket;
    }

    public IOCI serverAccept()
            throws IOException
    {
        Socket socket = null;
        IOCI rvalue = null;
        try 
        {
            // Closed sockets are pruned on each accept, so the set holds only connections that
            // were still open at the last accept, plus any closed since.
            socket = serverSocket.accept();
            Iterator it = setOfSockets.iterator();
            while (it.hasNext()) {
                if (((Socket) it.next()).isClosed()) {
                    it.remove();
                }
            }
            setOfSockets.add(socket);
            // Only the first accepted connection fills this in; once it is set, later accepts
            // leave it unchanged.
            if (localInetAddress == null && HORBServer.isEtgModule) {
                HORBServerIOCI.localInetAddress = socket.getLocalAddress();
            }
            cat.debug(
                "localInetAddress != null " + localInetAddress);
            rvalue = factory.createIOCI();
        }
        catch(BindException e)
        {
            // BindException is an IOException, so this clause must come before the IOException
            // one; both close the socket and rethrow it wrapped.
            cat.error(" Bind Error in IOCI Server Accept " + e);
            if (socket != null)
            {
                socket.close();
            }
            throw new IOException("Horb Server :: " + e);
        }
        catch(IOException e)
        {
            cat.error(" I/O Error in IOCI Server Accept " + e);
            if (socket != null)
            {
                socket.close();
            }
            throw new IOException("Horb Server :: " + e);
        }
        catch(Exception e)
        {
            // Other failures, such as an accept before serverInit, are logged and yield null;
            // HORBServer.run skips a null result and keeps looping.
            cat.error(" Error in IOCI Server Accept " + e);
            if (socket != null)
            {
                socket.close();
            }
            return null;
        }
        // Failures here propagate to the caller, after the socket is closed.
        try {
            rvalue.setSession(
                HORBTransport.createServerSession(socket, factory));
        } catch (IOException e) {
            // The closed socket stays in setOfSockets until the next accept prunes it.
            socket.close();
            throw e;
        }
	    cat.debug("DEBUG NEW HORB IOCI Session");
        return rvalue;
    }
    
    
    
    public void serverClose()
    {
        try
        {
            // A null listening socket means it was never initialised or is already closed, so the
            // call only resets the flags.
            if (serverSocket != null){
	            Iterator it = setOfSockets.iterator();
	            while (it.hasNext()) {
	                Socket socket = (Socket)it.next();
	                // Each socket is closed in its own try, so one failure does not leave the rest
	                // open.
	                try {
	                    socket.close();
	                } catch (SocketException se) {
	                    cat.error(" Socket close SockExcp: " + se);
	                } catch (InterruptedIOException iioe) {
	                    cat.error("Socket Interrupt Exception - " + iioe);           
	                } catch(Exception e) {
	                    cat.error("Close Socket error: " + e);
	                }
	            }
	            setOfSockets.clear();
                serverSocket.close();
                if (cat.isDebugEnabled())
                    cat.debug("HORBServerIOCI : serverSocket is closed");
            }
        }
        catch(NullPointerException npe)
        {
            cat.error("Server Socket Close  : " + npe);
        }
        catch(Exception e)
        {
            cat.error("Close Server Sock error: " + e);
        }
        finally
        {
            // Runs even if closing fails, so a later serverAccept finds no socket and returns
            // null.
            serverSocket = null;
            closeSocket = true;
        }
    }
    
    /**
     * Returns the local address used by this server
     */
    public InetAddress getLocalInetAddress() throws UnknownHostException
    {
        return localInetAddress;
    }
    
    
    /**
     * Set the local address used by this server
     */
    public void setLocalInetAddress(InetAddress address) throws UnknownHostException
    {
        localInetAddress = address;
    }
    
    /**
     * Returns the IP adress of this computer
     */
    public String getLocalHostAddress() throws IOException
    {
         if (getLocalInetAddress() != null)
            return getLocalInetAddress().getHostAddress();
         else  // incase we can't get any local host from the socket. We use this approach
            return "localhost";
    }
    public static  void setHTTPServerHost(String host)
    {
        // Tries a TCP connection to the host on port 80, then 6010, then 6011, and keeps the local
        // address of the first that connects. If all three fail, localInetAddress is left
        // unchanged.
        Socket socket = null;
        try{
            socket = new Socket(host,80);
            cat.debug(
                "setHTTPServerHost localInetAddress = " 
                + socket.getLocalAddress());
            localInetAddress = socket.getLocalAddress();
        }
        catch(Exception e){
            try{
                socket = new Socket(host,6010);
                cat.debug(
                    "localInetAddress = " + socket.getLocalAddress());
                localInetAddress = socket.getLocalAddress();
            }
            catch(Exception e2){
                try{
                    socket = new Socket(host,6011);
                    cat.debug(
                "localInetAddress = " + socket.getLocalAddress());
                    localInetAddress = socket.getLocalAddress();
                }catch(Exception e3){
                    e3.printStackTrace();
                }
            }
        }
        finally {
            // Only the socket that connected is non-null here; a failed constructor never assigns
            // it.
            if (socket != null) {
                try {
                    socket.close();
                } catch (SocketException se) {
                    cat.error(" HTTP socket close SockExcp: " + se);
                } catch (InterruptedIOException iioe) {
                    cat.error("Socket Interrupt Exception - " + iioe);           
                } catch(Exception e) {
                    cat.error(" HTTP socket close error: " + e);
                }         
            }
        }
    }
    /**
     * Check SecurityManager if serverAccept() can work or not.
     * This might be called before serverAccept() is called.
     */
    public boolean checkServerAccept(int port)
    {
        boolean rvalue = false;
        SecurityManager secMgr = System.getSecurityManager();
        // With no security manager the result is true; otherwise it is true only if checkListen
        // for the port does not throw.
        if (secMgr != null) { 
            try {
                secMgr.checkListen(port);
                rvalue = true;
            } catch(SecurityException se) { 
            }
        } else {
            rvalue = true;
        }
        return rvalue;
    }

    /**
     * Return local port
     **/
    public int getLocalPort()
    {
        return usedPort;
    }
}
