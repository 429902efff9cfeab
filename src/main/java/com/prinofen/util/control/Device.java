/*
 * Keeps a device's named controls in a configuration map and groups subscribed controls into one
 * set per rate index, from 0 to mRateNumber. From each set it builds an array of OptimizedMessage
 * through the protocol when needed. Subscribe and unsubscribe calls only raise a per-rate rebuild
 * flag, and getOptimizedList does the rebuild on its next call. start() connects, runs the
 * connection exchange, validates the already-subscribed controls and registers the device with the
 * kernel once. Protocol replies come back through updateValues, and link failures are turned into
 * bad-quality publications. init() must run before any per-rate method, because it allocates every
 * per-rate array.
 */
package com.prinofen.util.control;

import com.zentevo.data.IMultiData;
import com.zentevo.data.MultiData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Category;

public class Device extends NetworkEntity
	implements IDevice, IControlPublisher
{

    /**
     * One log4j category shared by every Device instance, used for error, info and debug traces.
     */
    static Category cat = Category.getInstance(Device.class.getName());

    /**
     * Key of the configuration entry that holds ADDRESS, DRIVER, PROTOCOL, CONNECT_PARAM,
     * BASE_RATE, RATE_NUMBER and SIGNATURE.
     */
    public static final String DEVICE="Device";

    private transient IComKernel mKernel = null ;
    private transient INetworkEntity networkEntity;

    /**
     * Highest rate index, so every per-rate array has mRateNumber + 1 slots; a value of 0 leaves a
     * single slot.
     */
    private transient int		mRateNumber ;
    private transient int		mBaseRate ;
    private transient int		mCurrentRate ;

    // communication on optimize msg list need to be locked
    // controlList is used to many thread, need to be locked too.
    // mProtocol will be used by all thread, need to lock
    private transient List[]					mOptMsgPool;
    /**
     * Per rate, the message array from the last build; BuildOptimizedList replaces the whole array
     * instead of editing it.
     */
    private transient OptimizedMessage[][]	mOptimizedList;
    /**
     * Zero-length arrays that getOptimizedList returns while the device is not started.
     */
    private transient OptimizedMessage[][]	mEmptyOptimizedList;
    /**
     * Per rate, the controls currently polled; subscribe and subscribeDummy never add to index 0.
     */
    private transient Set[]		mControlList;
    private transient IControl[] mControlArray ;
    /**
     * Per-rate rebuild flags, set by init, InitConnection and the subscribe methods and cleared
     * only by BuildOptimizedList.
     */
    private transient boolean[]		         mOptMsgToBuild ;

    /**
     * Maps each control name to a MultiData whose correspondance, once set, is the Control object
     * for that name.
     */
    protected transient IMultiData      ctrlList = null ;
    /**
     * Whole device configuration; its DEVICE entry supplies the SIGNATURE used for connection and
     * message building.
     */
    protected transient IMultiData      mConfParam = null ;
    /**
     * While false, getOptimizedList hands out empty lists and newly obtained controls skip
     * validation.
     */
    private transient boolean Started = false;
    /**
     * Set by the first start(), so the kernel receives this device only once and later starts
     * connect only when the link is down.
     */
    private transient boolean OnceStarted = false;
    private transient boolean autoSubscribe = false;
    /**
     * Lets start() skip InitConnection; stop() and resetConnection() clear it so the next start
     * runs it again.
     */
    private transient boolean AlreadyConnected = false;
    public transient int CurrentMessIndex = 0;


    private transient IControlPublisher mPublisher = null;
    private transient IProtocol         mProtocol;
    private transient HashMap mModulesClass = null;

    private static final int MAX_CONTROL_MAP = 4000;
    private static final int CONTROL_CAPACITY = 1500 ;
    /**
     * Initial capacity of each per-rate control set and message pool.
     */
    private static final int OPTMSG_CAPACITY = 30 ;
    /**
     * Maximum extra Receive calls per connect message when the reply's transaction number does not
     * match the request's.
     */
    private static final int MAXSTARTRETRY = 5;
    /**
     * Static, so one getOptimizedMessages call runs at a time across all Device instances, not
     * just within one device.
     */
    private static Object SemaphoreProtocole = new Object();
    


    /**
     * Leaves mBaseRate and mRateNumber at 0, so init allocates one-slot arrays and asks for the
     * kernel with base rate 0.
     */
    public Device(String pAddress,
		  String pDriverName,
		  String pProtocolName,
		  String pDriverConnectParameter)
	{
		super(pAddress, pDriverName, pProtocolName, pDriverConnectParameter);
	    
	    ctrlList = new MultiData();
	    mConfParam =  new MultiData();
	    init();
	    mModulesClass =  new HashMap(); 
		 
    }

    public Device(int pBaseRate,
		  int pRateNumber,
		  String pAddress,
		  String pDriverName,
		  String pProtocolName,
		  String pDriverConnectParameter)
	{
		super(pAddress, pDriverName, pProtocolName, pDriverConnectParameter);
	    
	    ctrlList = new MultiData();
	    mConfParam =  new MultiData();
	    mBaseRate = pBaseRate ;
		mRateNumber = pRateNumber ;
	   	init();
		mModulesClass =  new HashMap(); 
    }


    /**
     * Calls neither init nor MultiData creation, so setParam must run before any per-rate method
     * or ctrlList access.
     */
    public Device()
	{
		
		 mModulesClass =  new HashMap(); 
    }

    // constructor and initializer
    public Device(IMultiData aDevice)
	{
	// call the full constructor by default with autosubscribe = false
	this(aDevice,false);	
    }

    /**
     * The DEVICE entry supplies the link and rate values, and CONTROLS becomes the control map.
     * init runs before the loop because subscribeDummy needs the per-rate sets. Each control name
     * gets its Control object now. With autoSub, each control is also placed in its rate set with
     * no listener. A failing name is logged and skipped.
     */
    public Device(IMultiData aDevice,boolean autoSub)
	{
		super(  ((IMultiData)aDevice.getData(DEVICE)).getString("ADDRESS"),
				((IMultiData)aDevice.getData(DEVICE)).getString("DRIVER"), 
				((IMultiData)aDevice.getData(DEVICE)).getString("PROTOCOL"), 
				((IMultiData)aDevice.getData(DEVICE)).getString("CONNECT_PARAM") );
		ctrlList           =  (IMultiData)aDevice.getData("CONTROLS");
		mBaseRate =          ((IMultiData)aDevice.getData(DEVICE)).getInt("BASE_RATE")  ;
		mRateNumber =        ((IMultiData)aDevice.getData(DEVICE)).getInt("RATE_NUMBER")  ;
		mConfParam =  		 aDevice;
		mModulesClass =  	 new HashMap();  

		autoSubscribe = autoSub;
	
		init();
	    
		java.util.Set keySet = ctrlList.getMap().keySet();
	    Iterator iter = keySet.iterator();
		
		while (iter.hasNext())
		{
			Object key = iter.next();
		    try {
					IControl control = getControl((String)key);
					if (autoSubscribe) subscribeDummy(control,control);
								
		           }
		        catch (Exception e)
		           {
					cat.error(e.getMessage()+" "+key,e);
		           }
		    	
		}

	}

    /**
     * Replaces the name map only; controls already placed in the rate sets stay there.
     */
    public void setCtrlList(IMultiData aCtrlList)
	{
		ctrlList = aCtrlList;
    }

    /**
     * The six-argument overload re-runs init, which discards all per-rate sets and built lists;
     * after that, the control map and configuration are replaced from aDevice.
     */
    public void setParam(IMultiData aDevice)
	{
	
		setParam(  ((IMultiData)aDevice.getData(DEVICE)).getInt("BASE_RATE"),
				   ((IMultiData)aDevice.getData(DEVICE)).getInt("RATE_NUMBER"), 
			       ((IMultiData)aDevice.getData(DEVICE)).getString("ADDRESS"),
				   ((IMultiData)aDevice.getData(DEVICE)).getString("DRIVER"), 
				   ((IMultiData)aDevice.getData(DEVICE)).getString("PROTOCOL"), 
				   ((IMultiData)aDevice.getData(DEVICE)).getString("CONNECT_PARAM") );
	
		ctrlList = (IMultiData)aDevice.getData("CONTROLS");

		mConfParam =  		 aDevice;

		
    }
    

    /**
     * Keeps the current rates but re-runs init, so every subscription placed in a rate set is
     * dropped.
     */
    public void setParam(String pAddress,
						 String pDriverName,
						 String pProtocolName,
						 String pDriverConnectParameter)
	{
		setAddress(pAddress);
		setDriverName(pDriverName);
		setProtocolName(pProtocolName);
		setDriverConnectParameter(pDriverConnectParameter);
		init();
	}
    
    
    public void setParam(int pBaseRate,
		  int pRateNumber,
		  String pAddress,
		  String pDriverName,
		  String pProtocolName,
		  String pDriverConnectParameter)
	{
		mBaseRate = pBaseRate ;
		mRateNumber = pRateNumber ;
		setAddress(pAddress);
		setDriverName(pDriverName);
		setProtocolName(pProtocolName);
		setDriverConnectParameter(pDriverConnectParameter);
	    init();
	}
    
    /**
     * Connects only on the first start or when the link is down. A control that fails validation
     * is logged and left in its set, so one bad address does not stop the device. Rates holding
     * controls are flagged for rebuild, as their requests may carry what the connection read
     * (the UMAS application checksum).
     */
    private void InitConnection()
	{
		// mProtocol must be set here first; ConnectionTest, getControlAddress and
		// BuildOptimizedList all use it.
		mProtocol = getProtocol();
		// send init message to PLC
		if ( !OnceStarted || !IsConnected())  connect();
		
		//Connection test
		ConnectionTest(((IMultiData)mConfParam.getData(DEVICE)).getString("SIGNATURE"));
		
		// validate controls
		synchronized(mControlList)
		  {
			// Uses <= so that rate 0 is scanned as well, although subscribe never fills it.
			for (int i = 0; i <= mRateNumber; i++)
			{
				IControl[] tmpCtrlArr = (IControl[]) mControlList[i].toArray(new IControl[0]);
				if (tmpCtrlArr.length != 0) {
					for (int j = 0; j < tmpCtrlArr.length; j++) {
						try {
							ControlValidation(tmpCtrlArr[j]) ;
							}
						catch (ControlException e) {
							cat.error(e.getMessage());
						} 
					}
					// Only non-empty rates are flagged; empty ones keep whatever flag they had.
					mOptMsgToBuild[i] = true; 
				}
			}
		  }
		
		
		// Marks the device as connected even if some controls failed validation above.
		AlreadyConnected = true;
	    
	}
    
    /**
     * The kernel is fetched only on the first call, so a later change of mBaseRate does not fetch
     * another one. Each call allocates fresh sets, pools and message arrays, losing earlier
     * subscriptions, and flags every rate for a rebuild.
     */
    public void init()
	{		        
		if (mKernel == null) mKernel = ComKernel.getDefaultComKernel(mBaseRate);
		mControlList = new Set[mRateNumber + 1] ;
	    mControlArray = new IControl[0] ;
		mOptMsgPool = new List[mRateNumber + 1];
		mOptimizedList = new OptimizedMessage[mRateNumber + 1][];
	    mEmptyOptimizedList = new OptimizedMessage[mRateNumber + 1][];
	    mOptMsgToBuild = new boolean[mRateNumber + 1] ;
	    for (int i = mRateNumber; i >= 0; i--)
		  {
		    mControlList[i] = new HashSet(OPTMSG_CAPACITY) ;
		    mOptMsgPool[i] = new ArrayList(OPTMSG_CAPACITY) ;
		    mOptimizedList[i] = new OptimizedMessage[0] ;
		    mEmptyOptimizedList[i] = new OptimizedMessage[0] ;
		    mOptMsgToBuild[i] = true ;
	    }
		super.init();
	}

    
    
    // Connection test to device
    protected void ConnectionTest(String signature)
	{
		// send connection message to device, if any
        IMessage[] t_msgs = mProtocol.getConnectMessage(skeleton);
        // A protocol with no connect messages skips the exchange but still receives
        // setConnectParam(null, signature) below.
        if ( t_msgs != null ) {
            int failCount = 0;
            int maxRetry = 0;
            for (int i = 0; i < t_msgs.length; i++) {
                // Stamps a transaction number so the reply can be matched against the request.
                if ( mProtocol.XactNumberSupported() ) mProtocol.setXactNumber(t_msgs[i]);
                m_Driver.SendReceive(m_Handle, t_msgs[i], getTimeOut());
                if ( mProtocol.XactNumberSupported() ) {
                    int tmpWaiting = mProtocol.getXactNumber(t_msgs[i].getRequest());
                    int tmpReceived = mProtocol.getXactNumber(t_msgs[i].getResponse());
                    int retryCount = 0;
                    // Each pass reads one more reply for the same message, and the post-increment
                    // allows at most MAXSTARTRETRY passes. With 5, retryCount goes from 0 to 4,
                    // giving five extra Receive calls before the check below throws.
                    for ( ; (tmpWaiting != tmpReceived) && (retryCount++ < MAXSTARTRETRY); 
                          tmpWaiting = mProtocol.getXactNumber(t_msgs[i].getRequest()),
                          tmpReceived = mProtocol.getXactNumber(t_msgs[i].getResponse()) ) {
                        cat.error("Device :"+getAddress()+" Connection error ; BAD XACT NUMBER waited:"+tmpWaiting+" received:"+tmpReceived);
                        m_Driver.Receive(m_Handle, t_msgs[i], getTimeOut());
                    }
                    if (tmpWaiting != tmpReceived) {
                          throw new ProtocolException("Device Impossible Start : BAD XACT NUMBER");
                    }
                    getProtocol().resetOnlineUpdateFlag();
                }
            }
        }
        // Hands the protocol the completed connect exchange and the configured signature for later
        // message building.
        mProtocol.setConnectParam(t_msgs,signature);
	}

  /**
   * Order matters: the connection and control validation finish before the kernel gets the device,
   * and addDevice is skipped on restarts.
   */
  public void start()
    {
	  if ( !AlreadyConnected ) InitConnection();
	  if(!OnceStarted) mKernel.addDevice(this);
      OnceStarted = true;
      Started = true;
    }

  /**
   * Does not disconnect. Clearing Started makes getOptimizedList return empty lists, and clearing
   * AlreadyConnected makes the next start run InitConnection again.
   */
  public void stop()
    {
	  Started = false;
	  AlreadyConnected = false;
    }

  
  public String[][] getStatistics()
  {
	 return mKernel.getStatistics();
  }
  
    public void setPublisher(IControlPublisher aPublisher)
    {
    	mPublisher = aPublisher; 
    }

    public IMultiData getConfParam()
    {
	return mConfParam ;
    }

    /**
     * Returns null until InitConnection has set mProtocol.
     */
    public Address getControlAddress(String pControlName)
    {
	if (mProtocol == null)
	    {
		return null ;
	    }
	return mProtocol.getParser().parse(pControlName) ;
    }

    /**
     * Reads the kernel's base rate, not mBaseRate.
     */
    public final int getBaseRate()
    {
		return mKernel.getBaseRate() ;
    }


    /**
     * pRateId must already be an index from 0 to mRateNumber. A flagged rate is rebuilt even while
     * stopped, but its built list is returned only when Started is true.
     */
    public OptimizedMessage[] getOptimizedList(int pRateId)
    {
		int rate = pRateId ;
		if (mOptMsgToBuild[rate])
	    {
			BuildOptimizedList(rate) ;
	    }
		synchronized (mOptimizedList[rate]) 
	    {
			if (Started) return mOptimizedList[rate] ;
	    }
	return mEmptyOptimizedList[rate] ;
    }

    /**
     * Holds the rate's set lock for the whole build, so subscribe calls on this rate wait. The
     * flag is cleared inside that lock, after the new array is stored.
     */
    private void BuildOptimizedList(int pRateId)
    {
		int rate = pRateId ;
		synchronized (mControlList[rate])
	    {
		if (mControlList[rate].isEmpty())
	        {
			mOptimizedList[rate] = new OptimizedMessage[0] ;
		}
		else 
		  {
			IControl[] tmpCtrlArr = (IControl[])mControlList[rate].toArray(new IControl[0]); 
			synchronized (mOptimizedList[rate])
		    {//only one message at the time
			synchronized(SemaphoreProtocole)
			{
			   // The rate's message pool is passed in together with a snapshot of the controls, so
			   // that the protocol can build the messages from it.
			   mOptimizedList[rate] = mProtocol.getOptimizedMessages(mOptMsgPool[rate], 
								 										 tmpCtrlArr,
								 										 skeleton,
								 										 ((IMultiData)mConfParam.getData(DEVICE)).getString("SIGNATURE")
				                                                         ) ;
			}
		    }
		}
	    mOptMsgToBuild[rate] =false ;
	    }
    }

    /**
     * Returns the last built array whatever Started is, and never triggers a rebuild.
     */
    public OptimizedMessage[] getCurrentOptimizedList(int pRateId)
    {
		int rate = pRateId ;
		synchronized (mOptimizedList[rate]) 
	    {
			return mOptimizedList[rate] ;
	    }
    }

    public final int getRateNumber()
    {
		return mKernel.getRateNumber() ;
    }


    
    /**
     * Checks rates mRateNumber down to 1; rate 0 is left out because subscribe never adds to it.
     */
    public boolean isEmpty()
    {
    synchronized (mControlList)
      {
		for (int i = mRateNumber; i > 0; i--)
		    if (!mControlList[i].isEmpty())
		    {
			return false ;
		    }
      }
 
	return true ;
    }

    public final void setCurrentRate(int pRateId)
    {
		return ;
    }

    /**
     * With mRateNumber 5 and mBaseRate 100, 700 maps to rate 7 and is refused, while 550 maps to 5
     * and is accepted.
     */
    public final boolean isRateValid(int pRateId)
    {
		if (getRateId(pRateId) > mRateNumber)
	    {
			return false ;
	    }
		return true ;
    }

    /**
     * Values up to mRateNumber are taken as rate ids already; larger ones are periods divided by
     * the base rate. With mRateNumber 5 and mBaseRate 100, 3 gives 3 and 300 also gives 3.
     */
    public final int getRateId(int pRateId)
    {
		if (pRateId <= mRateNumber)
	    {
			return pRateId ;
	    }
		return pRateId/mBaseRate ;
    }

    private int translateRate(int pRate)
    {
		if (pRate >= mBaseRate * mRateNumber)
	    {
			return mRateNumber ;
	    }
		return pRate/mBaseRate ;
    }
    
    /**
     * Accepts the control when the protocol gives no validation message; otherwise it does one
     * send/receive and throws ControlException on rejection. mModulesClass is passed to every
     * call, so its contents carry across controls.
     */
    private void ControlValidation(IControl ctrl)
    {
        IMessage t_msg = getProtocol().getMessageToValidate(ctrl,mModulesClass,skeleton);
        if (t_msg != null) {
            getProtocol().setXactNumber(t_msg);
            m_Driver.SendReceive(m_Handle, t_msg, getTimeOut());
            if( !getProtocol().ValidCtrl(ctrl,mModulesClass,t_msg) )
            {
                throw new ControlException("Control invalid address : "+ ctrl.getAddress());
            }
        }
    }

    /** CreateControl
    * Create control associate to the given name and 
    * on the given rate. Fails if a control with this
    * name already exists. The control is validated when
    * the device is started and then registered in the
    * control list.
    */
    public Control CreateControl(String pAddress, int pRate) throws ControlException
    {
        // Any entry under the name counts, including one made by setObject with no Control yet.
        if ( ctrlList.getData(pAddress) != null )
        {
            throw new ControlException("Control already existing : " + pAddress);
        }
        
        Control r_ctrl = new Control(pAddress,pAddress);
        // Its publisher is the external mPublisher, whereas getControl gives the controls it
        // builds this device.
        r_ctrl.init(this,mPublisher);
        
        if (isRateValid(pRate))
        {
            r_ctrl.setRateId(getRateId(pRate));
            
            // Stopped devices defer validation to InitConnection; a started one validates now, and
            // on failure the name stays unregistered.
            if (Started)
            {
                // validate the control against the protocol
                ControlValidation(r_ctrl);
            }
            // if the control is validated, we then update the internal plc structure
            // if we fail, we do not update the device controls
            MultiData tmpData = new MultiData();
            tmpData.setCorrespondance(r_ctrl);
            // The name is registered only after validation succeeds; an invalid rate throws before
            // this point, so nothing is stored.
            ctrlList.setData(pAddress,tmpData);
            return r_ctrl;
        }
        else // rate id was wrongly specified
        {
            throw new IllegalArgumentException("invalid rate value in the subscribe method : "+pRate);
        }
    }

	// returns the names of all controls known to this device
	public String [] getVariables()
	{
		return (String[]) ctrlList.getMap().keySet().toArray(new String[0]);
	}

    /**
     * Builds the Control lazily from its MultiData and caches it as the correspondance, so later
     * calls return the same object. An unknown name yields null. Caching happens before
     * validation, so a control that fails validation remains cached.
     */
    public IControl getControl(String pControl) 
    {
    	IMultiData tmpDevData = (IMultiData)ctrlList.getData(pControl);
    	if (tmpDevData == null) return null;
    	IControl tmpCorr = (IControl) tmpDevData.getCorrespondance();
    	if ( tmpCorr != null) return tmpCorr;
    	Control r_ctrl = new Control(tmpDevData); 
    	r_ctrl.init(this,this);
        tmpDevData.setCorrespondance(r_ctrl);
        if (Started)
        {
            ControlValidation(r_ctrl);
        }
    	
        return r_ctrl;
    }

    
    
    
    /** subscribe
    * subscribe to a list of variables at a given rate. For each variable,
    * the subscribe method of the control associated is called.
    */
    public synchronized void subscribe(String[] pControl, 
				       Object aListener, 
				       int pRate) throws ControlException
    {
    // Rebuild flags are gathered locally and copied at the end, and they can only be set; an error
    // on one name is logged and the loop moves on to the next.
    boolean[] tmpToBuild = new boolean[mRateNumber+1] ;
    for(int i=0;i<mRateNumber+1;i++) tmpToBuild[i]=false;
    for (int i=0;i<pControl.length;i++)
      {
	if (pControl[i]==null || pControl[i].equals("")) continue;
	IControl tmpCtrl=getControl(pControl[i]);
	try{
	if(tmpCtrl==null)
		{
	    tmpCtrl=CreateControl(pControl[i],pRate);
	    if(cat.isDebugEnabled()) cat.debug("Create Control : "+pControl[i]+"with rate :"+pRate);
		}
	if(subscribe(tmpCtrl,aListener)==true)
	  {
	    // The rate that has the new set member is flagged; the control's own rate id is used, not
	    // pRate, which matters for a control that already exists.
	    tmpToBuild[tmpCtrl.getRateId()]=true;
	  }
		if(cat.isDebugEnabled()) cat.debug("Control :"+tmpCtrl.getAddress());
	  }
	   catch (Exception e)
	     {cat.error("ERROR Creating COntrol:"+e.getMessage()); }
	}
       
       
    for (int j=0;j<mRateNumber+1;j++)
      if(tmpToBuild[j]) mOptMsgToBuild[j]=tmpToBuild[j];
    
    }

    /**
     * Unlike the array version, each failure is logged rather than thrown, and the rate is flagged
     * directly.
     */
    public synchronized void subscribe(String pControl, 
				       Object aListener, 
				       int pRate) throws ControlException
    {
	if (pControl==null || pControl.equals("")) return;
	IControl tmpCtrl=getControl(pControl);
	try
	  {
	if(tmpCtrl==null)
		{
	    tmpCtrl=CreateControl(pControl,pRate);
	    if(cat.isDebugEnabled()) cat.debug("Create Control : "+pControl+"with rate :"+pRate);
		}
	if(subscribe(tmpCtrl,aListener)==true)
	  {
	    mOptMsgToBuild[tmpCtrl.getRateId()]=true;
	    cat.debug("subscribe=true ");
            }
	  }
	catch (Exception e)
     	    {cat.error("ERROR Creating COntrol:"+e.getMessage()); } 
    }

    /** Adds the listener to the control and registers the control
     * in the list of its rate.
     * @return true if the control was newly added to the rate list
     */
 protected boolean subscribe(IControl aControl,
			     Object aListener)
    throws ControlException
    {
    synchronized (mControlList[aControl.getRateId()]) 
      {
	int rateId = aControl.getRateId();
	// Controls on rate 0 get no listener here and never enter a polled set.
	if (rateId != 0)
	  {
	    // The set is updated only when addListener returns 1.
	    if (aControl.addListener(aListener)==1)
	      {
		// With autoSubscribe, set membership belongs to subscribeDummy, so only the listener is
		// added.
		if (!autoSubscribe)
		  {
		  cat.debug("autosubs ok");
		  boolean tmpAdded = mControlList[rateId].add(aControl);
		  if(tmpAdded == true) return true;
		  }
	      }

	  }
      }
    
     cat.debug("return false, rate ID="+aControl.getRateId());
    return false;
  }
  
  /** Registers the control in the list of its rate without
   * adding a listener.
   * @return true if the control was newly added to the rate list
   */
 protected boolean subscribeDummy(IControl aControl,
			     Object aListener)
    throws ControlException
    {
    // Same locking and rate 0 exclusion as subscribe, but no listener is touched.
    synchronized (mControlList[aControl.getRateId()]) 
      {
	int rateId = aControl.getRateId();
	 if (rateId != 0)
	  {
	 	boolean tmpAdded = mControlList[rateId].add(aControl);
		if(tmpAdded == true) return true;
		  	
	      }
      }
     return false;
  }

 /**
  * With autoSubscribe, the control keeps its place in the set and false is returned, so no rebuild
  * is flagged.
  */
 protected boolean removeSubscriber(IControl aControl,
				 Object aListener)
  {
    synchronized (mControlList[aControl.getRateId()]) 
      {
	if (aControl.removeListener(aListener))
	  {
	    int rateId = aControl.getRateId();
	    if (!autoSubscribe) 
	      {
			mControlList[rateId].remove(aControl);    
			return true;
	      }
	  }
      }
    return false;
  }
 
 
  
     
  /** unSubscribe
   * For each control in the array, removes the listener from it.
   * The control is removed from the list of its rate and, if it
   * is volatile, from the control list too.
   */
  public synchronized void unSubscribe(String[] pControl, 
				       Object aListener) throws ControlException
	{
	// Same pattern as the array subscribe: flags are collected locally, only set, and each failing
	// name is logged.
	boolean[] tmpToBuild =new boolean[mRateNumber + 1];
	for (int i = 0; i < mRateNumber + 1; i++) tmpToBuild[i] = false;
	    
		for (int i = 0; i < pControl.length; i++)
		  {
		    try 
              {
		    	IControl aControl = getControl(pControl[i]);
		    	
		    	// Unknown names, and controls with no listeners, are skipped without calling
		    	// removeSubscriber.
		    	if (aControl == null || aControl.ListenersSize() == 0) continue;
		    	if (removeSubscriber(aControl,aListener))
		          {
		            tmpToBuild[aControl.getRateId()] = true;
		            // A volatile control's entry is also dropped from the name map, so its next
		            // lookup starts afresh.
		            if(aControl.isVolatil()==true) remove(pControl[i]);
		            if(cat.isInfoEnabled()) cat.info("Control :"+aControl.getAddress()+" unsubscribed by "+aListener);
		          }
		      } 
		   catch (Exception e)
		      {
		        cat.error("Unsubscribe Object :"+pControl[i]+"not valid");
		      }
		  }
		  
		  for(int i = 0; i < mRateNumber + 1; i++)
		    {
		      if(tmpToBuild[i]) mOptMsgToBuild[i] = tmpToBuild[i];
		     }
	}
  
  /**
   * Null arguments throw IllegalArgumentException; the rest mirrors the array version for a single
   * name.
   */
  public synchronized void unSubscribe(String pControl, 
				       Object aListener) throws ControlException
   {
   	if (aListener == null)
     {
	throw new IllegalArgumentException("PLC class, " +
					   "unSubscribe method, " +
					   "aSubscriber == null");
     }
    if (pControl == null)
     {
	throw new IllegalArgumentException("PLC class, " +
					   "subscribe method, " +
					   "control == null");
     }
    IControl aControl = getControl(pControl);
    if (aControl == null || aControl.ListenersSize() == 0) return;
    if (removeSubscriber(aControl,aListener))
      {
        if(aControl.isVolatil()==true) remove(pControl);
      }
  }

	
/**
 * Protocol errors are logged and rethrown; other exceptions pass through with no log entry.
 */
public void updateValues(OptimizedMessage pMsg,byte[] pBytes,int pLen) throws Exception
  {
  		try
		{
    		mProtocol.updateValues(pMsg,pBytes,pLen);
		}
		catch (ProtocolException e)
		{
			cat.error("Device updateValues: "+e);
			throw e;
		}
    }

	/**
	 * Marks every value in the built lists of rates 0..mRateNumber as bad quality.
	 */
	public void CommError(String err_msg)
	{
		for (int irate=0; irate<=mRateNumber; irate++)
		{
			for (int i=0; i<mOptimizedList[irate].length; i++)
			{
				mProtocol.PublishBadQuality(err_msg,mOptimizedList[irate][i]);
			}
		}
	}
	
	/**
	 * Does the same as CommError: each built message of every rate is published as bad quality
	 * with err_msg.
	 */
	public void signatureError(String err_msg)
    {
        for (int irate=0; irate<=mRateNumber; irate++)
        {
            for (int i=0; i<mOptimizedList[irate].length; i++)
            {
                mProtocol.PublishBadQuality(err_msg,mOptimizedList[irate][i]);
            }
        }
    }
    
	/**
	 * With no publisher set, values are dropped without a trace.
	 */
	public void publishValue(IControl aControl)
  	{
  		if (mPublisher == null) return;
  		mPublisher.publishValue(aControl);
  	}
  	
    public Object getObject(Object pControlName, Object pField)
 	{
        // Returns null when the name is unknown.
        IMultiData tmpData = (IMultiData)ctrlList.getData(pControlName);
        if (tmpData == null) return null;
        return tmpData.getObject(pField);
    }
    
    /**
     * Creates an empty entry for an unknown name; getControl can later build a Control from that
     * entry.
     */
    public void setObject(Object pControlName, Object pField, Object pValue)
 	{
        IMultiData tmpData = (IMultiData) ctrlList.getData(pControlName);
        if (tmpData == null) 
        {
        	tmpData = new MultiData();
        	ctrlList.setData(pControlName,tmpData);
        }
        tmpData.setObject(pField,pValue);
    }
    
    /**
     * Removes the name by storing null under it, leaving any rate-set membership of its control as
     * it is.
     */
    public void remove(Object pControlName)
    {
        ctrlList.setData(pControlName,null);
    }
    

	/**
	 * Clearing AlreadyConnected makes start() run InitConnection, which reconnects if the link is
	 * reported down and re-validates controls. OnceStarted stays true, so the kernel does not get
	 * the device a second time.
	 */
	public void resetConnection()
	{
		if ( ! IsConnected() )
			cat.error(" Target Connection lost, attempting to restablish");
		else
			disconnect();
		AlreadyConnected = false;
		start();
	}

} /* END OF CLASS Device */
