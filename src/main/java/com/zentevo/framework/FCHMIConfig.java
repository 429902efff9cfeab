/*
 * Holds the platform's configuration as one static Properties set that every method reads and
 * writes. The set is loaded on first use from factorycast.properties, or replaced whenever
 * configure is called with a path or a URL. A path string that parses as a URL is read through the
 * URL overload; any other path is opened as a local file. setAutoLoad edits the list of services
 * excluded from auto-loading and then writes the whole set back to factorycast.properties in the
 * working directory.
 */
package com.zentevo.framework;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Properties;
import java.util.StringTokenizer;

public final class FCHMIConfig {

/**
 * Stays null until getProperties or configure runs; after that it is never null, even when loading
 * failed.
 */
private static Properties properties=null;

public static final String CONFIG_FILE_LOCATION_PROPERTY ="factorycast.properties";

public static final String FCHMI_ROOT="fchmi.root";
public static final String USEDNS="fchmi.useDNS";
public static final String AUTOSUBSCRIBE="fchmi.autosubscribe";
public static final String RETRY_SERVICES="retry.services.numbers";
public static final String FREQUENCY_RETRY="retry.services.frequency";

public static final String SERVER_PORT="server.port";
public static final String SERVER_HOST="server.host";
public static final String CLIENT_PORT="client.port";

public static final String CODEREPOSITORY_DIRECTORY="codeRepository.directory";

//algorithme de la gestion des evenements
public static final String EVENT_QUEUE_THRESHOLD_LOW="event.queue.threshold.low";
public static final String EVENT_QUEUE_THRESHOLD_HIGHT="event.queue.threshold.hight";
public static final String EVENT_PERIOD_PUBLICATION="event.period.publication";

//gestion des threads des channels
public static final String THREAD_CHANNEL_PRIORITY="thread.channel.priority";
public static final String THREAD_REMOTEPROPAGATE_PRIORITY="thread.remotepropagate.priority";
public static final String SERVICES_NO_AUTOLOAD="services.noautoload";
public static final String TYPE_HARDWARE="hardware";
public static final String HARDWARE_ETG="ETG";
public static final String MODBUSLITE_MOD="modbuslite";


public static final String DEFAULT_FCHMI_ROOT="."; // current directory
public static final String DEFAULT_MIDDLEWARE_PORT="6010";

/**
 * nombre minimal d'evenements dans la file pour prendre en compte leur diffusion
 */
public static final String DEFAULT_EVENT_QUEUE_THRESHOLD_LOW="200";

/**
 * nombre maximal d'evenements dans la file d'evenements
 */
public static final String DEFAULT_EVENT_QUEUE_THRESHOLD_HIGHT="512";

/**
 * nombre maximal de threads simultanees gerees par le container Java
 */
public static final String DEFAULT_THREAD_MAXTHREAD="10";


/**
 * duree maximale d' inactivite d un thread
 */
public static final String DEFAULT_THREAD_MAX_IDLE_TIME="100";

/**
 * flag indiquant la prise en compte des messages de debug sur la console.
 */
public static final String DEFAULT_THREAD_DEBUG="false";


public static final String DEFAULT_CONFIG_FILE_LOCATION= CONFIG_FILE_LOCATION_PROPERTY;

/**
 * The default location has no URL scheme, so it is read as a file relative to the working
 * directory. If it is missing, an empty set is kept and no later call retries the load.
 */
public static Properties getProperties() {
	if (properties == null) {
		configure(DEFAULT_CONFIG_FILE_LOCATION);
			
	}
	return properties;
}

public static String getProperty(String name) {
	return getProperties().getProperty(name);
}


/**
 * The property is split on ';' and newline, and names must match exactly: with "a;b",
 * isAutoLoad("b") is false and isAutoLoad("c") is true. An absent property means every service
 * auto-loads.
 */
public static boolean isAutoLoad(String name) {
	
	String noautoload= getProperty(SERVICES_NO_AUTOLOAD);
	if (noautoload==null) return true;
	
	StringTokenizer st= new StringTokenizer(noautoload,";\n");
	while (st.hasMoreTokens()) {
		String	token= st.nextToken();
		
		if (token.equals(name)) return false;
		
	}
	
	return true;
}

/**
 * Rebuilds or extends the list held in SERVICES_NO_AUTOLOAD. With "a;b", setAutoLoad("b", true)
 * stores "a", and setAutoLoad("c", false) stores "a;b;c".
 */
public static void setAutoLoad(String name,boolean autoload) {
	
if (name==null) return ;

   String noautoload= getProperty(SERVICES_NO_AUTOLOAD);
   if (noautoload!=null) {
	StringTokenizer st= new StringTokenizer(noautoload,";\n");
	String restoreToken= new String();
	while (st.hasMoreTokens()) {
		String	token= st.nextToken();
		if (token.length()==0) continue; 
		if (token.equals(name))  {
			// The name is already excluded, so the method returns here and nothing is written or
			// saved.
			if (!autoload) return;
		}
		else {
			if (autoload) {
				// Surviving tokens are joined with ';', so a list that had newline separators
				// comes back ';'-separated.
				if (restoreToken.length()>0) restoreToken+=";";
				restoreToken+=token;
			}
		}
		
	}
	if (autoload) {
		setProperty(SERVICES_NO_AUTOLOAD, restoreToken);
	}
	else {
		// An existing but empty value gets no leading separator, so the stored value is just the
		// name.
		if (noautoload.length()!=0) noautoload += ";";
		setProperty(SERVICES_NO_AUTOLOAD, noautoload+name);
	}
   }
   else {
	// With no list yet, enabling a service has nothing to remove; the file is still saved below.
	if (autoload==false) {
		setProperty(SERVICES_NO_AUTOLOAD, name);
	}
   }
    // Always writes to the default location, even when the set was loaded from another path or
    // URL.
    save(CONFIG_FILE_LOCATION_PROPERTY,properties);
}

/**
 * Only an absent key yields the default; an empty string is returned as it is.
 */
public static String getProperty(String name,String defaultValue) {
	String value= getProperties().getProperty(name);
	if (value==null) return defaultValue;
	else return value;
}

public static void setProperty(String name, String value) {
	// Changes only the in-memory set; it reaches the file only on a later save.
	getProperties().put(name,value);
}

public static void putIpAddressForApplet(String address) {
}




private static void setProperties() {
}

public static void configure(String url) {
	// Replaces the whole set, so values set earlier but not saved are lost.
	properties = new Properties();	
	loadConfigFile(url, properties);
	setProperties();
}


/**
 * @return false when the file could not be loaded (the properties are then empty)
 */
public static boolean configure(URL purl) {
	// A new set is built before loading, so a failed load leaves it empty rather than keeping the
	// old values.
	properties = new Properties();
	boolean loaded = loadConfigFile(purl, properties);
	setProperties();
	return loaded;
}


private static boolean loadConfigFile(String path, Properties props) {
	
	InputStream inStream = null;
	try {
		try {
			
			//Try to load with URL
			loadConfigFile(new URL(path),props);
			
		} catch(MalformedURLException ex) {
			
			//Try to load with File
			inStream = new FileInputStream(path);
		}
	} catch(IOException ioex) {
		System.err.println("CMW: could not load configuration file " + path);
	}
	/* -------- Loading properties file --- */
	if (inStream != null) {
	  try {
	    props.load(inStream);
		  inStream.close();
		  return true;
	  } catch(IOException ioex) {
	  	System.err.println("CMW: could not load configuration file " + path);
	  }
	}
	return false;
}
public static void save() {
	save(CONFIG_FILE_LOCATION_PROPERTY, properties);
}


/**
 * Any URL scheme (http, file, jar) is read; only an http connection is disconnected afterwards.
 */
private static boolean loadConfigFile(URL purl, Properties props) {
	
	InputStream inStream = null;
	URLConnection uc = null;
	try {
		// An open or read failure is only printed; inStream stays null and the method returns
		// false.
		uc = purl.openConnection();
		inStream = uc.getInputStream();
	} catch(MalformedURLException murlex) {
		System.err.println("CMW: could not load configuration file " + purl);
	} catch(IOException ioex) {
			System.err.println("CMW: could not load configuration file " + purl);
	}
	
	/* -------- Loading properties file --- */
	if (inStream != null) {
		try {
	    
	    	props.load(inStream);
	    
	  	} catch(IOException ioex) {
	  		System.err.println("CMW: could not load configuration file " + purl);
	  		return false;
	  	} finally {
	  			try {
						if (inStream != null) {
							inStream.close();
						}
						// Only an HTTP connection is disconnected; other URL connections are left
						// once their stream is closed.
						if (uc instanceof HttpURLConnection) {
							((HttpURLConnection) uc).disconnect();
							uc = null;
							System.gc();
						}
					} catch (Exception e) {
					}
	   	}
	    return true;
	}
	return false;
}


/**
 * Overwrites the file with the whole set. Any failure, including a null set when nothing was
 * loaded yet, is printed to stderr and not thrown.
 */
public static void save(String path, Properties props)
{
	try
	{    
	    FileOutputStream fo = new FileOutputStream(path);
	    props.save(fo,"");
	    fo.close();
	}
	catch (Exception ex)
	{
	    System.err.println( "CMW: can't save config file " + ex.getMessage() );
	}
}
}
