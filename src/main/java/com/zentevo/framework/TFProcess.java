package com.zentevo.framework;

import com.zentevo.container.Container;
import com.zentevo.directory.Finder;
import com.zentevo.operatingmode.OperatingModeException;
import com.zentevo.operatingmode.SimpleStatefulObject;
import com.zentevo.orb.IClient;
import com.zentevo.orb.space.Channel;
import com.zentevo.orb.space.IChannel;
import com.zentevo.orb.space.Topic;
import com.zentevo.util.JarClassLoader;

import java.io.IOException;
import java.net.MalformedURLException;

import org.apache.log4j.Category;

/**
 * Process unique de la plate-forme : orb, channel local et container.
 */
public abstract class TFProcess extends SimpleStatefulObject {

private static final Category cat =Category.getInstance(TFProcess.class.getName());

public static final int DEFAULT_ORB_PORT = 6010;

public static final String SERVER_MEMENTO = "Server_" ;
public static final String FINDER_MEMENTO = "Finder_" ;

/**
 * process unique
 */
protected static TFProcess singleton = null; 
/**
 * l'orb de la plate-forme
 */
protected transient IClient orb;
/**
 * la classe de bas niveau du framework 
 * qui se charge de charger les services , construire les contextes d'execution.
 */
protected Container container;

/**
 * gestion des threads recepteurs de communication avec les autres processus
 */
private Channel localChannel = null;

/**
 * l'annuaire pour la recherche de service
 */
protected Finder finder = null;

protected boolean isInitialized = false;
private static String vm_id = null;


/**
 * Only the first instance built becomes the process-wide singleton; later instances skip init,
 * start, stop and dispose.
 */
protected TFProcess() throws InstantiationException {
	synchronized(TFProcess.class) {
		if (singleton == null) {
			singleton = this;
		}
	}
}

public Finder getFinder() {
	return finder;
}

public static final Class loadClass(Configurator config, String name) throws ClassNotFoundException,IOException,MalformedURLException {
	
	// An "archive" entry adds that jar to the path of the jar class loader before the class is
	// loaded from it; without an entry, the default class loader is used.
	String codebase = config.getString("archive");
	if (codebase != null) {
		JarClassLoader.addJar(codebase);
		
		return JarClassLoader.loadClass(name);
		
	} else {
		return Class.forName(name);
	}
}

public final Container getContainer() {
	return container;
}

public final static TFProcess getProcess() {
	return singleton;
}

public final IChannel getChannel(){
	return localChannel;
}


/* ------------------------------------------------------------------------- */
/* implementation of the OperatingObject interface */
/* ------------------------------------------------------------------------- */
protected void doInit() throws OperatingModeException,TechnicalException {
	// Order matters: the orb comes first, then the local channel, then the container that relies
	// on them.
	if(getProcess()!=this){
		// il existe deja un process qui joue le role du serveur
		return;
	}
	orb.init();
	
	if (localChannel==null) {
		localChannel= new Channel();
	}
	// The channel is created at most once and then initialized on every init.
	localChannel.init();
	
	container.init();
}

/**
 * Releases the resources in the reverse order of init, then clears the singleton so that a new
 * process can register.
 */
protected void doDispose() throws OperatingModeException,TechnicalException {
	if(getProcess()!=this){
		// il existe deja un process qui joue le role du serveur
		return;
	}
	
	if (container != null) {
		container.dispose();
		container = null;
	}
	
	if (localChannel!=null) {
		localChannel.dispose();
		localChannel=null;
	}
	
	if (orb!=null) {
		orb.dispose();
		orb=null;
	}
	
	singleton = null;
}

protected void doStart() throws TechnicalException,OperatingModeException {
	if (getProcess()!=this) {
		return;
	}
	
	orb.start();

	localChannel.start();

	container.start();
}

protected void doStop() throws TechnicalException,OperatingModeException {
	if (getProcess()!=this) {
		return;
	}

	// The channel stops before the container and the orb. The finder is dropped, but the singleton
	// is kept so the process can start again.
	localChannel.stop();

	container.stop();
	
	orb.stop();

	finder = null;
}



public abstract boolean isDesignTime();


public abstract boolean isServer();


public final String getIdentification() {
	return Topic.nameOf(getName())+" ("+getFrameworkVersion()+")";
}


public String getServerHost() {
	return FCHMIConfig.getProperty(FCHMIConfig.SERVER_HOST);
}

/**
 * Throws NumberFormatException when server.port is missing or is not a number; no default is
 * applied.
 */
public int getServerPort() {
	return  new Integer(FCHMIConfig.getProperty(FCHMIConfig.SERVER_PORT)).intValue();
}
private final String getFrameworkVersion() {
	return "FC HMI Development Version Step 01";
}


public IClient getORB() {
	return this.orb;
}

/**
 * Ne fait rien.
 */
public void save() throws TechnicalException {
}


/**
 * Built once from an object hash code followed by the current time in milliseconds, for example
 * "12345" and "1700000000000". This lazy initialization is not synchronized.
 */
public static String getProcessID() {
	if (vm_id==null) {
		Object twin = new Object();
		vm_id = String.valueOf(twin.hashCode()) + String.valueOf(System.currentTimeMillis());
	} 
	return vm_id;
}


}
