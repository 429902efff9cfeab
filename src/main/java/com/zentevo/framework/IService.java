package com.zentevo.framework;

import com.zentevo.data.IData;
import com.zentevo.operatingmode.IOperatingObject;

import java.util.Map;

/**
 * Interface d'utilisation d'un service pour un container.
 */
public interface IService extends IOperatingObject {
	/**
	 * Get the handler of the context where the service is instantiated.
	 * @return handler of the context (method call on this handler <strong>will</strong> be relayed to the
	 *  synchronization queue of the server).
	 */
	IHandler getContext();
	/**
	 * Give the service a handler of the context where it is instantiated.
	 * @param hdl the handler of the context where the service is instantiated (method call on this handler
	 * will <i>not</i> be relayed in the synchronization queue of the server).  
	 */
	void resolve(IHandler hdl);
	/**
	 * Get the configuration object of the service.
	 * @return the Configurator object.
	 */
	Configurator getConfig();
	/**
	 * Add a statistic string value.
	 * @param categorie statistic categorie (to build the 'named' channel for subscription).
	 * @param assetPath statistic path (to build the 'named' channel for subscription).
	 * @param statistic statistic value.
	 */
	void addStatistic(int categorie, String assetPath, String statistic); 
	/**
	 * Get the object used to synchronize the service.
	 * @return the IService object used to synchronize the service.
	 */
	IService getService();
	/**
	 * Set the configuration of the service
	 * @param config configuration of the service
	 */
	void setConfig(	Configurator config );
	
	/**
	 * These accessors take keys as Object; the shown interface puts no constraints on their types
	 * or on their null handling.
	 */
	void add(Object key, Object value);
	
	void remove(Object key, Object value);
	
	boolean contains(Object key, Object value);

	Object getObject(Object key);
	
	void setObject(Object key, Object value);
	
	/**
	 * A form of setObject that stores the value under a sub key of the entry at key.
	 */
	void setObject(Object key, Object subKey, Object value);
	
	IData getData(Object key);
	
	void setData(Object key, IData value);
	
	/**
	 * Named values are addressed by a string name; getNamedValues lists the names that are
	 * available.
	 */
	String getStringValue( String name);
	
	IData getDataValue(String name);
	
	String[] getNamedValues();
	
	void setStringValue(String name, String value);
	
	void setDataValue(String name, IData value);
	
	/**
	 * The map passed back by getMap may or may not be live; the shown interface does not say.
	 */
	Map getMap();
	
	Map getMap(Object key);
	
	/**
	 * The namedValues and newvalues arrays are matched by position, so they are expected to have
	 * the same length.
	 */
	void setBlockValue(String[] namedValues, String[] newvalues);
}
