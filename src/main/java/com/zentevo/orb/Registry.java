package com.zentevo.orb;

import com.prinofen.namespace.NameSpace;
import com.zentevo.data.IMultiData;
import com.zentevo.framework.FCHMIConfig;
import com.zentevo.framework.IHandler;
import com.zentevo.framework.IService;
import com.zentevo.framework.TechnicalException;
import com.zentevo.orb.space.Topic;

import horb.orb.HORBException;
import horb.orb.HORBServer;
import horb.orb.NoObjectException;
import horb.orb.RequestServer;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import org.apache.log4j.Category;

/**
 * Accès aux correspondances entre Url et Objects de type Service
 * en mode de synchronisation disconnected
 * Ces objets sont pour la plupart des Handlers server
 */
public class Registry implements Runnable {
	private final static String REGISTRATION_EXCEPTION = "ORBE2";
	private final static Map proxyCache = new HashMap(7);
	private final static Map constructorCache = new HashMap(7);
	private static ClassLoader loader = null;
	private final static Category cat =
		Category.getInstance(Registry.class.getName());

	private static horb.orb.IActivator activator = null;

	private boolean finished = false;
	private final int serverTimeout =
		Integer.parseInt(
			FCHMIConfig.getProperty("timeout.horb.server", "60000"));

	/** constructeur
	 */
	Registry() {
		// The instance is published statically before its thread starts, so dispose() can reach
		// and stop it.
		registry = this;
		Thread thread = new Thread(registry, "RegistryAlive");
		thread.setDaemon(true);
		thread.start();
	}

	/**
	 * @param aloader
	 */
	public static synchronized void setClassLoader(ClassLoader aloader) {
		loader = aloader;
	}

	/**
	 * @param object to connect
	 * @return name of proxy class
	 */
	public static String getCoreProxyModelClassName(Object object) {
		return getCoreProxyModelClassName(object.getClass().getName());
	}

	/**
	 * @param className class to connect
	 * @return name of proxy class
	 */
	public static String getCoreProxyModelClassName(String className) {
		return className + "_Proxy";
	}

	/**
	 * enregistrer un objet service
	 */
	public static final void register(IService aService)
		throws ClassNotFoundException, ORBException {
		cat.debug("Register ");
		IMultiData data = (IMultiData) aService.getData("Device");
		if (data != null) {
			String address = (String) data.getObject("ADDRESS");
			cat.debug("address= " + address);
			if (address != null) {
				// A service whose device ADDRESS is "localhost" is registered twice: under
				// "<type>.localhost" and under its topic, so unRegister must remove both keys.
				if (address.equals("localhost")) {
					// also registered under "<type>.localhost"
					String name = Topic.typeOf(aService.getContext().getTopic());
					name += ".localhost";
					cat.debug("Register " + "localhost " + name);
					register(
						aService.getContext().getClass().getName(),
						aService,
						name);
				}
			}
		}
		register(
			aService.getContext().getClass().getName(),
			aService,
			aService.getContext().getTopic());
	}

	/**
	 * @param interfaceName
	 * @param object
	 * @param key
	 * @throws ClassNotFoundException
	 * @throws ORBException
	 */
	public static void register(
		String interfaceName,
		Object object,
		String key)
		throws ClassNotFoundException, ORBException {
		try {
			if (cat.isDebugEnabled()) {
				cat.debug("Register object " + key);
			}
			HORBServer.registerObject(interfaceName, object, key);
		} catch (HORBException he) {
			if (loader == null) {
				cat.error("Registration exception", he);
				throw new ORBException(
					"Registration exception for " + object);
			} else {
				// With a class loader set, loading the skeleton class is retried once; a second
				// HORBException from this call propagates unchecked by this catch.
				loader.loadClass(interfaceName + "_Skeleton"); //try again
				HORBServer.registerObject(interfaceName, object, key);

			}
		}
	}

	/** retirer un objet service
	 * @param aService
	 */
	public static void unRegister(IService aService) {
		String address = aService.getStringValue("ADDRESS");
		if (address != null) {
			// Mirrors register: the "<type>.localhost" key exists only for services with ADDRESS
			// "localhost".
			if (address.equals("localhost")) {
				// also remove the "<type>.localhost" registration
				String name = Topic.typeOf(aService.getContext().getTopic());
				name += ".localhost";
				unRegister(name);
			}
		}
		unRegister(aService.getContext().getTopic());
	}

	/** rendre un objet prive
	 * @param aKey
	 */

	public static void unRegister(String aKey) {
		HORBServer.unRegisterObject(aKey);
	}

	/** trouver un objet local
	 * @param aKey
	 * @return null if object not found
	 */
	public static Object getObject(String aKey) {
		try {
			return HORBServer.getObject(aKey);
		} catch (NoObjectException noo) {
			// On a miss the activator gets one chance to create the object; any failure, or no
			// activator, yields null rather than an exception.
			try {
				if (activator != null) {
					activator.activate(aKey);
					return HORBServer.getObject(aKey);
				} else {
					return null;
				}
			} catch (Exception ex) {
				return null;
			}
		}
	}

	public static String[] getObjects() {
		return HORBServer.getObjects();
	}

	/** Activation automatique d'un objet
	 * L'objet sera activé au premier appel
	 * @param aActivator
	 */
	public static void activation(final com.zentevo.orb.IActivator aActivator) {
		activator = new horb.orb.IActivator() {
			public void activate(String aKey) {
				try {
					aActivator.activate(aKey);
				} catch (Exception ex) {
					// Activation errors are printed and swallowed so the lookup in getObject
					// returns null instead of failing.
					ex.printStackTrace();
				}
			}
		};
		RequestServer.activation(activator);
	}

	/** fermer une API de communication 
	 * @param String aDomain
	 * @param int aPort
	 * @param String aName
	 */
	public static void disconnect(
		String aDomain,
		int aPort,
		String aName) {
		disconnect("horb://" + aDomain + ":" + aPort + "/" + aName);
	}

	/** fermer une API de communication 
	 * @param Object aProxy
	 */
	public static void disconnect(BaseProxy aProxy) {
		disconnect(aProxy._getObjectURL().getURL());
	}

	/** fermer un objet de communication 
	 * @param String aUrl
	 */
	public static void disconnect(String aUrl) {
		BaseProxy proxy;
		// The lock is released between lookup and removal so _release() never runs while holding
		// proxyCache.
		synchronized (proxyCache) {
			proxy = (BaseProxy) proxyCache.get(aUrl);
		}
		if (proxy == null)
			return;
		// Release errors are ignored; the entry is removed from the cache whether or not the
		// release succeeded.
		try {
			proxy._release();
		} catch (Throwable e) {
		}
		synchronized (proxyCache) {
			proxyCache.remove(aUrl);	
		}
		if (cat.isDebugEnabled()) {
			cat.debug("disconnect for " + aUrl);
		}
	}

	/**ouvrir une API de communication
	 * @param String aDomain
	 * @param int aPort
	 * @param String aName
	 * @return remote object stub
	 * @exception TechnicalException connexion failed 
	 */
	public static IHandler connect(String aDomain, int aPort, String aName)
		throws TechnicalException {
		return (IHandler) connect(
			aDomain,
			aPort,
			aName,
			"com.zentevo.framework.server.Handler");
	}

	/** ouvrir une API de communication
	 * @param String aDomain
	 * @param int aPort
	 * @param String aName
	 * @param String aClass
	 * @return remote object stub
	 * @exception TechnicalException connexion failed 
	 */
	public static Object connect(
		String aDomain,
		int aPort,
		String aName,
		String aClass)
		throws TechnicalException {
		return connect("horb://" + aDomain + ":" + aPort + "/" + aName, aClass);
	}

	/** ouvrir une API de communication
	 * @param String aUrl
	 * @param String aClass
	 * @return remote object stub
	 * @exception TechnicalException connexion failed 
	 */
	public static Object connect(String aUrl, String aClass)
		throws TechnicalException {
		BaseProxy proxy = null;
		Constructor constructor = null;
		synchronized (proxyCache) {
			proxy = (BaseProxy) proxyCache.get(aUrl);
		}
		if (proxy != null) {
			// A cached proxy is reused only while it still holds a connection; one whose
			// _getIOCI() is null falls through and is replaced by a new proxy under the same URL.
			if (proxy._getIOCI() != null) {
				return proxy;
			}
		}
		// The constructor cache is read and written without a lock, so two first connects for one
		// class may both resolve it; each stores the same constructor.
		constructor = (Constructor) constructorCache.get(aClass);
		if (constructor == null) {
			// Example: aClass "com.zentevo.framework.server.Handler" loads
			// "com.zentevo.framework.server.Handler_Proxy", which must have a public
			// constructor taking the URL string.
			String className = getCoreProxyModelClassName(aClass);
			Class proxyClass = null;
			try {
				if (loader != null) {
					proxyClass = loader.loadClass(className);
				} else {
					proxyClass = Class.forName(className);
				}
				Class[] parameterTypes =
					new Class[] { String.class };
				constructor = proxyClass.getConstructor(parameterTypes);
				constructorCache.put(aClass, constructor);
			} catch (ClassNotFoundException cnfe) {
				cat.error("Class not found " + className);
				throw new TechnicalException(
					"Class not found " + className);
			} catch (NoSuchMethodException nsme) {
				cat.error("CreateOrbProxy : noSuchMethod " + nsme);
				throw new TechnicalException(
					className + " is incorrectly generated");
			}

		}
		// new proxy in table to listen when disconnect
		try {
			proxy = (BaseProxy) constructor.newInstance(new Object[] { aUrl });
			synchronized (proxyCache) {
				// Keyed by the proxy's own URL (a remote getURL() may override getURL), so
				// disconnect(String) finds the entry only when the caller passes the same URL form.
				proxyCache.put(proxy._getObjectURL().getURL(), proxy);
			}
			return proxy;
		} catch (InstantiationException ie) {
			cat.error(
				"InstantiationException on Connect " + aUrl + " : " + ie,
				ie);
			throw new TechnicalException(constructor + " not public");
		} catch (IllegalAccessException iae) {
			cat.error(
				"IllegalAccessException on Connect " + aUrl + " : " + iae,
				iae);
			throw new TechnicalException(
				"illegal access to object " + aUrl);
		} catch (InvocationTargetException ite) {
			Throwable wrapped = ite.getTargetException();
			if (wrapped instanceof NoObjectException) { //return to caller
				return null;
			}
			if (wrapped != null) {
				cat.error(
					"Connect : InvocationTargetException " + aUrl,
					wrapped);
			} else {
				cat.error("Connect : InvocationTargetException " + aUrl, ite);
			}
			throw new TechnicalException("Exception calling object " + aUrl);
		} catch (NoObjectException noe) { //return to caller
			return null;
		} catch (HORBException he) {
			cat.error("Connect : HORBException " + aUrl, he);
			throw new TechnicalException(
				"Connect : HORBException " + aUrl);
		}
	}

	/** accès aux correspondance enregistrée dans la resource
	 * @return nom d'acces au domain -> nom d'acces au domain
	 */

	public static Hashtable getVars() throws IOException {
		// The NameSpace is created and initialised once, lazily, without synchronisation.
		if (nameSpace == null) {
			nameSpace = new NameSpace();
			((NameSpace) nameSpace).init();
		}
		// After the branch above nameSpace is never null here, so this returns the NameSpace
		// variables.
		if (nameSpace == null) {
			return null;
		} else {
			return ((NameSpace)nameSpace).getVars();
		}
	}

	public static void dispose() {
		try {
			if (cat.isDebugEnabled()) {
				cat.debug("Registry.dispose() called");
			}
			// Stops the keep-alive thread at its next wake-up; it throws NullPointerException if
			// no Registry was constructed.
			registry.finished = true;
			String[] keys;
			synchronized (proxyCache) {
				// Keys are copied first because disconnect removes entries from the map.
				keys= (String[]) proxyCache.keySet().toArray(new String[0]);
			}
			for (int i = 0; i < keys.length; i++) {
				disconnect(keys[i]);
			}
		} finally {
			// Runs even if a disconnect throws, so server registrations and the cache are always
			// cleared.
			HORBServer.unRegisterObjects();
			synchronized (proxyCache) {
				proxyCache.clear();
			}
			registry = null;
		}
	}

	/* (non-Javadoc)
	 * @see java.lang.Runnable#run()
	 */
	public void run() {
		// keep proxies alive, releasing those whose connection is lost
		while (!finished) {
			try {
				// Pings every third of the server timeout; with the default 60000 ms that is every
				// 20000 ms, so a live proxy is touched several times before the server would time
				// it out.
				Thread.sleep(this.serverTimeout / 3);
			} catch (Exception ex) {
			}
			if (finished) {
				break;
			}
			if (proxyCache == null) {
				continue;
			}
			String[] keys;
			// A snapshot of keys lets disconnect run without holding the lock; entries removed
			// meanwhile are skipped by the null check.
			synchronized (proxyCache) {
				keys= (String[]) proxyCache.keySet().toArray(new String[0]);
			}
			for (int i = 0; i < keys.length; i++) {
				Object value;
				synchronized (proxyCache) {
					value= proxyCache.get(keys[i]);
				}
				if (value == null) {
					continue;
				}
				if (((BaseProxy) value)._getIOCI() == null) {
					disconnect(keys[i]);
				} else {
					try {
						((BaseProxy) value).alive();
						if (cat.isDebugEnabled()) {
							cat.debug(
								"proxy.alive() called for " + value);
						}
					} catch (Throwable t) {
						if (cat.isDebugEnabled()) {
							cat.debug("releasing " + value);
						}
						disconnect(keys[i]);
					}
				}
			}
		}
	}

	static Registry registry = null;

	static Object nameSpace = null;
}
