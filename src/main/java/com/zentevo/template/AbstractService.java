package com.zentevo.template;

import com.zentevo.data.IData;
import com.zentevo.data.IMultiData;
import com.zentevo.data.MultiData;
import com.zentevo.framework.Configurator;
import com.zentevo.framework.IHandler;
import com.zentevo.framework.IService;
import com.zentevo.framework.TechnicalException;
import com.zentevo.operatingmode.OperatingModeException;

import java.io.Serializable;
import java.util.Date;
import java.util.Map;

import org.apache.log4j.Category;

/**
 * the service part of the module. This part retrieve and launch the neccessary
 * object needed for the run.
 * 
 * @issue In some application, you may need to dynamically retrieve objectsif
 * and for your application in the context. getDataValue allows this but the
 * returned IData may be useless in your application, so you may want to
 * redefine this particular method.
 * 
 * Note: If you want to save statistics during execution, use the static
 * fields SPECIFIC_STATISTICS_INDEX, STATE_INDEX and CREATION_DATE_INDEX
 * relation.
 * 
 * <p>
 * The service life cycle is drafted bellow :
 * <p>
 * 
 * <pre>
 *  ========================================================\/=====
 *     IService               ResON          IService       ||     
 *  ========================================================||=====
 *   GetObject/setObject() ->                               ||
 *                               ---Create()-----------> Constructor
 *                               ---setconfig()--------> setConfig()
 *                               ---Retrieve()---------> getService()
 *    init()                     ---Resolve()----------> havePortInit()-> init()
 *                                           <-instance.init()
 *    start()                    ---Start()------------> start()
 *                                           <-instance.start()
 *    stop()                     ---Stop()-------------> stop()
 *                                           <-instance.stop()
 *    dispose()                  ---Dispose()----------> dispose()
 *                               ---Store()
 *                               ---UnRegister()
 *                                           <-instance.dispose()
 *  ========================================================||=====
 *  Libres References                                  Non-persistant Reference
 *                                                     After unregistration
 *  
 *  
 * </pre>
 * 
 */
public abstract class AbstractService implements Runnable, IService,
		Serializable {
	/**
	 * One log4j category shared by every service subclass, so log lines carry this class name
	 * rather than the subclass name.
	 */
	static Category cat = Category.getInstance(AbstractService.class.getName());
	/** The context creating and encapsulating this service; */
	private transient IHandler ctx = null;
	/** Store the configuration of the service; */
	protected Configurator config = null;
	/**
	 * Array containing the properties name of the service must be override by
	 * sub service
	 */
	public static String[] properties;
	/**
	 * Internal startup, update of the lowest level of the ResON Context is done
	 * at this level.
	 */
	private transient Thread thread;

	/**
	 * stop thread thread, if it is started again and again during a thread loop
	 */
	protected transient boolean stopThread = false;

	/**
	 * tag to obtain statistics that the service records during its
	 * tasks.Statistics of the state of the service.look at
	 * getStatistics(STATISTICS) and setStatistics(statistics) in ICommunix
	 */
	public static final int SPECIFIC_STATISTICS_INDEX = 3;

	/**
	 * The number of statistics by default stored by the module, under limited
	 * memory, define this as the minimum number of statistic log number.
	 */
	final static int STATISTICS_MAX_NUMBER = 10;

	/**
	 * Date of the creation, used to evaluate reliability of this service
	 * 
	 */
	final static int CREATION_DATE_INDEX = 0;
	/**
	 * State Index, must be accessible to adapter, via getStatistic(index).
	 * State of the service, valid values are
	 * <ul>
	 * <li>Initialized
	 * <li>Started
	 * <li>Paused
	 * <li>Stopped
	 * <li>Disposed
	 * <li>Unregistered
	 * </ul>
	 */
	public final static int STATE_INDEX = 1;

	/**
	 * Static name of the tag used to put the statistics to in the configuration
	 * for startup. The note informs service administrator on shared service
	 * usage.
	 */
	public static final String STATISTICS_TAG = "SERVICE_STATISTICS";

	/**
	 * Context which this service belongs.
	 * 
	 * @return {@inheritDoc}
	 */
	public IHandler getContext() {
		return ctx;
	}

	/**
	 * {@inheritDoc}
	 */
	public void resolve(IHandler context) {
		ctx = context;
	}

	/**
	 * Return the configuration of this service once it is created.
	 * 
	 * @return {@inheritDoc}
	 */
	public Configurator getConfig() {
		return config;
	}

	/**
	 * {@inheritDoc}
	 */
	public void setConfig(Configurator conf) {
		this.config = conf;
		// The statistics table is replaced on every setConfig, so earlier entries are lost; it
		// must exist before addStatistic, which indexes into it directly.
		this.config.setObject(STATISTICS_TAG, new String[STATISTICS_MAX_NUMBER][2]);
		addStatistic(CREATION_DATE_INDEX, "Creation Date", (new Date(System
				.currentTimeMillis())).toString());
	}

	/**
	 * Return a reference to this service.
	 * 
	 * @return {@inheritDoc}
	 */
	public IService getService() {
		return this;
	}

	/**
	 * {@inheritDoc}
	 */
	public void init() throws OperatingModeException, TechnicalException {
		cat.info("init()");
		addStatistic(STATE_INDEX, "State", "Initialized");
	}

	/**
	 * {@inheritDoc}
	 */
	public void dispose() throws OperatingModeException, TechnicalException {
		cat.info("dispose()");
	}

	/**
	 * {@inheritDoc}
	 */
	public void start() throws OperatingModeException, TechnicalException {
		// Cleared before the thread is created so a service stopped earlier can be started again
		// and its run loop does not exit at once.
		stopThread = false;
		try {
			String name = config.getString("NAME");
			String extension = config.getString("extension");
			// The thread name joins the NAME and extension values with a dot; a missing value
			// appears as "null" in the name.
			thread = new Thread(this, name + "." + extension);
			thread.setPriority(Thread.NORM_PRIORITY);
			thread.start();

		} catch (Error e) {
			cat.error("Error in service start", e);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public void stop() throws OperatingModeException, TechnicalException {

		// The flag is set before the interrupt so a loop woken by the interrupt sees the stop
		// request.
		stopThread = true;
		if (thread != null)
			thread.interrupt();

		cat.info("stop()");
	}

	/**
	 * {@inheritDoc}
	 */
	public void add(Object key, Object value) {
		// Assumes any existing entry under key is an IMultiData; another IData type causes a
		// ClassCastException.
		IMultiData val = (IMultiData) config.getData(key);
		if (val == null) {
			val = new MultiData();
			config.setData(key, val);
		}
		// The value is used as its own sub key, so adding the same value twice keeps one entry.
		val.setObject(value, value);
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean contains(Object key, Object value) {
		IData val = config.getData(key);
		if (val == null)
			return false;

		// A plain IData is compared by equals on its object, so a null stored object throws
		// instead of returning false.
		if (val instanceof IMultiData) {
			if (((IMultiData) val).getObject(value) != null) {
				return true;
			}
			return false;
		} else {
			return (val.getObject().equals(value));
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public void remove(Object key, Object value) {

		// A missing key is logged and ignored; an entry that is not an IMultiData fails the cast.
		IMultiData val = (IMultiData) config.getData(key);

		if (val == null) {
			cat.error("removeValue, key " + key + " doesn't exist");
			return;
		}
		val.remove(value);
	}

	/**
	 * {@inheritDoc}
	 */
	public Object getObject(Object key) {
		return getConfig().getObject(key);
	}

	/**
	 * {@inheritDoc}
	 */
	public void setObject(Object key, Object value) {
		getConfig().setObject(key, value);
	}

	/**
	 * {@inheritDoc}
	 */
	public Object getObject(Object key, Object subKey) {
		IMultiData val = (IMultiData) config.getData(key);
		if (val == null)
			return null;

		return val.getObject(subKey);

	}

	/**
	 * {@inheritDoc}
	 */
	public void setObject(Object key, Object subKey, Object value) {
		IMultiData val = (IMultiData) config.getData(key);
		if (val == null) {
			val = new MultiData();
			config.setData(key, val);
		}
		val.setObject(subKey, value);
	}

	/**
	 * {@inheritDoc}
	 */
	public IData getData(Object key) {
		return config.getData(key);
	}

	/**
	 * {@inheritDoc}
	 */
	public void setData(Object key, IData value) {
		config.setData(key, value);
	}

	/**
	 * {@inheritDoc}
	 */
	public String getStringValue(String name) {
		IData data = getDataValue(name);
		if (data != null)
			return data.getString();

		return null;
	}

	/**
	 * {@inheritDoc}
	 */
	public IData getDataValue(String name) {
		// Named values live under the "VALUE" entry; when it is absent or not an IMultiData, reads
		// return null and writes are silently dropped.
		IData val = getData("VALUE");
		if (val instanceof IMultiData)
			return ((IMultiData) val).getData(name);
		return null;
	}

	/**
	 * {@inheritDoc}
	 */
	public void setStringValue(String name, String value) {
		IData val = getData("VALUE");
		if (val instanceof IMultiData)
			((IMultiData) val).setString(name, value);
	}

	/**
	 * {@inheritDoc}
	 */
	public void setDataValue(String name, IData value) {
		IData val = getData("VALUE");
		if (val instanceof IMultiData)
			((IMultiData) val).setData(name, value);
	}

	/**
	 * {@inheritDoc}
	 */
	public Map getMap() {
		return config.getMap();
	}

	/**
	 * {@inheritDoc}
	 */

	public Map getMap(Object dataPath) {
		return config.getMap(dataPath);
	}

	/**
	 * {@inheritDoc}
	 */
	public String[] getNamedValues() {
		Map val = config.getMap("VALUE");

		// Assumes every key of the VALUE map is a String; otherwise toArray throws
		// ArrayStoreException.
		if (val != null)
			return (String[]) val.keySet().toArray(new String[0]);
		else
			return new String[0];
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean propertyExists(Object key) {
		if (config.getObject(key) != null)
			return true;

		return false;
	}

	/**
	 * Store a statistic information indexed on int, it must insure that a
	 * minimum number of statistic will be supported
	 * 
	 * @param index
	 *            The index of the statistic, overwrite the existing one.
	 * @param itemName
	 *            The name of the statistic, this will be the key displayed to
	 *            adapter which decided to fetch the statistics.
	 * @param itemValue
	 *            The value of the statistic
	 */
	public void addStatistic(int index, String itemName, String itemValue) {
		// Indexes at or above STATISTICS_MAX_NUMBER (10) are silently ignored; a negative index
		// throws ArrayIndexOutOfBoundsException. setConfig must have run first.
		if (index < STATISTICS_MAX_NUMBER) {
			((String[][]) config.getObject(STATISTICS_TAG))[index][0] = itemName;
			((String[][]) config.getObject(STATISTICS_TAG))[index][1] = itemValue;
		}
	}

	/**
	 * Fill in the error code in the status header
	 * 
	 * @param code
	 *            The error code to return to the adapter.
	 */
	public void setError(int code) {
		// Requires resolve() to have set the context, otherwise this throws NullPointerException.
		this.getContext().getState().setErrorCode(code);
	}

	/**
	 * Return the error code stored within the state object.
	 * 
	 * @return The error code.
	 */
	public int getError() {
		return this.getContext().getState().getErrorCode();
	}

}
