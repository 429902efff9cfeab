package com.zentevo.orb;

import com.zentevo.framework.FCHMIConfig;

import horb.orb.HORBException;
import horb.orb.HORBServer;
import horb.orb.transport.HORBTransport;

import java.io.IOException;

import org.apache.log4j.Category;

/**
 * Class which handle the ORB Client side (vendor)
 */
public class Client implements IClient
{
  /////////////////////////////////////////////////////////////////////////////
  //constants 

	public final static String PROTOCOL_HTTP = "http";
	/**
	 * Values passed to HORBServer through setProtocol; HORB is the default in init.
	 */
	public final static String PROTOCOL_IIOP = "iiop";
	public final static String PROTOCOL_HORB = "horb";

  /** Log4j category logger */
  private static final Category cat = Category.getInstance(Client.class.getName());

  /////////////////////////////////////////////////////////////////////////////
  // Member variables

	/** Default port used to connect on the server */
  protected int port = 6011;
  
  /** Work in DNS or IP mode */
  protected Boolean dnsMode = new Boolean(false);

	/** Which protocol should be used*/
	protected String protocol;
  
  /** Server host, set as HTTP server host by init */
	protected String serverHost = null;  

  /** Horb Server */
	protected HORBServer server;


  /////////////////////////////////////////////////////////////////////////////
  // methods
  
  /**
   * Constructor
   * @param host host to vend on
   */
  public Client(String host)
  {
    // Applied as the HTTP server host only when init creates the server.
    serverHost = host;
  	
  	// Create default registry
    new Registry();
  }

  /**
   * Constructor
   */
  public Client()
  {
  	// Create default registry
    new Registry();
  }
  
  
/////////////////////////////////////////////////////////////////////////////
  // Class methods

  /**
   * this method activate the dns or ip mode 
   * @param mode true for dns mode, false for ip mode 
   */
	public void setDNSAddressing(Boolean mode)
	{
		if(mode == null)
			throw new IllegalArgumentException("parameter == null");
		
		dnsMode = mode;
	}
	
 /**
   * set up the port to vend to 
   * @param port the port number
   */
	public void setPort(int port){
		this.port = port;
	}
	
 /**
   * set the protocol used by HORB 
   * @param protocol the protocol: "horb" | "iiop" | "http"
   */
	public void setProtocol(String protocol){
		this.protocol = protocol;
	}
	
 /**
   * return if the horbserver work in dns mode or not 
   */
	public Boolean getDNSAddressing(){
		return dnsMode;		
	}
	
  public static void setHTTPServerHost(String host)
	{
		HORBServer.setHTTPServerHost(host);
	}

  /**
   * Return the current host name
   * @return host name 
   */  
	public String getHostName()
	{
		try{
			return HORBServer.getLocalHostName();
		}
    catch(IOException e)
    {
    	cat.error(new StringBuffer("Unknow host exception ").append(e.getMessage()).toString(),e);
			return null;
    }
	}

	/**
   * Return the current host ip adress
   * @return ip address 
   */
  public String getHostIP()
	{
    try{
			return HORBServer.getLocalHostAddress();
		}
    catch(IOException e)
    {
    	cat.error(new StringBuffer("Unknow host exception ").append(e.getMessage()).toString(),e);
			return null;
    }
	}

  /**
   * This method return the address<br>
   * depending on the dns and ip activation
   * @see setDNSAddressing
   * @return Return the horb dns or ip depending on client setup
   */
	public String getHostAddress()
	{
		// In DNS mode the host name is used, falling back to the IP when it cannot be resolved.
		if(dnsMode.booleanValue())
		{
			String hostName = getHostName();
			if(hostName != null)
				return hostName;
		}
		
		return getHostIP();
	}

	/**
   * Get port of the horb server 
   * @return HORB server port
   */ 
	public int getPort()
	{
		// Before init or after dispose, the port the server is created on.
		return (server != null) ? server.getLocalPort() : port;
	}
	
 /**
   * Get the protocol horb server is running  
   * @return Horb protocol: HORB | IIOP | HTTP
   */
  public String getProtocol()
  {
    return protocol;
  }

  /**
   * return the horb location url 
	 * [IP|DNS]:port
   * @return  horb url location
   */
	public String getURL()
	{
		return getHostAddress() + ":" + getPort();
	}
  
  /**
   * Run the server<br>
   * This method create a new HORB server on the host/port
   *
   * @exception ORBException if the HORB server can't be created
   */
  public void init() throws ORBException
  {

    if(cat.isDebugEnabled())
    	HORBServer.setDebug(true);
    
		// Set HORB parameters according to config file
    HORBServer.setServerTimeout(Integer.parseInt(FCHMIConfig.getProperty("timeout.horb.server","60000")));
		HORBServer.setClientTimeout(Integer.parseInt(FCHMIConfig.getProperty("timeout.horb.client","20000")));
		HORBServer.setMaxThread(Integer.parseInt(FCHMIConfig.getProperty("thread.horb","10")));
		
		// initialize HORB
    if(server == null)
    {
      try
      {
				if (protocol == null)
					protocol = PROTOCOL_HORB;

				if (serverHost != null)			
					setHTTPServerHost(serverHost);
					
				// Create server (daemon: the process's own threads keep the JVM alive)
				server = new HORBServer(port, null, protocol, true, 7);
      }
      catch(HORBException e)
		  {
        cat.error("orb exception",e);
				throw new ORBException(e);
      }
    }
  }

  /**
   * Reset the server<p>
   * clean the horb settings
   */

  public void dispose()
  {
    // Registries and transports are cleared for the whole process, not just this client; init then
    // builds a new server.
    Registry.dispose();
		
		HORBTransport.dispose();
		HORBServer.cleanUp();
    server = null;
  }

  /**
   * Does nothing; the horb server is created by init
   */

  public synchronized void start()
  {
  }

  /**
   * Does nothing; the horb server is released by dispose
   */

  public synchronized void stop()
  {
  }


    /** 
     * Compare with an other client<BR>
     * Determine if clients have the same host ip
     * @param obj Object class which has to be a Client
     * @return true if they have the same host ip<BR>
     * false otherwise
     */
    public boolean equals(Object obj)
    {
        if(obj==null)
            return false;
        if(!obj.getClass().getName().equals(this.getClass().getName()))
            return false;
        // Compares local host IPs only, so two instances in one process are equal. If the IP
        // cannot be resolved, getHostIP returns null and this throws NullPointerException.
        if(((Client)obj).getHostIP().equals(this.getHostIP()))
            return true;
        return false;
    }

    /**
     * convert Client in String expression
     * @return String Client String expression chain 
     */
    public String toString(){
        return this.getProtocol()+"://"+this.getHostAddress()+":"+(new Integer(this.getPort()).toString());
    }

}
