/*
 * Builds server-side services from a Configurator. createService checks the type and can reject a
 * name the process finder already knows. It then loads and instantiates the class named by
 * class_name, and createServiceHandler wraps the instance in a Handler and registers it with
 * Registry. Checked failures while loading are logged and rethrown as TechnicalException. A failed
 * handler setup is unregistered through cleanup, which remove also uses, and the lifecycle hooks
 * do nothing.
 */
package com.zentevo.container.server;

import com.zentevo.framework.Configurator;
import com.zentevo.framework.IHandler;
import com.zentevo.framework.IService;
import com.zentevo.framework.TFProcess;
import com.zentevo.framework.TechnicalException;
import com.zentevo.framework.server.Handler;
import com.zentevo.operatingmode.OperatingModeException;
import com.zentevo.operatingmode.SimpleStatefulObject;
import com.zentevo.orb.Registry;

import java.io.IOException;

import org.apache.log4j.Category;

/**
 * A factory is able to create all the server object managed by the process.
 * It can be viewed as the central object of a process.
 */
public class Factory extends SimpleStatefulObject {
    private final static Category cat = Category.getInstance(Factory.class.getName());

	public static String NAME = "factory.fty";
	public static String TOPIC = "factory.factory";

	private ServerContainer container;
    
	Factory(ServerContainer sc) {
		container = sc;
	}

	/**
	 * Creates a service that must not already exist.
	 */
	public Handler createService(Configurator cfg) throws TechnicalException, OperatingModeException {
		// New services default to the uniqueness check; ServerContainer.activate passes false
		// instead.
		return createService(cfg, true);
	}

	/**
	 * Try to create an object.
	 */
	public Handler createService(Configurator cfg, boolean mustBeAlone)
		throws TechnicalException, OperatingModeException {
		IService service = null;
		String type = cfg.getString("type");
		String name = cfg.getString("NAME");
		if (type == null) {
		cat.error("TYPE_TAG missing in the configurator");
		throw new IllegalArgumentException("TYPE_TAG missing in the configurator");
		}
		Object object = null;
		// The type comes first, then the name, e.g. type "plc" and name "line1" give "plc.line1",
		// the key looked up in the finder; a null name appears as "null".
		String fullName = type + "." + name;
		try {
			if (mustBeAlone) {
				// The lookup runs only when mustBeAlone is true; with false, an existing object of
				// the same full name does not stop creation.
				object = TFProcess.getProcess().getFinder().getObject(fullName);
				if (object != null) {
					throw new TechnicalException("service " + fullName +" already exist");
				}
			}
			String className = cfg.getString("class_name");
			if (className == null) {
				throw new TechnicalException("class_name tag missing");
			}
			// Loading goes through TFProcess.loadClass with the whole configurator, so its
			// IOException is reported against the archive entry; the cast to IService happens
			// after instantiation and its ClassCastException is not caught here.
			Class cl = TFProcess.loadClass(cfg, className);
			service = (IService)cl.newInstance();
		} catch (InstantiationException ie1) {
                        cat.error("",ie1);
			throw new TechnicalException("Instantiation exception for " + type);
		} catch (IllegalAccessException iae) {
                        cat.error("",iae);
			throw new TechnicalException("Illegal acces exception for " + type);
		} catch (IOException io) {
                        cat.error("",io);
			throw new TechnicalException("IOException for " + cfg.getString("archive"));
		} catch (ClassNotFoundException ce) {
                        cat.error("",ce);
			throw new TechnicalException("Class not found exception for " + cfg.getString("class_name"));
		}
		
		// check PS extension
		if (cfg.getString("extension") == null) {
			cat.error("EXTENSION_TAG missing in the configurator");
			throw new IllegalArgumentException("EXTENSION_TAG missing in the configurator");
		}
		
		// check topic
		if (cfg.getString("type") == null) {
			cat.error("TYPE_TAG missing in the configurator");
			throw new IllegalArgumentException("TYPE_TAG missing in the configurator");
			}
		
		try {
			return createServiceHandler(type, service, cfg);
		} catch (InstantiationException ie1) {
                        cat.error("",ie1);
			throw new TechnicalException("Instantiation exception for " + type);
		}
	}

	private Handler createServiceHandler(String type, IService service, Configurator cfg)
		throws InstantiationException, TechnicalException, OperatingModeException {
		Handler handler = null;
		// Handler is assigned before setService, so if setService or register throws, cleanup
		// receives that same handler and unregisters it before the exception is rethrown.
		try {
			// In debug mode a garbage collection is requested before and after creation, so the
			// logged free memory roughly shows what the new service took.
			if (cat.isDebugEnabled()) {
				System.gc();
				cat.debug("Before creation of " + type + ": " + Runtime.getRuntime().freeMemory());
			}
			handler = new Handler();
			handler.setService(service, cfg);
			Registry.register(handler);
			if (cat.isDebugEnabled()) {
				System.gc();
				cat.debug("After creation of " + type + ": " + Runtime.getRuntime().freeMemory());
			}
			return handler;
		} catch (ClassNotFoundException ce) {
                        cat.error("",ce);
			cleanup(handler);
			throw new TechnicalException("Class not found exception for " + ce);
		} catch (TechnicalException te) {
                        cat.error("",te);
			cleanup(handler);
			throw te;
		}
	}
	public void remove(IHandler handler) throws TechnicalException {
		cleanup(handler);
	}
	/**
	 * Unregistration errors are logged and swallowed, so neither remove nor a failed creation
	 * reports them; the caller of createServiceHandler sees only the original exception.
	 */
	private void cleanup(IHandler handler) {
		try {
			Registry.unRegister(handler);
		} catch (Exception e) {
                        cat.error("",e);
		}
	}
	public void doStop() throws TechnicalException {
	}
	public void doStart() throws TechnicalException {
	}
	public void doInit() throws TechnicalException {
	}
	public void doDispose() throws TechnicalException {
	}
	/** 
	 * Returns the descriptive string of the factory. 
	 */
	public String toString() {
		return getName();
	}
	
	/**
	 * Returns the name of the class
	 */    
	public String getName() {
		return NAME;
	}
	/**
	 * Returns the topic of the Object.
	 */
	public String getTopic() {
		return TOPIC;
	}
}
