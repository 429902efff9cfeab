package com.prinofen.util.control;

import com.zentevo.data.IData;

import java.util.ArrayList;

import org.apache.log4j.Category;

/** 
 * Basic implementation of the INetworkEntity interface.
 */
public class NetworkEntity implements INetworkEntity
{

	/**Driver object */
	protected transient IDriver m_Driver = null;
	/**Protocol object */
	private transient IProtocol m_Protocol = null;

	 
	/**Address of the entity */
	private transient String m_Adress = "";
	/**Parameter used to construct a connection*/
    private transient String m_ConnectParam = "";
    /**Name of the driver used by this entity*/
    private transient String m_DriverName = ""; //Driver name
    /**Protocol name used by this entity*/
    private transient String m_ProtocolName = ""; //Protocol name
    /**Connection handle */
    protected transient Object m_Handle = null;
    
    /**basic message */
    protected transient IMessage skeleton = null;
    
    /**list of read requests*/
    private transient IMessage[] m_ReadRequest = null;
    
    /**Max allowed time between a call and its response*/
    protected transient int mTimeOut = 7;
    
    static Category cat =
                                Category.getInstance(NetworkEntity.class.getName());
    
    /*
	 * Constructors
	 */
	public NetworkEntity(String address, String driverName,
		String protocolName, String driverConnectParameter)
	{
		super();
		m_Adress = address;
		m_DriverName = driverName;
		m_ProtocolName = protocolName;
        m_ConnectParam = driverConnectParameter;
	}
	
	public NetworkEntity()
	{
        super();
	}
	

	public synchronized void connect()
	{
		if( m_Driver == null )
			init();
		
		// The handle and skeleton are assigned before they are checked, so on failure the fields
		// still hold the null values and IsConnected stays false.
		m_Handle = m_Driver.Connect( m_Adress, m_ConnectParam );
		skeleton = m_Driver.getMessage( m_Handle, m_Adress );
		
		if (m_Handle == null)
		{
			cat.error (" Network Entity connection failed null handle");
			throw new RuntimeException("Connection to driver failed");
		}
		if (skeleton == null)
		{	
			cat.error (" Network Entity connection failed getmessage failed " + m_Adress);
			throw new RuntimeException("getMessage() method failed");
		}
			
	}
	
	
    /**
     * Creates the driver and protocol only when absent, so repeated calls keep the instances
     * already built.
     */
    public synchronized void init()
    {
    	if( m_Driver == null )
    	{
    		m_Driver = DriverProtocolFactory.getDriver( m_DriverName );
    	}
    	
    	if( m_Protocol == null )
    	{
    		m_Protocol = DriverProtocolFactory.getNewProtocol( m_ProtocolName );
    	}
    }
    
    
	public synchronized void disconnect( )
	{
		// The finally block clears the handle, skeleton and read list even when the driver's
		// Disconnect throws, leaving the entity marked disconnected.
		try {
			if( m_Handle != null )
				m_Driver.Disconnect( m_Handle );
		}
		finally {
			m_Handle = null;
			skeleton = null;
			m_ReadRequest=null;
		}
	}
    
	
	
	public void setTimeOut( int time )
	{
		mTimeOut = time;
	}
	
	public void setAddress( String addr )
	{
		m_Adress = addr;
	}
	
	public void setDriverConnectParameter( String param )
	{
		m_ConnectParam = param;
	}
	
	public void setDriverName( String name )
	{
		m_DriverName = name;
	}
	
	public void setProtocolName( String name )
	{
		m_ProtocolName = name;
	}
	
	
	
	
	public int getTimeOut( )
	{
		return mTimeOut;
	}
	
	
	public String getAddress( )
	{
		return m_Adress;
	}
	
	public IDriver getDriver( )
	{
		return m_Driver;
	}
	
	public String getDriverConnectParameter( )
	{
		return m_ConnectParam;
	}
	
	public String getDriverName( )
	{
		return m_DriverName;
	}
	
	public Object getHandle( ) throws ControlException
	{
		return m_Handle;
	}
	
	public IProtocol getProtocol( )
	{
		return m_Protocol;
	}
	
	public String getProtocolName( )
	{
		return m_ProtocolName;
	}
	
	public boolean IsConnected( )
	{
		if ( m_Handle != null )
			return true;
		return false;
	}
	
	
	
	public synchronized IData read(String address) throws ControlException 
	{
		if( ! IsConnected() )
		{
			connect();
		}
		
		
		// The address text is parsed by the protocol's own parser into a control; the protocol
		// builds its read requests from the skeleton obtained at connect time and decodes the
		// responses into the control's value, as when the control is polled.
		Control control = new Control( address, address );
		control.init( this, null );
		OptimizedMessage[] t_msgs = getProtocol().getOptimizedMessages( new ArrayList(),
				new IControl[] { control }, skeleton, null );
		
		for( int i = 0; i < t_msgs.length; i++ )
		{
			IMessage t_msgRead = t_msgs[i].getMessage();
			getDriver().SendReceive( getHandle(),
									t_msgRead,
									mTimeOut );
			getProtocol().updateValues( t_msgs[i], t_msgRead.getResponse(), t_msgRead.getResponseLen() );
		}
		return control.getDataValue();
	}
	
	
	/**
	 * Writes the data buffers, sending as many multi requests as needed.
	 * @param pDataBuffer the buffers to write
	 * @throws ControlException
	 */
	public synchronized void writeBlock(DataBuffer[] pDataBuffer)  throws ControlException
	{
		
	    IMessage lpRcvMessage = null;
	    
        DataBuffer tbuffer[] = null;
        
        if( ! IsConnected() )
            connect( );
        
        int tFcInc = 0;
        
        // Each pass sends one multi request starting at tFcInc; the protocol reports where the
        // next pass must start, e.g. 10 buffers packed 4 per request go as 0, 4, 8 and stop at 12.
        do
        {
        
            lpRcvMessage = getProtocol( ).getMultiRequest( 
                pDataBuffer, 
                tFcInc, 
                false, 
                skeleton );
            
            tbuffer = null;
            
            // A fixed timeout of 10 is used here instead of mTimeOut.
            getDriver( ).SendReceive( getHandle( ),
                    lpRcvMessage,
                    10 //Massimo timeout per tutti i messaggi...
                    );
            
            getProtocol( ).ResponseTest( lpRcvMessage );
            
            // If the protocol does not advance this index the loop never ends.
            tFcInc = getProtocol( ).getNextDataIndex( );
            
        }
        while(  tFcInc < pDataBuffer.length  );
        
        // Assigning the parameter has no effect on the caller's array.
        pDataBuffer = tbuffer;
	}
	
	
	
	 
	public synchronized void write( IData dataObject, Address pAddr ) throws ControlException
	{
		if( ! IsConnected() )
		{
			connect();
		}
		
		IMessage lpRcvMessage = getProtocol().getMessage( pAddr, false, skeleton );
		getProtocol().setValue( lpRcvMessage, dataObject );
		
		getDriver().SendReceive( getHandle(),
								 lpRcvMessage,
								 mTimeOut );
		
		
		// Checks the response for protocol errors after the exchange, which read skips.
		getProtocol().ResponseTest( lpRcvMessage );
	}
	
	

	
}
