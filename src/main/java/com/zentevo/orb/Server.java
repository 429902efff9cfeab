/*
 * Starts an HORB server configured from FCHMI properties, then registers this object under the key
 * ORB_SERVER so that remote callers can ask for the class name of any registered key, or for all
 * keys, through Registry.
 */
package com.zentevo.orb;

import com.zentevo.framework.FCHMIConfig;
import com.zentevo.util.Jni;

import horb.orb.HORBServer;

import org.apache.log4j.Category;

/**
 * Serveur HORB, enregistré sous la clé ORB_SERVER
 */
public class Server extends Client implements IServer{
	private final static Category cat = Category.getInstance(
		Server.class.getName());

	public static final String ORB_SERVER = "1000";

	/** démarre le serveur HORB et l'enregistre
	 */
	public void init() throws ORBException {
		if (cat.isDebugEnabled()) {
			HORBServer.setDebug(true);
		}
		HORBServer.setIsETG(Jni.getInstance().isETGModule());
		String value =
			FCHMIConfig.getProperty("timeout.horb.server", "60000");
		// Each timeout defaults here when the property is missing (60000 server, 20000 client, 10
		// threads); a non-numeric value makes parseInt throw NumberFormatException.
		HORBServer.setServerTimeout(Integer.parseInt(value));
		value = FCHMIConfig.getProperty("timeout.horb.client", "20000");
		HORBServer.setClientTimeout(Integer.parseInt(value));
		value = FCHMIConfig.getProperty("thread.horb", "10");
		HORBServer.setMaxThread(Integer.parseInt(value));
		server =
			new horb.orb.HORBServer(
				port,
				"FCHMI",
				protocol,
				true,
				Integer.parseInt(
					FCHMIConfig.getProperty(
						"thread.remotepropagate.priority",
						"6")));
		try {
			// A failure is only logged, so init still returns normally even though this server is
			// not registered under ORB_SERVER.
			Registry.register(IServer.class.getName(), this, ORB_SERVER);
		} catch (Exception e) {
			cat.error("registration exception", e);
		}

	}

	/**
	 * @param key 
	 * @return class name of the registered object, null if not found
	 */
	public String getClassName(String key)  {
		// The lookup may first run the activator set through Registry.activation; any failure
		// yields null.
		Object object = Registry.getObject(key);
		if (object == null) {
			cat.info("object not found with memento"+ key);
			return null;
		}
		return object.getClass().getName();
	}
	/* (non-Javadoc)
	 * @see com.zentevo.orb.IServer#getObjects()
	 */
	public String[] getObjects() {
		return Registry.getObjects();
	}

}
