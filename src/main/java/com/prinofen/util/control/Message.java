package com.prinofen.util.control;

import org.apache.log4j.Category;

/** 
 * Simple implementation of the IMessage interface
 */
public class Message implements IMessage
{
	
	private byte[]	m_Request;
	private int		m_RequestSize 		= 0;
	private byte[]	m_Response;
	private int		m_ResponseSize 		= 0;
	private String	m_MsgErr 			= null;
	private INetworkEntity m_Entity; 
	private transient Object parsedAddress = null;
	private int m_timeout = 0;
	private boolean m_ReadMode = true;
	/**
	 * Volatile so pending state set by one thread is seen by others without locking on this
	 * message.
	 */
	private volatile boolean m_IsPending;
	private volatile boolean m_ReceivePending=true;
	private	volatile boolean m_UpdatePending=false;
	
	static Category cat =
          		Category.getInstance(Message.class.getName());
	
	

	/**
	 * Default constructor.
	 */
	public Message( )
	{
		super();
	}

	
	
	/**
	 * Constructor.
	 * @param msgSize the maximum buffer size for messages
	 */
	public Message( int msgSize )
	{
		super();
		
		// Both buffers start at msgSize bytes and the lengths equal the full capacity, so a new
		// message reports msgSize as both request and response length until set otherwise.
		m_Request = new byte[ msgSize ];
		m_Response = new byte[ msgSize ];
		m_RequestSize = m_Request.length;
		m_ResponseSize = m_Response.length;
	}

	
	
	/**
	 * Copy constructor.
	 * @param msg a message used as model to build a new one.
	 */
	public Message( IMessage msg )
	{
		super();
		
		// The buffers are cloned, so the copy never shares byte arrays with the model; the entity
		// is shared by reference and read mode, pending flags and error text start fresh.
		m_Request  = (byte[]) msg.getRequest( ).clone( );
		m_Response = (byte[]) msg.getResponse( ).clone( );
		m_RequestSize = msg.getRequestLen( );
		m_ResponseSize = msg.getResponseLen( );
		m_Entity = msg.getNetworkEntity( );
		m_timeout = msg.getTimeOut( );
	}

	
	
	/**
	 * Returns the error message associated to the latest request
	 * @return the error message
	 */
	public String getMsgError( )
	{
		return m_MsgErr;
	}
	
	
	
	public INetworkEntity getNetworkEntity( )
	{
		// Returns null whatever setNetworkEntity stored, so callers of this class cannot get the
		// entity back through this getter.
		return null;
	}



	/**
	 * Returns an object contening the parsed address
	 * @return the parsed address
	 */
	public Object getParsedAddress()
	{
		return parsedAddress;
	}
	
	
	
	/**
	 * Returns the content of the last request
	 * @return the request buffer
	 */
	public byte[] getRequest( )
	{
		return m_Request;
	}
	
	
	/**
	 * Returns the length of the last request
	 * @return the length
	 */
	public int getRequestLen( )
	{
		return m_RequestSize;
	}

	
	
	/**
	 * Returns the content of the last response
	 * @return the response buffer
	 */
	public byte[] getResponse( )
	{
		return m_Response;
	}

	
	
	/**
	 * Returns the length of the last response
	 * @return the length
	 */
	public int getResponseLen( )
	{
		return m_ResponseSize;
	}

	
	
	/**
	 * @see com.prinofen.util.control.IMessage#getTimeOut()
	 */
	public int getTimeOut( )
	{
		return m_timeout;
	}

	/**
	 * @see com.prinofen.util.control.IMessage#IsReadMode()
	 */
	public synchronized boolean IsReadMode()
	{
		return m_ReadMode;
	}

	
	public boolean IsPending()
	{
		return m_IsPending;
	}
	
	public void resetPending()
	{
		m_IsPending = false;
	}


	public void setPending()
	{
		m_IsPending = true;
	}


	/**
	 * Waits, at most the given time, until the receive process has been
	 * acknowledged by resetRcvPending.
	 * @param timeout the maximum wait time
	 * @throws InterruptedException also when the time is over before the acknowledgement
	 * @throws IllegalMonitorStateException
	 */
	public synchronized void waitRcvEnding( int timeout ) throws InterruptedException, IllegalMonitorStateException
	{
		try
		{
			// Waits again after a wakeup meant for the update waiter or a spurious one; the time
			// over (0: no limit, as for wait) is an error, not an end of the receive.
			long end = System.currentTimeMillis() + timeout;
			while( m_ReceivePending )
			{
				long left = end - System.currentTimeMillis();
				if( timeout != 0 && left <= 0 ) throw new InterruptedException( "timeout" );
				wait( timeout == 0 ? 0 : left );
			}
		}
		catch( Exception ex ) {
			// Any failure in the wait, including interruption, clears the flag and is rethrown as
			// InterruptedException carrying the original text.
			m_ReceivePending = false;
				throw new InterruptedException( "waitRcvEnding error" + ex );
		}
		// The flag is re-armed on every exit, so the next receive starts out pending again.
		m_ReceivePending = true;
	}
	
	
	public synchronized void resetRcvPending( )
	{
		// Acknowledging a receive arms the update phase before waking the receive waiter, so a
		// later waitUpdateEnding blocks until resetUpdatePending.
		m_UpdatePending = true;
		m_ReceivePending = false;
		// Both waiters wait on this message: all are woken, each checks its own flag.
		notifyAll( );
	}
	
	/**
	 * Waits, at most the given time, until the update process has been
	 * acknowledged by resetUpdatePending.
	 * @param timeout the maximum wait time
	 * @throws InterruptedException also when the time is over before the acknowledgement
	 * @throws IllegalMonitorStateException
	 */
	public synchronized void waitUpdateEnding( int timeout ) throws InterruptedException, IllegalMonitorStateException
	{
		try {
			// Unlike waitRcvEnding, nothing re-arms the update flag here; only resetRcvPending
			// sets it again. It waits as waitRcvEnding does.
			long end = System.currentTimeMillis() + timeout;
			while( m_UpdatePending )
			{
				long left = end - System.currentTimeMillis();
				if( timeout != 0 && left <= 0 ) throw new InterruptedException( "timeout" );
				wait( timeout == 0 ? 0 : left );
			}
		}
		catch( Exception ex ) {
			m_UpdatePending = false;
				throw new InterruptedException( "waitUpdateEnding error" + ex );
		}
	}
	
	
	
	public synchronized void resetUpdatePending( )
	{
		m_UpdatePending = false;
		notifyAll( );
	}
	
	
	
	/**
	 * Set the error message associated to the latest request
	 * @param pErrMsg the error message
	 */
	public void setMsgError( String pErrMsg )
	{
		m_MsgErr = pErrMsg;
	}


	
	/**
	 * @param object the network entity of this message
	 */
	public void setNetworkEntity( INetworkEntity object )
	{
		m_Entity = object;
	}
	
	
	
	/**
	 * Store a parsed address
	 * @param address an object represented the parsed address
	 */
	public void setParsedAddress( Object address )
	{
		parsedAddress = address;
	}
	
	
	
	/**
	 * Set the last request
	 * @param buffer the request buffer
	 */
	public void setRequest( byte[] buffer )
	{
		m_Request = buffer;
	}

	
	
	/**
	 * Set the length of the last request
	 * @param length
	 */
	public void setRequestLen( int length )
	{
		m_RequestSize = length;
	}

	
	
	/**
	 * Set the last response
	 * @param buffer the response buffer
	 */
	public void setResponse( byte[] buffer )
	{
		m_Response = buffer;
	}

	
	
	/**
	 * Set the length of the last response
	 * @param length
	 */
	public void setResponseLen( int length )
	{
		m_ResponseSize = length;
	}

	
	
	/**
	 * Set the I/O timeout value.
	 * @param t the timeout
	 */
	public void setTimeOut( int t )
	{
		m_timeout = t;
	}

	
	
	/**
	 * The message is no more in read mode all the data are write modedata
	 */
	public void resetReadMode()
	{
		m_ReadMode = false;
	}
}
