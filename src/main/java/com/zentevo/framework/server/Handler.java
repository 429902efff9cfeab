/*
 * Wraps an IService as a server-side stateful object. The lifecycle hooks forward to the service
 * and record each reached state as a statistic, and nearly all data and configuration accessors
 * pass straight through to it. Name and topic are built from the service's configuration and
 * cached in transient fields, which setConfig clears. Equality and hashing rest only on the topic.
 * Starting marks the topic for auto load. Removal takes the handler out of the server process's
 * factory and then calls a notification hook.
 */
package com.zentevo.framework.server;

import com.zentevo.data.IData;
import com.zentevo.framework.Configurator;
import com.zentevo.framework.FCHMIConfig;
import com.zentevo.framework.IHandler;
import com.zentevo.framework.IService;
import com.zentevo.framework.TFProcess;
import com.zentevo.framework.TechnicalException;
import com.zentevo.operatingmode.OperatingModeException;
import com.zentevo.operatingmode.SimpleStatefulObject;
import com.zentevo.template.AbstractService;

import java.util.Map;

import org.apache.log4j.Category;

public class Handler extends SimpleStatefulObject implements IHandler {

  private final static Category cat = Category.getInstance(Handler.class.getName());

  private static final long serialVersionUID = 10000L;

  /**
   * These fields are transient, so they are not serialized. The cached strings are rebuilt on
   * first use after they become null.
   */
  protected transient IService service;
  private transient String nameWithExtension = null;
  private transient String topic= null;

  public Handler () {
    super();
  }

  /**
   * The handler hands itself to the service through resolve as soon as the service is assigned.
   */
  protected Handler(IService service) {
    super();
    this.service = service;
    service.resolve(this);
  }

  /**
   * Starts the handler and marks its topic for auto load.
   */
  public synchronized void start() throws TechnicalException, OperatingModeException {
    super.start();
    // The auto-load flag is written only when it is not already set for this topic.
    if (! FCHMIConfig.isAutoLoad(getTopic())) {
    	FCHMIConfig.setAutoLoad(getTopic(),true);
    }
  }

  public synchronized void stop() throws TechnicalException, OperatingModeException {
    super.stop();
  }

  public final IHandler getContext() {
    return this;
  }

  /**
   * Name built as NAME.extension from the service config.
   */
  public final String getName() {
    // Example: NAME "pump" and extension "pcx" give "pump.pcx". The value is computed once and
    // reused until setConfig clears it.
    if (nameWithExtension==null)
      this.nameWithExtension = service.getConfig().getObject("NAME")+"."+service.getConfig().getObject("extension");
    return nameWithExtension;
  }

  public String getTopic() {
    if (topic==null) {
      String name = service.getConfig().getString("NAME");
      // Only the text before the first dot is kept. Example: NAME "pump.pcx" with type "service"
      // gives topic "service.pump", and "a.b.c" keeps only "a".
      int dot = name.indexOf(".");
      // Strip the extension
      if (dot != -1) {
        name = name.substring(0,dot);
      }
      topic= service.getConfig().getString("type")+"."+name;
    }
    return topic;
  }

  public synchronized IService getService() {
    return service;
  }

  /**
   *
   * @param service
   * @param newConfig : applied after resolve
   */
  public synchronized void setService (IService service, Configurator newConfig) throws TechnicalException, OperatingModeException {
    // The new service is resolved against this handler before newConfig is applied, so the
    // configuration lands on an already resolved service.
    this.service = service;
    if(service != null) {
      service.resolve(this);
    }
    if(newConfig != null) {
      service.setConfig(newConfig);
    }
  }


  public void resolve(IHandler handler) {
  }


  public void save() {
    // Persists the handler through the container of the current process.
    TFProcess.getProcess().getContainer().save(this);
  }

  /**
   * Design time mode is taken from the server process.
   */
  public final boolean isDesignTime() {
    // Design-time mode always follows the server process, and setDesignTime below ignores its
    // argument.
    return ServerProcess.getServerProcess().isDesignTime();
  }

  /**
   * Initializes the service, if one is set.
   */
  protected final void doInit() throws OperatingModeException, TechnicalException {
    try{
      // A NullPointerException raised inside init or addStatistic fails the init, so the handler
      // does not count as initiated.
      if (service != null) {
        // The "Initiated" statistic is recorded only if init returns normally. A null service
        // skips both steps.
        service.init();
        service.addStatistic(AbstractService.STATE_INDEX,"State","Initiated");
      }

    } catch (java.lang.NullPointerException npe) {
      throw new TechnicalException(npe);
    }
  }

  protected final void doDispose() throws OperatingModeException, TechnicalException {
    // A ClassCastException thrown while disposing is swallowed, so dispose still completes.
    try{
      if (service != null) {
        service.dispose();
      }
    } catch (java.lang.ClassCastException cce) {
    }
  }

  /**
   * Do nothing for the Handler
   */
  public void setDesignTime(boolean designTime) {
  }

  /**
   * Unlike doInit there is no null check here, so a service must be set before start. A
   * ClassCastException is swallowed as in doDispose.
   */
  protected final void doStart() throws OperatingModeException, TechnicalException {
    try {
      service.start();
      service.addStatistic(AbstractService.STATE_INDEX,"State","Started");
    } catch (java.lang.ClassCastException cce) {
    }

  }

  protected void doRemove() throws TechnicalException, OperatingModeException {
    ((ServerProcess)TFProcess.getProcess()).getFactory().remove(this);
    modificationNotify();
  }

  protected final void doStop() throws OperatingModeException, TechnicalException {
    try {
      // The "Stopped" statistic is recorded only if the service stop returns normally.
      service.stop();
      service.addStatistic(AbstractService.STATE_INDEX,"State","Stopped");
    } catch (java.lang.ClassCastException cce) {
    }
  }

  /**
   * Called after the handler has been removed; does nothing here.
   * @exception TechnicalException
   */
  protected void modificationNotify() throws TechnicalException {
  }

  public synchronized void reset() throws TechnicalException, OperatingModeException {
    super.reset();
  }

  protected void preStart() throws TechnicalException, OperatingModeException {
    super.preStart();
  }

  public int hashCode () {
    // The hash comes from the topic, matching equals, so handlers with the same type and base name
    // collide in hashed collections.
    return this.getTopic().hashCode();
  }

  public boolean equals (java.lang.Object obj) {
    // Any Handler subclass with an equal topic compares equal, whatever its service.
    if (!(obj instanceof Handler)) {
      return false;
    } else
      return ((Handler) obj).getTopic().equals(this.getTopic());
  }

  public Configurator getConfig() {
    return service.getConfig();
  }

  /**
   * Applies the settings into the handler (into the service)
   */
  public void setConfig (Configurator config) {
    service.setConfig(config);
    // Reset the topic
    topic = null;
    nameWithExtension = null;

  }

  public void addStatistic(int stat, String stateParameter, String value) {
    // This and every accessor below forward directly to the service with no null check.
    service.addStatistic(stat,stateParameter,value);
  }

  public void add(Object key, Object value) {
    service.add(key,value);
  }

  public void remove(Object key, Object value) {
    service.remove(key,value);
  }

  public boolean contains (Object key, Object value) {
    return service.contains(key,value);
  }

  public Object getObject(Object key) {
    return service.getObject(key);
  }

  public void setObject(Object key, Object value) {
    service.setObject(key,value);
  }

  public void setObject (Object key, Object index, Object value) {
    service.setObject(key,index,value);
  }

  public IData getData(Object key) {
    return service.getData(key);
  }

  public void setData(Object key, IData value) {
    service.setData(key, value);
  }

  public String getStringValue (String identifier) {
    return service.getStringValue(identifier);
  }

  public IData getDataValue(String identifier) {
    return service.getDataValue(identifier);
  }

  public void setStringValue (String identifier, String value) {
    service.setStringValue(identifier,value);
  }

  public void setDataValue(String identifier, IData value) {
    service.setDataValue(identifier, value);
  }

  public String[] getNamedValues() {
    return service.getNamedValues();
  }

  public Map getMap() {
    return service.getMap();
  }

  public Map getMap(Object key) {
    return service.getMap(key);
  }

  public void setBlockValue(String[] identifiers, String[] values) {
    service.setBlockValue(identifiers, values);

  }
    
}
