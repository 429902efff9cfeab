package horb.orb;

import java.io.IOException;
import java.io.PrintStream;
import java.io.Serializable;
import java.net.InetAddress;
import java.text.DateFormat;
import java.util.Date;
import java.util.Enumeration;

import org.apache.log4j.Category;

/**
 * Listening thread that accepts connections and hands each one to a thread pool. The most recently
 * constructed instance is kept in horbServer (a socketless one only if there is none yet), and
 * every static method works on that one.
 */
public class HORBServer extends Thread implements Cloneable {
    
    private static final Category cat = 
        Category.getInstance(HORBServer.class.getName());

    /**
     * Server settings plus counters. get() returns a snapshot of them.
     */
    public class ServerStatus implements Cloneable, Serializable
    { 
	public int priority = 7;
	public String protocol = "horb";
        public String name; // server name
	// horb protocol version major_version, minor_version
	public short major_version, minor_version;
	// IOCI protocol version IOCI_major_version, IOCI_minor_version
	public short IOCI_major_version, IOCI_minor_version;
	public int port;  // server port
	public boolean  logging = false;  // logging
    public boolean  versionCheck = true; // versionCheck
	public String logFile;    // log file
	public int  numObject;    // number of objects
	public int  numThread;    // number of threads
	public long startTime;    // server start date/time
	public long lastUsedTime; // last used date/time
	public long currentTime;  // current server date/time
	/**
	 * Refreshes the volatile fields and then clones them. numThread reports the configured pool
	 * maximum, not a live count. Returns null if cloning fails.
	 */
	public synchronized ServerStatus get()
	{ 
	    try {
		currentTime = System.currentTimeMillis();
		numObject = objectTable.size();
		numThread = getMaxThread();
    		return (ServerStatus)clone();
	    } catch(Exception e) {
		return null;
	    }
	}
	public synchronized Object clone()
	{
	    try {
		return super.clone();
	    } catch (CloneNotSupportedException e) {
		return null; // this should not happen since ServerStatus is cloneable
	    }
	}
	public void list(PrintStream print)
	{
	    print.println("\tHORB Server name: " + name);
	    print.println("\tHORB version: "+ major_version + "." + minor_version);
	    print.println("\tprotocol : " + protocol);
	    DateFormat df = DateFormat.getDateTimeInstance();
	    print.println("\tstart time: " + df.format(new Date(startTime)));
	    // A lastUsedTime of zero is printed as NA.
	    if (lastUsedTime == 0) {
		print.println("\tlast used: NA");
	    } else {
		print.println("\tlast used: " + df.format(new Date(lastUsedTime)));
	    }
	    print.println("\tcurrent time: " + df.format(new Date(currentTime)));
	    print.println("\tserver port: " + port);
	    print.println("\tserver thread priority: " + priority);
	    print.println("\tlogging: " + logging);
        print.println("\tversion check: " + versionCheck);
	    print.println("\tnumber of objects (in system): " + numObject);
	    print.println("\tnumber of threads (in system): " + numThread);
	}
    }
    public static boolean isEtgModule = false;
    private String hostName = null;
    ServerStatus serverStatus;
    boolean shouldRun = false;
    Factory factory;
    private ServerIOCI serverIOCI;
    private ThreadPool threadPool;
    static int serverTimeout = 10000;
    static int clientTimeout = 20000;
    static boolean logging = false;
    static String logFile;
    static HORBServer horbServer;
    static int threadMax = 10;
    private String processID;
    static ObjectTable objectTable; 
    
    /**
     * Constructor for server
     * @param      port    the port number
     */
    public HORBServer(int port) throws HORBException 
    {
        this(port, null, null);
    }
    
    /**
     * Constructor for server
     * @param      port    the port number
     */
    public HORBServer(int port, String name, String protocol)
	throws HORBException 
    {
      this(port, name, protocol, false, 7);    
    }
    
    public HORBServer(int port, String name, String protocol, boolean daemon, 
                      int priority) 
    throws HORBException 
    {
        // Assigned before anything else, because getProcessID already goes through horbServer.
        // The last server constructed replaces any earlier one, but a socketless one (port -1)
        // leaves an existing server in place.
        if (horbServer == null || port != -1)
            horbServer = this;
        // The object table and the process ID are created once and shared by every server in the
        // process.
        if (objectTable == null) {
            objectTable = new ObjectTable();
            // get process ID
            getProcessID();
        }
        ServerStatus server = new ServerStatus();
        server.priority = priority;
        server.port = port;
        server.name = name;
        if (protocol != null)
            server.protocol = protocol;
        setDaemon(daemon);
        startServer(server);
    }
    
    public HORBServer(ServerStatus server) throws HORBException {
    	this(server, false); 
    }
  
    /**
     * Contructor
     * @param      server  the server status
     * @param      daemon  daemon (true), normal (false)  
     */
    public HORBServer(ServerStatus server, boolean daemon)
	throws HORBException 
    {
        // Unlike the port constructors, this one neither sets horbServer nor creates the object
        // table.
        setDaemon(daemon);
        startServer(server);
    }

    private void startServer(ServerStatus server) throws HORBException
    {
        shouldRun = true;
        serverStatus = server;
        // get the factory so that it can create a 
        // ServerSocket for this server
        factory = HORB.getFactory(server.protocol);
        // A missing factory ends the JVM with status 1 instead of throwing.
        if (factory == null)
        {
            System.err.println("Factory is not specified.");
            System.exit(1);
        }
        // A port of -1 means no listening socket and no accept thread; only the status and name
        // are set up.
        if (server.port != -1) {
            try {
                serverIOCI = factory.createServerIOCI();
            } catch (Exception e) {
                throw new HORBException(
                    "can't load ServerIOCI class "+e.toString());
            }
            try {
                serverIOCI.serverInit(server.port, factory);
                // Stores the port the socket actually bound, so the status and URLs use the real
                // port.
                server.port = serverIOCI.getLocalPort();
                // Priority must be set before start() so the accept thread begins with it.
                setPriority(server.priority);
                start();
            } catch(IOException e) {
                System.err.println("HORB Server initialization failure");
                throw new HORBException(e);
            }
        }     
        if (server.name == null) {
            // A port of 8887 gives "HORBServer(8887)"; a port of -1 gives "HORBServer(-1)".
            server.name = "HORBServer(" + server.port + ")";
        }
        this.setName(server.name);
        server.startTime = System.currentTimeMillis();
        msg(server.name + " started");
    }

    /**
     * Starts running the server loop
     */
    public final void run() {
        // The pool size is read from threadMax when the loop starts, so setMaxThread has no effect
        // on a running pool.
        threadPool = new ThreadPool(getMaxThread());
        Thread.currentThread().setPriority(serverStatus.priority);
        // Errors are logged and the loop goes on. Only shouldRun being false ends it.
        while (shouldRun){
            try{
                IOCI pIOCI = serverIOCI.serverAccept();
                    // serverAccept returns null for a connection it has already dropped.
                    if (pIOCI == null)
                        continue;
                    RequestServer pRun = new RequestServer(this, pIOCI);
                threadPool.putRunnable(pRun);
            }catch(Exception e){
                cat.error(" HorbServer Run Exception: " + e);
            }
        }
    }

    /**
     * Intentionally does nothing.
     */
    public static void HORBmsg(String str) 
    {
    }

    /**
     * Output appears only at debug level, prefixed with the calling thread's name.
     */
    void msg(String str) 
    {
        if (cat.isDebugEnabled()) {
            String threadName = Thread.currentThread().getName();
            cat.debug(threadName + ": " + str);
        }
    }

    /**
     * Stop Horb Server
     */
    public void stopServer() {
        try{
            // Cleared first: closing the socket makes the blocked accept throw, and the loop then
            // sees false and exits.
            shouldRun = false;
            System.out.println("HORBServer stop server");
            serverIOCI.serverClose();
            threadPool.stopThreads();
        	// The object table is static, so this removes objects for every server in the process.
        	unRegisterObjects();
        }catch(Exception e){
            cat.error("Orb Stop Server Error: " + e);
        }
    }
    
    /**
     * Register a new object
     * @param      hbClass  HORB class
     * @param      obj      Object
     * @param      objID    Object id
     * @return     URL of this object
     */
    public static HorbURL registerObject(String hbClass, Object obj,
					 String objID)
	throws HORBException
    {
        int port = horbServer.serverStatus.port;
        HorbURL url = null;
        Skeleton skel = null;
        // If the host name lookup fails, the previously stored hostName is used in the URL.
        try { 
            horbServer.getLocalHostName(); 
        } catch (Exception e) {
    	}
        url =  new HorbURL(horbServer.hostName, port, objID);
        if (objID == null) {
            throw new HORBException("Null ObjectID");
        }
	    ObjectInfo object = objectTable.get(objID);
        // Each object ID may be registered only once.
        if (object != null) {
            throw new HORBException("objectID " + objID 
                                    + " has been registered already");
        }
        // The skeleton class is found by name and built with its no-argument constructor, e.g.
        // "Foo" loads "Foo_Skeleton".
        String skeletonName = hbClass + "_Skeleton";
        if (cat.isDebugEnabled()) {
            cat.debug("HORBServer: creating an instance of " 
                      + hbClass + " for port " + port);
        }
        try {
            skel = (Skeleton)Class.forName(skeletonName).newInstance();
        } catch (Exception e) {
            throw new HORBException(skeletonName + " not found. " + e);
        }
        try {
            skel.setObject(obj);
        } catch (Exception e) {
            throw new HORBException("object is not the type of "+ hbClass
                                    + " or mismatches with skeleton's type");
        }
        if (cat.isDebugEnabled()) {
            cat.debug("HORBServer: object " + objID + " has been created");
        }
        objectTable.put(hbClass, objID, skel, port, true);
        return url;
    }
    
    public static void unRegisterObject(String objId)
	throws NoObjectException
    {
	    objectTable.remove(objId);
    }
    
    /**
     * Unregister all objects
     */
    public static void unRegisterObjects()
	throws NoObjectException
    {
        synchronized (objectTable) { 
            objectTable.clear();
        }
    }

    /** 
     * Get HORBServer
     * @param port number
     * @return the HORB server of this process
     * @exception HORBException
     */
    public static HORBServer getHORBServer(int port)
             throws HORBException
    {
        return horbServer; 
    }

    /** 
     * Get HORBServer
     * @return the HORB server of this process
     * @exception HORBException
     */
    public static HORBServer getHORBServer()
             throws HORBException
    {
        return horbServer; 
    }

    public static int getHORBPriority()
        throws HORBException
    {
        return horbServer.serverStatus.priority;
    }
   /** 
    * Is debugging mode enabled?
    *
    * @return   debugging mode or not
    */
   public final static boolean debugging()
   {
   	   return cat.isDebugEnabled();
   }
 
   /** 
    * Set debugging mode 
    *
    * @param flag debugging mode or not
    * @return previous debugging mode
    */
   public static boolean setDebug(boolean flag)
   {
        // Always returns false and changes nothing. debugging() follows the log4j level instead.
        return false;
   }
 
   /** 
    * Set server timeout
    *
    * @param timeout timeout for server
    */
   public static void setServerTimeout(int timeout)
   {
       int t = timeout;
       // Values below 100 are taken as seconds: 30 becomes 30000 ms, while 150 stays 150 ms.
       // Negative values are multiplied as well, so -1 becomes -1000.
       if (t < 100) // smaller than 100 means it's in a unit of second.
           t *= 1000;
       serverTimeout = t;
   }

   /** 
    * Set isETG
    *
    * @param flag isETG or not
    */
   public static void setIsETG(boolean flag)
   {
       isEtgModule  = flag;
   }

   /** 
    * Get server timeout
    *
    * @return timeout value
    */
   public static int getServerTimeout()
   {
        return serverTimeout;
   }
  
   /** 
    * Set client timeout
    *
    * @param timeout timeout for client
    */
   public static void setClientTimeout(int timeout)
   {
       int t = timeout;
       // Same unit rule as setServerTimeout: 20 becomes 20000 ms.
       if (t < 100) // smaller than 100 means it's in a unit of second.
           t *= 1000;
       clientTimeout = t;
   }
 
   /** 
    * Get client timeout
    *
    * @return timeout value
    */
   public static int getClientTimeout()
   {
        return clientTimeout;
   }
   
   /**
    * Set Max Thread number
    *
    * @param value int
    */
   public static void setMaxThread(int value)
   {
       // Not validated. Read by run() when the pool is created and by ServerStatus.get().
       threadMax = value;
   }
  
   /**
    * Get Max Thread
    *
    * @return int threadMax
    */
   public static int getMaxThread()
   {
       return threadMax;
   }
   /**
    * Return current handling request server
    * @return the request server running this session
    * @exception HORBException
    */
   private static RequestServer currentRequestServer()
       throws HORBException
   {
       // Works only on a pool worker thread; any other thread, including the daemon thread of
       // startRequestServerOnClient, gets HORBException.
       RequestServer pServer = null;
       HORBThread horbThread = null;
       try {
           horbThread = (HORBThread) Thread.currentThread();
           pServer = (RequestServer) horbThread.getRunnable();
       } catch (ClassCastException cc) {
           throw new HORBException("not HORB thread");
       }
       return pServer;
   }
    
   /**
    * Returns the IP address of this computer
    * @return the IP address as a hostname
    * @exception IOException
    */
   public final static String getLocalHostAddress() throws IOException
   {
	   // Without a server that listens, the address the transport has learnt, else "localhost".
	   if (horbServer == null || horbServer.serverIOCI == null)
	       return new HORBServerIOCI().getLocalHostAddress();
	   return horbServer.serverIOCI.getLocalHostAddress();
   }
   
   /**
    * Returns the IP adress as an InetAddress of this computer
    * @return the IP address as an InetAddress
    * @exception IOException
    */
   public final static InetAddress getLocalInetAddress() throws IOException
   {
       return horbServer.serverIOCI.getLocalInetAddress();
   }
   
   /**
    * Sets the IP address of this computer
    * @param inetAdress the IP address to set
    * @exception IOException
    */
   public final static void setLocalInetAddress(InetAddress inetAdress) 
   	throws IOException
   {
       horbServer.serverIOCI.setLocalInetAddress(inetAdress);
   }
   
   /**
    * Returns the port of this server
    * @return the server's port
    */
   public final int getLocalPort()
   {
       return serverStatus.port;
   }
   
   /**
    * Sets the port of this server
    * @return the server's port
    */
   public final int setLocalPort(int port)
   {
       // Changes only the reported port, not the bound socket. URLs from registerObject use this
       // value.
       serverStatus.port = port;
       return port;
   }
   
   /**
    * Returns the authenticated name; not supported
    * @return always null
    * @exception HORBException
    */
   public final static String getUsername() throws HORBException
   {
       return null;
   }
    
   /**
    * Returns the IOCIService
    * @return the IOCI service
    * @exception HORBException
    */
   public final static IOCIService getIOCIService() throws HORBException
   {
       RequestServer pServer = currentRequestServer();
       return pServer.ioci;
   }
   
   /**
    * Set HTTP server host name
    * @param host the HTTP server host
    */
   public final static void setHTTPServerHost(String host)
   {
       HORBServerIOCI.setHTTPServerHost(host);
   }
 
   /**
    * Get an instance of an object using ObjectID
    * @param   objID     object id
    * @return  instance of the specified object id
    */
   public final static Object getObject(String objID) 
   	throws HORBException
   {
	   ObjectInfo info = objectTable.get(objID); 
       java.lang.Object obj = null;
       // Any failure here, including an ID with no table entry, is reported as NoObjectException.
       try {
           obj = info.skeleton.getObject();
       } catch (Exception e) { throw new NoObjectException("object not registered"); }
       return obj;
   }
   
   /**
    * Get the list of objects registered to this server
    * @return string array of characters represeting all id's
    */
   public final static String[] getObjects()
   {
       synchronized (objectTable) { 
           // The array is sized to the whole table. The keys "1000" and "channel.channel" still
           // use up a slot, which stays null; for example, keys a, 1000, b give [a, null, b].
           String[] l = new String[objectTable.size()]; 
           Enumeration e = objectTable.keys();
           int i = 0;
           while (e.hasMoreElements()){
               String key = (String)e.nextElement();
               if (key.equals("1000") || key.equals("channel.channel")){
                   i += 1;
               }else{
                   l[i++] = key; 
               }
           }
           return l;
       }
   }
   
   /**
    * Get Server's Local Host Name
    * @return the server's host name 
    */
   public final static String getLocalHostName()
          throws HORBException, IOException
   {
        if (horbServer == null)
            return getLocalHostAddress();
        try {
            // The transport's address is preferred, and it falls back to "localhost" when none is
            // known. If both lookups throw, the old hostName stays.
            horbServer.hostName = horbServer.serverIOCI.getLocalHostAddress();
        } catch(Exception e) {
            try {                 
                horbServer.hostName = 
                   InetAddress.getLocalHost().getHostAddress();
            } catch(Exception ee) {
            }                  
        }
        return horbServer.hostName;
   }
   
   
   
         /**
          * Null arguments throw. The same reference gives true. When exactly one argument is a
          * proxy, its toString is compared with the other object's GOID, and any GOID failure
          * gives false. Two proxies use equals. Two distinct local objects give false.
          */
         public static boolean globalEquals(Object reference1, Object reference2)
   	    throws HORBException
   {
   	    boolean isProxy1 = (reference1 instanceof Proxy);
   	    boolean isProxy2 = (reference2 instanceof Proxy);
   	    
   	    if ((reference1 == null) || (reference2 == null)) {
   	    	throw new HORBException("null object");
   	    } else if (reference1 == reference2) { 
   	    	return true;
   	    } else if (isProxy1 ^ isProxy2) {
   	    	try {
   	    		String s1 = null;
                String s2 = null;
   	    		s1 = (isProxy1 ? reference1.toString() : getGOID(reference1));
   	    		s2 = (isProxy2 ? reference2.toString() : getGOID(reference2));
   	    		return s1.equals(s2);
   	    	} catch (HORBException e) {
	    		return false;
	    	}
   		} else if (isProxy1 || isProxy2) {
   		    if (isProxy1 && isProxy2) {
   		        return reference1.equals(reference2);	    		
   		    } else {
   		    	return false;
   		    }
   		} else {
   			return false;
	  }
   }
   
   private static String getGOID(Object reference) 
   throws HORBException 
   {	
   	String oid = objectTable.searchObject(reference);
   	if (oid != null) {
		try {
		    String ipaddress = getLocalHostAddress();
		    return ipaddress + ":" + getProcessID() + ":" + oid;
	    } catch (IOException e) {
		   throw new HORBException("GOID get error: host address cannot get from ioci:" + e);
	    }
	} else {
	    throw new HORBException("GOID get error: Object remains to be registered to HORBServer");
	}
   }   

    /**
     *  Get a process ID.
     *  Process ID is generated once the object table exists.
     *  The process ID stays during the application is running.
     *  
     */
    static String getProcessID()
    {
        // Computed once per horbServer instance from the table hash and the current time, e.g.
        // hash 4660 and time 1000 give "46601000". A replacement horbServer gets a new ID on its
        // next call.
        if (horbServer.processID == null && objectTable != null) {
            String tableHash = String.valueOf(objectTable.hashCode());
            String time = String.valueOf(System.currentTimeMillis());
            horbServer.processID = tableHash + time;
        }
        return horbServer.processID;
    }
   
    /**
     * Runs a request server for the given IOCI on a daemon thread
     */
    public static void  startRequestServerOnClient(IOCI pIOCI) {
        // Port -1 opens no socket; the constructor makes this instance the process-wide horbServer
        // only if there is none yet.
        HORBServer lclServer = new HORBServer(-1);
        RequestServer pRun = new RequestServer(lclServer, pIOCI);
        // This is a plain Thread, not an HORBThread, so getIOCIService cannot be used inside this
        // request.
        Thread hThread = new Thread(pRun);
        hThread.setDaemon(true);
        hThread.start();
    }

    public static final ObjectTable getObjectTable() {
        return objectTable;
    }

    public static void cleanUp()
    {
        horbServer.stopServer();
        // Static calls made after this, but for the local address lookups, will fail until a new
        // server is constructed.
        horbServer = null;
    }

}
