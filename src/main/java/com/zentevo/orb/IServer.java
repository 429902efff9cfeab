package com.zentevo.orb;

import com.zentevo.framework.TechnicalException;

/**
 * Remote administration interface of the ORB server, registered under the key "1000". Its
 * methods and numbers are those of IServer_Proxy's and IServer_Skeleton's methodInfo tables; all
 * but the two below come from IClient.
 */
public interface IServer extends IClient {

	/**
	 * @return the keys of the objects registered in the server
	 */
	String[] getObjects() throws TechnicalException;

	/**
	 * @param key key of a registered object
	 * @return class name of the registered object, null if not found
	 */
	String getClassName(String key);
}
