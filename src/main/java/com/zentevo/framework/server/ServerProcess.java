package com.zentevo.framework.server;

import com.zentevo.container.server.Factory;
import com.zentevo.container.server.ServerContainer;
import com.zentevo.directory.Finder;
import com.zentevo.framework.Configurator;
import com.zentevo.framework.FCHMIConfig;
import com.zentevo.framework.IHandler;
import com.zentevo.framework.TFProcess;
import com.zentevo.framework.TechnicalException;
import com.zentevo.operatingmode.OperatingModeException;
import com.zentevo.operatingmode.State;
import com.zentevo.orb.IServer;
import com.zentevo.orb.Registry;
import com.zentevo.orb.Server;
import com.zentevo.orb.space.Topic;
import com.zentevo.util.Jni;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.apache.log4j.Category;
import org.apache.log4j.PropertyConfigurator;

/**
 * Server Process in charge of running the ORB server, the Service container as
 * well as the service register.
 */
public class ServerProcess extends TFProcess {
  /** Logger */
  private static final Category cat = Category.getInstance(ServerProcess.class.getName());

  /** Name of the process */
  public static String NAME="serverprocess.pcx";

  /** Topic of the process */
  public static String TOPIC="process.serverprocess";

  private String path = null;

  private HashSet servicesSet = new HashSet(13);
  private HashSet servicesRemaining = new HashSet(13);

  private boolean isAllServicesInit = true;
  
  private boolean firstStartTry = true;

  /**
   * Server Process constructor without a services root
   */
  public ServerProcess() throws InstantiationException {
    // Marks the hardware as ETG in the shared configuration before anything reads it.
    if(Jni.getInstance().isETGModule()) { 
    	cat.info("Ushiwaka Module");
    	FCHMIConfig.setProperty("hardware","ETG");
    }
    Jni.getInstance().ledFlashingErr(1);
  }

  /**
   * Server Process constructor using the given services root
   */
  public ServerProcess(String path) throws InstantiationException {
    this();
    this.path = path;
  }

  public String getPath() {
    return path;
  }

  /**
   * Method to know the ORB interface for dynamic method invocation
   */
  public IServer getORBServer() {
    return (IServer) this.orb;
  }

  /**
   * Method to know which factory is given to the container to retrieve Service
   * configuration info.
   */
  public Factory getFactory() {
    return ((ServerContainer) getContainer()).getFactory();
  }

  /**
   * Returns the running process as a ServerProcess.
   */
  public static final ServerProcess getServerProcess() {
    return (ServerProcess) TFProcess.getProcess();
  }

  /**
   * Init the server container
   */
  protected void doInit() throws TechnicalException, OperatingModeException {
    cat.debug("Initializing");
    Jni.getInstance().ledBlinkingErr();

    try {
    	// Get ORB Server info
    	String portString = FCHMIConfig.getProperty("server.port"); // getting the
                                                                // port
    	int port = portString == null ? DEFAULT_ORB_PORT : Integer.parseInt(portString);
    	
    	String useDNS = FCHMIConfig.getProperty("fchmi.useDNS"); 

    	// set ORB
    	if (orb == null) {
    		orb = new Server();
     }
     orb.setPort(port);
 
  	 if ((useDNS !=null) && (Boolean.valueOf(useDNS))){
  		 orb.setDNSAddressing(new Boolean(true));
  	 } else {
  	 	orb.setDNSAddressing(new Boolean(false));
  	 }
    
    // Set Container
    if (container == null) {
      container = new ServerContainer();
    }
    
    // The ORB and the container must be set before super.doInit(). The finder and server.host rely
    // on the host IP and port that the ORB has after that call.
    super.doInit();
    
    // Set finder
    finder                   = new Finder(getORB().getHostIP(),getORB().getPort());
    
    FCHMIConfig.setProperty("server.host", getORB().getHostIP());

    // Set the server ip address for the Applet
    FCHMIConfig.putIpAddressForApplet(getORB().getHostIP());
    

    cat.info("ServerProcess launched in Simulation using '" + path + "' as services root");

    // Loads from the root given to the constructor. When none was given, it loads from the current
    // directory.
    loadServices(path);
    
    cat.debug("Initialization done");
	  } catch (Exception e) {
	    cat.error("Exception : "+e.toString(),e);
	  }
  }

  /**
   * Dispose of the server container
   */
  protected void doDispose() throws TechnicalException, OperatingModeException {
    cat.debug("Disposing");

    try {

    	super.doDispose();
    
	    cat.debug("Disposing done");
	  } catch (Exception e) {
	    cat.error("Exception : "+e.toString(),e);
	  }
  }

  /**
   * Start the process
   */
  protected void doStart() throws OperatingModeException, TechnicalException {

	cat.debug(" doStart()");
	super.doStart();
	cat.debug(" doStart() done");

    startServices() ;
      
  }

  /**
   * Stop the process
   */
  protected void doStop() throws TechnicalException, OperatingModeException {
	cat.debug("Stopping");
	super.doStop();
    cat.debug("Stopping done");
  }

  /**
   * Not in design time mode here
   */
  public boolean isDesignTime() {
    return false;
  }

  /**
   * I am serverside
   */
  public boolean isServer() {
    return true;
  }

  /**
   * Activates the container in the registry
   */
  public void activate() {
    Registry.activation((ServerContainer)container);
  }

 /**
  * Queues a service for the next retry pass in main.
  */
 public void addServiceToRestart(Object service)
 {
     servicesRemaining.add(service);
 }	
	
public Set loadServices(String path) {
    File home = null;
    String[] files  = null;

    if(path == null)
      {
	home = new File(".");
      }
      else
      {
	cat.info("ServerProcess launched in Simulation using '" + path + "' as services root");
	home = new File(path);
      }
      if(cat.isDebugEnabled()) {
	cat.debug(" home file is : "+home.getAbsolutePath());
      }

    String[] entries = home.list();
    if(entries == null) {
	cat.error("Services root " + home.getAbsolutePath() + " cannot be read");
	entries = new String[0];
    }
      
    if(cat.isInfoEnabled()) {
	cat.info("Nb of files detected under " + path + ": " +entries.length);
    }
    
    for(int i=0;i<entries.length;i++){
      File next = new File(home,entries[i])  ;
	  
      if(cat.isInfoEnabled()) {
	cat.info(" Analyze of '"+next.getName() + "' directory="+next.isDirectory());
      }
      // A "Services" subdirectory is scanned recursively with the same rules. Entries found there
      // are added to the same servicesSet, and activate() runs once per recursion level.
      if( next.isDirectory() && entries[i].equals("Services")) {
	  loadServices(home+File.separator+entries[i]);
      } else if( next.isDirectory() && (!entries[i].equals("wwwroot")) && (!entries[i].equals("Website") && (!entries[i].equals("rdt") && (!entries[i].equals("gdt")))))  {
	      files = next.list();
	      if(cat.isInfoEnabled()) {
	    		  cat.info(" Nb of files detected under '"+next.getName()+"' :"+files.length);
	  	      }
	      for(int j=0;j<files.length;j++) {
		  // One point detected -> well formatted service name...
		  if(files[j].indexOf('.') != -1 && !files[j].endsWith(".jar")) {
		      String fileName = next+File.separator+files[j];
		      // Get the configuration for a new Service
		      Configurator config = ((ServerContainer)TFProcess.getProcess().getContainer()).getConfig(fileName);
		      if(config != null) {
				  // NAME takes the part of the file name given by Topic.typeOf and extension the
				  // part given by Topic.nameOf. The extension later decides the init and start
				  // order.
				  config.setString("NAME",Topic.typeOf(files[j]));
			      config.setString("extension",Topic.nameOf(files[j]));
			      
			      if(cat.isInfoEnabled()) {
				cat.info("CREATION of the Service :"+Topic.typeOf(fileName));
			      }
			      // Ask the factory a new Service
                  Handler aService=null;
                  try {
                      aService = getFactory().createService(config,false);
                  } catch (Exception e) {
                     cat.error("Service " + fileName + " not created", e);
                     isAllServicesInit = false;
                     aService=null;
                  }
			      // Add the Service to the HashSets
			      if(aService != null) {
			    	 cat.debug("The new Service is added to the list of services to init and to start");
					 servicesSet.add(aService);
			      }
		      } // end of if(config) 
		  } // end of if(files[j].indexOf('.')
	      } // end of for (j)
	} // end of directory case
    } // end of for (i) 

      activate() ;
  
      return servicesSet;
    } // end of loadServices 

    /**
     * Runs in four passes, and the order matters: plc/dvc services are initialised first, then the
     * others, then plc/dvc are started, then the others. A service that fails to initialise is
     * removed from servicesSet and queued in servicesRemaining, so it is not started in this pass.
     */
    public void startServices() {
   
      if(cat.isInfoEnabled()) {
	cat.info("The list of Service(s) contains "+servicesSet.size()+" element(s)");
      }
      // First loop to init the plc services 
       Iterator it = servicesSet.iterator();
	   while (it.hasNext()) {
	       IHandler handler = (IHandler)it.next();
       try {
	   String ext = (String)handler.getObject("extension");
	   // A handler without an "extension" entry throws here, and the catch queues it for retry.
	   if(ext.equals("plc") || ext.equals("dvc") ) {
		   if(cat.isInfoEnabled()) {
			   cat.info("GOING TO init Service :"+handler.getConfig().getString("NAME"));
		   }
		   
		   handler.init();
		   
		   if (!handler.getState().isInitialized()){
			   it.remove();
			   servicesRemaining.add(handler);
		   }
		   
		   if(cat.isInfoEnabled()) {
			   cat.info("INIT DONE for Service :"+handler.getConfig().getString("NAME"));
		   }
	   }
       } catch (Exception e) {
	   cat.error("Error starting services",e);
	   servicesRemaining.add(handler);
	   it.remove() ;
       }
	   }
   // Second loop to init the other services
    for(Iterator it2 = servicesSet.iterator();it2.hasNext();) {
          IHandler handler = (IHandler)it2.next();
      try {
    	  String ext = (String)handler.getObject("extension");
    	  if(ext.equals("plc") || ext.equals("dvc")) {
    		  // do nothing
    	  }	else {
    		  if(cat.isInfoEnabled()) {
    			  cat.info("GOING TO init Service :"+handler.getConfig().getString("NAME"));
    		  }
    		  handler.init();
    		  if (!handler.getState().isInitialized()){
    			  it2.remove();
    			  servicesRemaining.add(handler);
    		  }

    		  if(cat.isInfoEnabled()) {
    			  cat.info("INIT DONE for Service :"+handler.getConfig().getString("NAME"));
    		  }	  
    	  }
      } catch (Exception e) {
	    cat.error("Error starting services",e);
	    servicesRemaining.add(handler);
	    it2.remove() ;
      }
	} // end for 
    if(cat.isDebugEnabled()) {
		cat.debug("ServerProcess:startServices() Thread count="+java.lang.Thread.activeCount());
    }
	//Third loop to start the plc services
	for (Iterator e1 = servicesSet.iterator(); e1.hasNext();) {
		IHandler handler = (IHandler) e1.next();
		if (FCHMIConfig.isAutoLoad(handler.getTopic())) {
			try {
				String ext = (String) handler.getObject("extension");
    	        if(ext.equals("plc") || ext.equals("dvc")) {
					if (cat.isInfoEnabled()) {
						cat.info("GOING TO START Service :" + handler.getConfig().getString("NAME"));
					}

					if (cat.isDebugEnabled()) {
						cat.debug("ServerProcess:startServices() Thread count=" + java.lang.Thread.activeCount());
    	            }
					handler.start();
					
					// A service that returns without reaching the started state is queued for
					// retry. It stays in servicesSet, so the later passes still see it.
					if (!handler.getState().isStarted()) {
						servicesRemaining.add(handler);
					}
					if (cat.isDebugEnabled()) {
						cat.debug("ServerProcess:startServices() Thread count=" + java.lang.Thread.activeCount());
					}

					if (cat.isInfoEnabled()) {
						cat.info("START DONE for Service :" + handler.getConfig().getString("NAME"));
					}
    	        }				
			} catch (Exception e) {
				// After the first attempt, repeated failures are logged at info level instead of
				// error, to keep retry noise out of the error log.
				if (firstStartTry){
					cat.error("Error in starting non plc services", e);
				} else {
					cat.info("Error in starting non plc services", e);
				}
				servicesRemaining.add(handler);
			}
		}
	}

    // Fourth loop to start the other services
    for(Iterator e = servicesSet.iterator();e.hasNext();) {
          IHandler handler = (IHandler)e.next();
          
		if (FCHMIConfig.isAutoLoad(handler.getTopic())) {
			try {
				String ext = (String) handler.getObject("extension");
				if (!ext.equals("plc") && !ext.equals("dvc")) {
					if (cat.isInfoEnabled()) {
						cat.info("GOING TO START Service :" + handler.getConfig().getString("NAME"));
					}
					if (cat.isInfoEnabled()) {
						cat.debug("ServerProcess:startServices() Thread count=" + java.lang.Thread.activeCount());
					}
					// Unlike the plc pass, a non-plc service that returns without starting is not
					// queued; only exceptions are queued.
					handler.start();
					if (cat.isInfoEnabled()) {
						cat.debug("ServerProcess:startServices() Thread count=" + java.lang.Thread.activeCount());
					}
					if (cat.isInfoEnabled()) {
						cat.info("START DONE for Service :" + handler.getConfig().getString("NAME"));
					}
				}
			} catch (Exception ex) {
				cat.error("Error in starting plc services", ex);
				servicesRemaining.add(handler);
			}
		}
	} // end for 

  }

	/**
	 * Return the name of the process.
	 */
	public String getName() {
		return ServerProcess.NAME;
	}

	/**
	 * Return the topic under which the process is registered in the finder.
	 */
	public String getTopic() {
		return ServerProcess.TOPIC;
	}	
	
    public static void main(String[] args)
	{
		// Store free memory before classes are loaded
		long freemem = Runtime.getRuntime().freeMemory();

		ServerProcess serverProcess = null;

		try {
			try {
				// Keeps one generation of each log: the previous .1 file is deleted before the
				// current file is renamed onto it, because renameTo may fail when the target
				// exists.
				File f = new File("log.out.1");
				if (f.exists())
					f.delete();
				File logOut = new File("log.out");
				if (logOut.exists())
					logOut.renameTo(f);
				File f2 = new File("logging.out.1");
				if (f2.exists())
					f2.delete();
				File loggingOut = new File("logging.out");
				if (loggingOut.exists())
					loggingOut.renameTo(f2);
			} catch (Exception ex) {
				System.out.println("Error renaming log.out file" + ex);
			}

			// Start the log4j
			PropertyConfigurator.configure("logserver.properties");
			FCHMIConfig.configure("factorycast.properties");
	    
	    // The first argument is the services root. The finisher thread is only started when such
	    // an argument is given.
	    if ( (args!=null) && (args.length>0) ) {
	      serverProcess = new ServerProcess(args[0]);
	      
	      // Exit as soon as a client connects on the finisher port.
	      Thread finishServiceThread = new Thread(new Runnable()
		  {
		      public void run()
		      {
			  try {
			      // Binds to the loopback address (getByName(null)) on port 6666. A failure, such
			      // as the port already being taken, is logged and the server runs on without it.
			      new ServerSocket(6666, 50, InetAddress.getByName(null)).accept();
			  } catch (Exception ex) {
			      cat.error("Finisher not started on 127.0.0.1:6666", ex);
			      return;
			  }
			  System.exit(0);
		      }
		  }, "Finisher");
	      finishServiceThread.start();
	    }
	    else
	      serverProcess = new ServerProcess();

	    // From the started process
	    serverProcess.init();
	    
            // Retrieve the retry parameters from config file
            String nbretryString = FCHMIConfig.getProperty("retry.services.numbers");
            String frequencyString = FCHMIConfig.getProperty("retry.services.frequency");
            int nbretry             = (nbretryString != null) ? Integer.parseInt(nbretryString) : 1;
              // Seconds between retry passes, default 10; a value of 10 sleeps 10*1000 = 10000 ms.
              long frequency   = (frequencyString != null) ? Long.parseLong(frequencyString) : 10;
              
	 //  Loop on restarting uninitialized services 
              	for (int i=0; i < nbretry && !serverProcess.servicesSet.isEmpty(); i++) {
              		
              	       // be sure the process is in the correct state
       			if (serverProcess.getState().isStarted()){
       				// Forces the process out of the started state so the next start() re-runs
       				// doStart, and with it startServices, over the current retry set.
       				serverProcess.getState().setValue(State.READY);
       			}
       			
              		// start or re-starting unitialized services
                    serverProcess.start();
                    serverProcess.firstStartTry = false;
                      
                    try
                    {
                    	// The error LED is reset only when no service is queued for retry and none
                    	// failed to be created in loadServices. isAllServicesInit is never set
                    	// back to true, so one creation failure keeps this branch off for the life
                    	// of the process.
                    	if (serverProcess.servicesRemaining.isEmpty() && serverProcess.isAllServicesInit) {
                        	Jni.getInstance().ledResetErr();
                        }
                        // wait before retrying to start uninitialized services 
                        Thread.sleep(frequency*1000);
                    }
                    catch (Exception e) {}
                    // The services that failed this pass become the next pass's whole set. The
                    // loop stops early once no service is left to retry, or after
                    // retry.services.numbers passes (default 1).
                    serverProcess.servicesSet= serverProcess.servicesRemaining ;
                    // create a new servicesRemaining 
                    serverProcess.servicesRemaining=  new HashSet(13);
              	}

              	long memAfterFramework = Runtime.getRuntime().freeMemory(); 
              
              if (cat.isInfoEnabled()) {
                cat.info("Initial memory: " + freemem);
                cat.info("After framework initialization: " + memAfterFramework);
              }
              
              // Periodically reflect the services error state on the error LED
              synchronized(serverProcess) {
                  // The names are read once, so objects registered in the finder afterwards are
                  // not checked by this loop.
                  String[] names        = TFProcess.getProcess().getFinder().getObjects();
                  boolean serviceInError;
                  while(true) {
                   
                      serviceInError = false;
                      // Stops at the first object whose state has an error. Null names are
                      // skipped.
                      for (int i=0; i<names.length && !serviceInError; i++) {
                          if ((names[i] != null) && (TFProcess.getProcess().getFinder().getObject(names[i]).getState().getError() != null)){
                              serviceInError = true;
                          }
                      }
                      if(serviceInError) {
                          Jni.getInstance().ledBlinkingErr();
                      } else {
                          Jni.getInstance().ledResetErr();
                      }
                      
                      // wait releases the monitor for up to 5000 ms, so a notify on serverProcess
                      // can wake this loop early. The loop itself has no exit, and only an
                      // exception leaves it.
                      serverProcess.wait(5000);
                  }
                  
              }

		} catch (Exception e) {
			cat.error("Exception occurred in ServerProcess:main()", e);
		} catch (Throwable e) {
			cat.error("Throwable! message="+e.getMessage()+" class="+e.getClass()
				+" freemem="+Runtime.getRuntime().freeMemory()
				+" nb of thread="+java.lang.Thread.activeCount(),e);
		} finally {
			cat.info("Server process shutdown");
			try {
				// If construction or log configuration failed before serverProcess was assigned,
				// this call throws a NullPointerException, which the catch only logs.
				serverProcess.stop();
			} catch (Exception e) {
				cat.error(e.getMessage(), e);
      }
    }
  }
}
