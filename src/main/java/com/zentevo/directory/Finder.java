package com.zentevo.directory;

import com.zentevo.container.server.ServerContainer;
import com.zentevo.framework.IHandler;
import com.zentevo.framework.TFProcess;
import com.zentevo.framework.TechnicalException;
import com.zentevo.framework.server.ServerProcess;
import com.zentevo.orb.BaseProxy;
import com.zentevo.orb.IServer;
import com.zentevo.orb.Registry;
import com.zentevo.orb.space.Topic;
import com.zentevo.ui.xml.XMLConverterFactory;

import java.io.File;
import java.util.HashSet;

import org.apache.log4j.Category;

/**
 * Implementation du systeme de recherche
 */
public class Finder {

private static final Category cat =Category.getInstance(Finder.class.getName());

	private String host= null;
	private int port=0;

/**
 * host and port are kept only for the remote path; when the current process is a server, lookups
 * go to the local Registry and these values are ignored.
 */
public Finder(String host,int port){ 

	this.host= host;
	this.port= port;

}

/**
 * Recherche un Service à partir de son nom
 * @param name
 * @return le handle correspondant
 */
public IHandler getObject(String name)throws TechnicalException {//le nom peut etre null
	if (name==null) return null;
	// The lookup always asks for the framework Handler interface; anything returned that is not an
	// IHandler is reported as null.
	Object p= connect(host,port,name,"com.zentevo.framework.server.Handler");
	if (p instanceof IHandler) return (IHandler)p;
	return null;
}

/**
 * Only proxies are disconnected; a local object that came from Registry.getObject holds no
 * connection, so it is left alone.
 */
public void releaseObject(IHandler h) throws TechnicalException {
	if(h instanceof BaseProxy){
		Registry.disconnect((BaseProxy)h); 
	}
}

/**
 * Recherche un Service à partir de son nom
 * @param name
 * @param interfaceName
 * @return la reference correspondante sur l'interface donnée
 */
public Object getObject(String name,String interfaceName) throws TechnicalException {//le nom peut etre null
	if (name==null) return null;
	
	return connect(host,port,name,interfaceName);
}

/**
 * Builds the set of service types from the files under each subdirectory of the process path, or
 * of the working directory when there is no server process or it has no path.
 */
public String[] getServices() throws TechnicalException {

int i;
String[] files= null;
String[] entries= null;
HashSet resultset= new HashSet(13);
String path=null;

File servicesDir= null;

	if (TFProcess.getProcess()==null) {
		servicesDir= new File(".");
	}
	else {
		// A process that is not a ServerProcess falls back to the working directory, the same as a
		// null path.
		try {
			path = ((ServerProcess)TFProcess.getProcess()).getPath();
		}
		catch (ClassCastException cce) {
		}
		if (path==null) {
			servicesDir= new File(".");
		}
		else {
			servicesDir= new File(path);
		}
	}
	// File.list returns null when the directory cannot be read: there are no services then.
	entries= servicesDir.list();
	if (entries==null) entries= new String[0];
	if (cat.isInfoEnabled())	
		cat.info("Nb of files detected under services root :"+entries.length);
	for (i=0; i<entries.length;i++) {
		 File root= new File(servicesDir,entries[i]);
		 if (cat.isInfoEnabled())	
			  cat.info(" Analyze of '"+ root.getName()+"' directory="+ root.isDirectory());
		// These three directory names are never scanned for services.
		if ((root.isDirectory()) &&
		    (!entries[i].equals("wwwroot"))&&
		    (!entries[i].equals("rdt"))&&
		    (!entries[i].equals("gdt"))) {
				// Files without a dot and jar archives are skipped; only the remaining files that
				// are service configurations (isService) are counted.
				files= root.list();
				 if (cat.isInfoEnabled())	
				 	 cat.info(" Nb of files detected under '"+ root.getName()+"' :"+files.length);
				for(int j= 0; j<files.length;j++){
					if (files[j].indexOf('.')!=-1) {
						if (!files[j].endsWith(".jar")) {
							String fileName= root+File.separator+files[j];
							if (isService(fileName)) { 
								try {
									String type; 	
									// A "plc" extension gives the prefix "plc"; any other
									// extension is prefixed with the directory name, so
									// "drivers/x.y" gives "drivers." followed by the type of the
									// name.
									if (Topic.extensionOf(files[j]).equals("plc")) {
										type= "plc."+Topic.typeOf(files[j]);
									}
									else { 
										type = root.getName()+"."+Topic.typeOf(files[j]);
									}
									// The HashSet merges duplicate types found in several files;
									// the array order is therefore undefined.
									resultset.add(type);
								}
								catch(IllegalArgumentException e) {}
							}
						}
					}
				}
		}
	}

return (String[]) resultset.toArray(new String[0]);

}


/**
 * A file is a service when its configuration names a class_name: the server container reads it;
 * without one (no process, or a client process) the XML converter reads it here.
 */
private boolean isService(String fileName) {
	TFProcess process= TFProcess.getProcess();
	if ((process!=null)&&(process.getContainer() instanceof ServerContainer)) {
		return ((ServerContainer)process.getContainer()).getConfig(fileName)!=null;
	}
	try {
		return XMLConverterFactory.getImpl(XMLConverterFactory.SERVER).getConfiguratorFromFile(fileName).getString("class_name")!=null;
	}
	catch (Exception e) {
		return false;
	}
}

/**
 * Liste les objets enregistres
 * @return tableau des noms des objets
 */
public String[] getObjects() throws TechnicalException {
	if (isLocal(host,port)) {
		return Registry.getObjects();
	}
	// A remote process reaches the server through the object registered as "1000" and releases the
	// proxy after one call.
	IServer server=(IServer)getObject("1000",IServer.class.getName());
	if (server==null) return null;
	String [] list=server.getObjects();
	Registry.disconnect((BaseProxy)server);
	return list;
}


private Object connect(String host,int port,String name,String interfaceName)throws TechnicalException {
	if (isLocal(host,port)) {
		return Registry.getObject(name);
	}
	return Registry.connect(host,port,name,interfaceName);
}

private boolean isLocal(String host,int port) {
	TFProcess process= TFProcess.getProcess();
	if ((process!=null)&&(process.isServer())) return true;
	return false;
}
}
