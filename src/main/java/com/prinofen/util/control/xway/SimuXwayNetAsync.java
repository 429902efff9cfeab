package com.prinofen.util.control.xway;

import com.prinofen.util.control.DriverException;
import com.prinofen.util.control.IDriver;
import com.prinofen.util.control.IMessage;

import java.io.Serializable;

import org.apache.log4j.Category;

/**
 * Simulated XWay driver supporting asynchronous queries: no real
 * communication takes place.
 */
public class SimuXwayNetAsync implements IDriver, Serializable {
	/**
	 * This logger is an instance field and not transient, so it is written with the driver on
	 * serialization.
	 */
	private Category cat = Category.getInstance(getClass());

	private String m_DriverParameters="XWAY_SIMULATOR";
	private boolean m_IsConnected=false;
	/**
	 * Static, so all instances share one send time: a Send on any driver delays Query answers on
	 * every other driver.
	 */
	private static long lastTime;
	String address="203.0.113.28";

/**
 * This method is used to connect the plc
 * @return return the connection handle
 */
public Object Connect(String address)throws DriverException{
	this.address=address;
	if (!m_IsConnected){
		try{
			// Recorded only when the state changes from disconnected to connected, so a first
			// Query within 50 ms of connecting returns false.
			lastTime=System.currentTimeMillis();
			m_IsConnected=true;
		}
		catch (Exception error){
			cat.error("Can't connect to "+this.address,error);
		}
	}
	// The address is the connection handle, as with the synchronous simulator.
	return this.address;
	}
/**
 * This method is used to connect the plc
 * @return return the connection handle
 */
public Object Connect(String address, String parameter)throws DriverException{
	return Connect(address);
}
/**
 * This method is used to disconnect the plc
 */
public void Disconnect(Object handle) throws DriverException{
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
public int getDatagramLength(Object h, String msgType){
	return 0;
}
/**
 * This method get the default connection parameters
 * @return the default connection parameter of the driver
 */
public String[] getDefaultConnectParameters() throws DriverException{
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
public IMessage getMessage(Object h, String msgType) {
	// A message of the synchronous simulator's size.
	return new com.prinofen.util.control.Message(230);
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
public boolean isAsyncSupported(Object h)throws DriverException{
	return true;
}
/**
 * This method is used to get the state of the plcCOM for this driver
 * @return true if the connection is established,false otherwise
 */
public boolean IsConnected(Object h) {
	return m_IsConnected;
}
/**
 * Simulated query: the answer is ready once 50 ms have passed since
 * the last send
 */
public boolean Query(Object handle, IMessage msg) {
	// Reconnects first, so a query on a disconnected driver connects it again.
	Connect(address);
	// Example: a Send at time 1000 makes Query return false until time 1050 and true from then on.
	if (System.currentTimeMillis()-lastTime<50)
		return false;
	else
		return true;
}
/**
 * Restores the driver in a disconnected state.
 */
private void readObject(java.io.ObjectInputStream in) throws java.io.IOException, java.lang.ClassNotFoundException {
	in.defaultReadObject();
	// The connection flag is serialized but always reset here; lastTime is static and is not
	// restored.
	m_IsConnected=false;
}
/**
 * Simulated receive: nothing to do
 */
public void Receive(Object handle, IMessage msg, int timeout){

}
/**
 * Simulated send: only records the send time
 * @param msg the message to send
 */
public Object Send(Object handle, IMessage msg) {
	Connect(address);
	// Each send restarts the 50 ms wait seen by Query.
	lastTime=System.currentTimeMillis();
	return new Integer(0);
}
/**
 * Simulated send and receive: only makes sure the driver is connected
 */
public void SendReceive(Object handle, IMessage msg, int timeout)throws DriverException{
	// Nothing is sent or received here, and lastTime is not updated, so Query timing is
	// unaffected.
	Connect(address);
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
public void UpdateHandle(Object h, String address)throws DriverException{
	this.address=address;
}
/**
 * writeObject method comment.
 */
private void writeObject(java.io.ObjectOutputStream out) throws java.io.IOException {
	out.defaultWriteObject();
}
}
