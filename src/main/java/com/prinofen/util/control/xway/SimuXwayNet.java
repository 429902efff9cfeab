package com.prinofen.util.control.xway;

import com.prinofen.util.control.DriverException;
import com.prinofen.util.control.IDriver;
import com.prinofen.util.control.IMessage;
import com.prinofen.util.control.Message;

import java.io.Serializable;

import org.apache.log4j.Category;

/**
 * Simulated XWay driver: no real communication takes place, the driver
 * only keeps track of its connection state.
 */
public class SimuXwayNet implements IDriver, Serializable {
	/**
	 * The logger is static, so it is never part of the serialized driver state.
	 */
	private static final Category cat = Category.getInstance(SimuXwayNet.class);
	String mAddress="203.0.113.28";
	private static final int MAX_DATA_LENGTH = 230;

	private String m_DriverParameters="XWAY_SIMULATOR";
	private boolean m_IsConnected=false;
/**
 * This method is used to connect the plc
 * @return return the connection handle (the address)
 */
public Object Connect(String address)throws DriverException{
	// The address is stored even when already connected, so a later call with a different address
	// replaces it without reconnecting.
	mAddress=address;
	if (!m_IsConnected){
		try{
			// Connecting only sets the flag, so the catch below cannot be reached through this
			// assignment.
			m_IsConnected=true;
		}
		catch (Exception error){
			cat.error("Can't connect to "+mAddress,error);
		}
	}
	// The address passed in becomes the connection handle, unlike the asynchronous simulator,
	// which returns null.
	return mAddress;
}
/**
 * This method is used to connect the plc
 * @return return the connection handle
 */
public Object Connect(String address, String parameter) throws DriverException{
	// The parameter is ignored; connecting behaves exactly as with the address alone.
	return Connect(address);
	}
/**
 * This method is used to disconnect the plc
 */
public void Disconnect(Object connectionHandle) throws DriverException{
	if (m_IsConnected){
		try{
			m_IsConnected=false;
		}
		catch (Exception error){
			cat.error("Can't disconnect",error);
		}
	}
}
/**
 * Return the length for the data of the protocol message
 * @return int always 0 for the simulator
 */
public int getDatagramLength(Object connectionHandle, String msgType){
	// Zero is returned for every handle and message type.
	return 0;
}
/**
 * This method get the default connection parameters
 * @return the default connection parameter of the driver
 */
public String[] getDefaultConnectParameters() throws DriverException{
	// Null, not an empty array, so callers must check for null before reading the parameters.
	return null;
}
/**
 * This method is used to get the parameters for the driver
 * @return the specific parameters for the connection eg: S7,PING,others
 */
public String getDriverParameters(){
	return m_DriverParameters;
}
/*
 * @see IDriver#getMessage(Object, String)
 */
public IMessage getMessage(Object connectionHandle, String msgType) {
	// Every call builds a fresh message of MAX_DATA_LENGTH (230) bytes, whatever the handle or
	// message type.
	return new Message(MAX_DATA_LENGTH);
}
/**
 * getThis method
 * @return this driver
 */
public com.prinofen.util.control.IDriver getThis(){
	return this;
}
/**
 * This method test if the driver is able to use a mechanism of  
 * asynchronous query.
 * @return false is asynchronous query is not supported,true otherwise
 */
public boolean isAsyncSupported(Object connectionHandle)throws DriverException{
	return false;
}
/**
 * This method is used to get the state of the plcCOM for this driver
 * @return true if the connection is established,false otherwise
 */
public boolean IsConnected(Object connectionHandle) {
	return m_IsConnected;
}
/**
 * Asynchronous query is not supported, always returns false
 */
public boolean Query(Object connectionHandle, IMessage msg) {
	return false;
}
/**
 * Restores the driver in a disconnected state.
 */
private void readObject(java.io.ObjectInputStream in) throws java.io.IOException, java.lang.ClassNotFoundException {
	in.defaultReadObject();
	// The connection flag is serialized but always reset here, so a deserialized driver starts
	// disconnected and reconnects on its next Receive.
	m_IsConnected=false;
}
/**
 * Simulated receive: only makes sure the driver is connected
 */
public void Receive(Object connectionHandle, IMessage msg, int timeout){	
	// Receive reconnects with the last stored address, so a driver disconnected earlier becomes
	// connected again without an explicit Connect.
	Connect(mAddress);
}
/**
 * Simulated send: nothing is sent
 * @param msg the message to send
 */
public Object Send(Object connectionHandle, IMessage msg) {
	return null;
}
/**
 * Sends the message then receives the answer.
 */
public void SendReceive(Object connectionHandle, IMessage msg, int timeout)throws DriverException{
	Send(connectionHandle,msg);
	// Send does nothing, so the only effect of this call is the reconnect done by Receive.
	Receive(connectionHandle,msg,timeout);
}
/**
 * This method set the specific parameters for the driver
 * @param s parameters for the driver
 */
public void setDriverParameters(String s){
	m_DriverParameters=s;
}
/**
 * Update Handle
 * @param address
 * @throws DriverException
 */
public void UpdateHandle(Object connectionHandle, String address)throws DriverException{
	// Only the stored address changes; the connection flag is left as it is.
	this.mAddress=address;
}
/**
 * writeObject method comment.
 */
private void writeObject(java.io.ObjectOutputStream out) throws java.io.IOException {
	out.defaultWriteObject();
}
}
