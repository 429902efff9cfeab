/*
 * Holds a service's lifecycle phase, error text, degradation text and a numeric error code, and
 * broadcasts changes to them. Most mutators store their value and then call notifyState. When the
 * source is an IService, notifyState publishes a StateEvent on the service's topic for some
 * phases, or whenever an error or degradation is set. It publishes the error code on the topic
 * plus ".SSTATUS" only when the code differs from the last one sent. The one-argument constructor
 * may also find a control object from the service's "status" data, so the code is then written to
 * it as a string too.
 */
package com.zentevo.operatingmode;

import com.zentevo.data.Data;
import com.zentevo.data.IData;
import com.zentevo.framework.IService;
import com.zentevo.framework.TFProcess;
import com.zentevo.orb.space.StateEvent;
import com.zentevo.orb.space.Topic;

import java.io.Serializable;

import org.apache.log4j.Category;

public final class State implements Serializable
{

	private static final long serialVersionUID = 10000L;
	
	protected static final Category cat = Category.getInstance(State.class.getName());

	/**
	 * Phases are ordered numerically, and isInitialized relies on that: READY (3) and every later
	 * phase count as initialized.
	 */
	public static final short CREATING = 0;
	public static final short CREATED = 1;
	public static final short INITIALIZING = 2;
	public static final short READY = 3;
	public static final short STARTING = 4;
	public static final short RUNNING = 5;
	public static final short STOPPING = 6;
	public static final short DESTROYING = 7; 
	
	private int state;
	
	/**
	 * STOPCODE and RUNCODE are not kept as set; notifyState rewrites either one to match whether
	 * the phase is RUNNING.
	 */
	public static final short STOPCODE = 0; 
	public static final short RUNCODE = 1;
	public static final short NOCODE = -1;
	
	private int errorCode = NOCODE;

  private String         error          = null;
  private boolean        republished    = false;
  /**
   * Starts equal to errorCode, so nothing goes to ".SSTATUS" until the code first changes, for
   * example when a STARTING phase promotes NOCODE to STOPCODE.
   */
  private int            lastErrorCode  = NOCODE;
  private IService plcObject   = null;
  private String         plcVariable    = null;

  private String         degradation    = null;

  /**
   * Transient, so a deserialized State has a null source, and notifyState then publishes nothing.
   */
  private transient Object   source;
	
	public State(Object source)
  {
    this(CREATED,source);

    this.source = source;
    if ( (this.source != null) && (this.source instanceof IService) )
    {
      IData data = ((IService)this.source).getData("status");
      if (data != null)
      {
        String status = data.getString();
        try
        {
        	// Any lookup failure is swallowed, which leaves plcObject null and skips every later
        	// control write.
        	plcObject = TFProcess.getProcess().getFinder().getObject( Topic.serviceTopicOfControl(status) );
        }
        catch(Exception e){}
        if (plcObject!=null)
        {
          plcVariable = Topic.controlNameOfControl(status);
        }
      }
    }
  }

  public State(int state,Object source)
  {
    this.state = state;
    this.source = source;
  }
	
  public void setValue(int value)
  {
    state = value;
    notifyState();
  }
	
  public boolean isStarted()
  {
    if (state == RUNNING)
      return true;
    else
      return false;
  }
	
  public boolean isDestroying()
  {
    if ( state == DESTROYING )
      return true;
    else
      return false;
  }
	
  public int getValue()
	{
    return state;
  }
	
  /**
   * Clears the phase, error and degradation without touching errorCode and without calling
   * notifyState, so nothing is published.
   */
  public synchronized void reset(){
    state			= CREATED;
    degradation	= null;
    error 		= null;	    
  }
	
  public boolean isInitialized()
  {
    if (state >= READY)
      return true;
    else
      return false;
  }	

  public synchronized int getErrorCode()
  {
  	return errorCode;
  }
    
  public synchronized void setErrorCode(int error)
  {
  	// Only these three codes clear the error text; any other code keeps the current text alongside
  	// it.
  	if (error == RUNCODE || error == STOPCODE || error == NOCODE)
  		this.error = null;
  	
  	errorCode = error;
  	notifyState();
  }
  public synchronized void resetError(int error)
  {
  	this.error = null;
  	errorCode = STOPCODE;
  	notifyState();
  }
  
  public synchronized boolean addError(String error)
  {
    this.error = error;
    notifyState();
    return true;
  }
  
  public synchronized boolean hasErrors()
  {
  	if (error!=null)
  		return true;
  	return false;
  }
	
  public synchronized boolean removeError(){
    error = null;
    notifyState();
    return true;
  }

  public synchronized boolean addDegradation(String degradation){
    this.degradation = degradation;
    notifyState();
    return true;
  }
  
  public synchronized boolean removeDegradation(){
    degradation = null;
    notifyState();
    return true;
  }
  
  public synchronized boolean hasDegradation(){
  	if (degradation != null)
  		return true;
  	return false;
  }

  
  public String getError(){
    return error;
  }
  
  public String getDegradation(){
    return degradation;
  }
  
  public synchronized void notifyState()
  {
    try
    {
      if (source instanceof IService)
      {
        String topic = ((IService)source).getContext().getTopic();
        StateEvent stateEvent = new StateEvent(topic);
        stateEvent.setState(this);
        
        // For example, errorCode RUNCODE with the phase STOPPING becomes STOPCODE, and STOPCODE in
        // RUNNING becomes RUNCODE.
        if ( (errorCode == STOPCODE) || (errorCode == RUNCODE) )
        {
          if (state == RUNNING)
            errorCode = RUNCODE;
          else
            errorCode = STOPCODE;
        }
        
        if ( (state == STARTING) && (errorCode == NOCODE) )
          errorCode = STOPCODE;

        // A phase such as STARTING or STOPPING, with no error or degradation set, produces no
        // StateEvent, although the code check below still runs.
        if ( (state == CREATED) || (state == READY) || 
        		 (state == RUNNING) || (state == DESTROYING) ||
        		 (error != null) || (degradation != null))
            TFProcess.getProcess().getChannel().publish(stateEvent, topic, false);

        Data status = new Data();
        // For example, lastErrorCode 0 and errorCode 1 publish 1 on "topic.SSTATUS" and store 1,
        // so a repeat call with code 1 publishes nothing.
        if (lastErrorCode != errorCode)
        {
        	status.setInt(errorCode);
        	status.setQuality(IData.QUALITY_OK);
        	TFProcess.getProcess().getChannel().publish(status, new StringBuffer(topic.toString()).append(".SSTATUS").toString());
        	if (plcObject != null && plcVariable != null && !plcVariable.equals("SSTATUS"))
        	{
            // Also replaces the error field with the code's decimal text, so hasErrors returns
            // true afterwards.
            error = Integer.toString(errorCode);
            plcObject.setStringValue(plcVariable, error);
        	}
        	lastErrorCode = errorCode;
        }
      }
    }
    catch(Exception exc)
    {
      cat.error(exc);
    }
  }
  
  /**
   * Writes the current code to the control object regardless of lastErrorCode, and publishes no
   * event.
   */
  public void resetState()
  {
    try
    {
      if ( (source instanceof IService) && 
           (plcObject != null)      && 
           (plcVariable != null)    &&
           !(plcVariable.equals("SSTATUS")) )
      {
        error = Integer.toString(errorCode);
        plcObject.setStringValue(plcVariable, error);
      }
    }
    catch(Exception exc)
    {
      cat.error(new StringBuffer("ResetState: ").append(exc).toString());
    }
  }
	
  public void setRepublished(boolean republished)
  {
  	this.republished = republished;
  }
  
  public boolean isRepublished()
  {
  	return republished;
  }

  /**
   * Unknown phase values print as UNKNOWN instead of failing.
   */
  public String toString()
  {
  	StringBuffer sb = new StringBuffer();
  	switch (this.state)
  	{
  		case State.CREATING:
  			sb.append("state is CREATING, ");
  			break;
  		case State.CREATED:
  			sb.append("state is CREATED, ");
  			break;
  		case State.INITIALIZING:
  			sb.append("state is INITIALIZING, ");
  			break;
  		case State.READY:
  			sb.append("state is READY, ");
  			break;
  		case State.STARTING:
  			sb.append("state is STARTING, ");
  			break;
  		case State.RUNNING:
  			sb.append("state is RUNNING, ");
  			break;
  		case State.STOPPING:
  			sb.append("state is STOPPING, ");
  			break;
  		case State.DESTROYING:
  			sb.append("state is DESTROYING, ");
  			break;
  		default:
  			sb.append("state is UNKNOWN, ");
  	}
  	
  	if (error == null)
  		sb.append("no error, " );
  	else
  		sb.append("error = "+error+", ");
  	
  	if (degradation == null)
  		sb.append("no degradation");
  	else
  		sb.append("degradation = "+degradation);
  	
  	return sb.toString();
  }
}
