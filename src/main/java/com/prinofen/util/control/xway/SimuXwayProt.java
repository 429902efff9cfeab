package com.prinofen.util.control.xway;

import com.prinofen.util.control.Address;
import com.prinofen.util.control.DataBuffer;
import com.prinofen.util.control.IControl;
import com.prinofen.util.control.IMessage;
import com.prinofen.util.control.IParser;
import com.prinofen.util.control.IProtocol;
import com.prinofen.util.control.Message;
import com.prinofen.util.control.OptimizedMessage;
import com.prinofen.util.control.ProtocolException;
import com.zentevo.data.Data;
import com.zentevo.data.IData;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;

import org.apache.log4j.Category;

/**
 * Simulated XWay protocol: values are changed locally instead of being
 * read from a device.
 */
public final class SimuXwayProt
	implements IProtocol, Serializable {

	/**
	 * Logger and counter are static, so every instance shares them.
	 */
	static Category cat;
	/**
	 * Transient: after deserialization the parser is not rebuilt, so getParser returns null unless
	 * the constructor ran.
	 */
	private transient IParser parser;
	protected final static int MAX_ASYNC_SEND = 4;	
	final protected static int MAX_WAIT_CHANGE_VALUE=10;
	/**
	 * Shared countdown across all instances and all messages; values change once every
	 * MAX_WAIT_CHANGE_VALUE (10) updateValues calls in total, not per message.
	 */
	static int toSend;

/**
 * SimuXwayProt constructor comment.
 */
public SimuXwayProt() {
	super();
	parser = new UniteAnalyser();
}
static{
	cat=Category.getInstance(com.prinofen.util.control.xway.SimuXwayProt.class.getName());
	toSend=SimuXwayProt.MAX_WAIT_CHANGE_VALUE;
}
/**
 * Creates the initial IData matching the data type of the address
 * @param address the parsed address
 * @return the initial IData
 */
public IData getIData(Address address)
	throws ProtocolException{
	IData v=new Data();
	AddressUnite a=(AddressUnite)address;
	// A quantity above one gives a zero-filled array of that length; a single value starts at
	// false for booleans and 1 for numbers.
	if (a.getQuantity()>1){
		switch (a.getDatatype()){  
			// These codes come from getDatatype(), which differs from the type field used in
			// updateValues, so the two switches use different numbers.
			case 0 :
				v.setBooleanArray(new boolean[a.getQuantity()]);
				break;
			case 4 :
				v.setShortArray(new short[a.getQuantity()]);
				break;
			case 8 :
				v.setIntArray(new int[a.getQuantity()]);
				break;
			case 12 :
				v.setFloatArray(new float[a.getQuantity()]);
				break;
			case 16 :
				v.setByteArray(new byte[a.getQuantity()]);
				break;
			default :
				// An unknown data type fails here instead of returning an empty IData.
				throw new ProtocolException(com.prinofen.util.control.ProtocolException.BAD_ADDRESS);
		}
	}
	else{
		switch (a.getDatatype()){  
			case 0 :
				v.setBoolean(false);
				break;
			case 4 :
				v.setShort((short)1);
				break;
			case 8 :
				v.setInt(1);
				break;
			case 12 :
				v.setFloat(1);
				break;
			case 16 :
				v.setByte((byte)1);
				break;
			default :
				throw new ProtocolException(com.prinofen.util.control.ProtocolException.BAD_ADDRESS);
		}
	}
	return v;
}
/**
 * Returns an empty message for the address
 * @return a new message
 */
public IMessage getMessage(Address address, boolean read,IMessage m)
	throws ProtocolException{
	return new com.prinofen.util.control.Message();
}
public IMessage getSignMessage(Address address, boolean read, String signCode, IMessage m)
	throws ProtocolException{
	return new Message();
}
/**
 * This method will be used just after a connection success
 * The default behaviour is to return null,
 * If IMessage are returned, then they will be sent just after the connection
 * @return the IMessage to send after connection success
 */
public IMessage[] getConnectMessage(IMessage msg){
	return null;
}
/**
 * This method is used to allow the connection on a given parameter
 * It will be sent with the IMessages return by previous function
 * If no IMessage is returned, this method will never been call
 * @param string connection parameter
 */
public void setConnectParam(IMessage[] msgs,String param){
	
}
/*
 * @see IProtocol#getMessageToValidate(IControl, HashMap, IMessage)
 */
public IMessage getMessageToValidate(IControl element, HashMap controls, IMessage msg) throws ProtocolException {
	return null;
}
/**
 * This method test if the control is valid to send
 * @param control IControl
 * @return boolean always true for the simulator
 */
public boolean ValidCtrl(IControl control, HashMap controls, IMessage message) throws ProtocolException{
	return true;
}
/**
 * This method get the OptimizedMessage for a set of addresses element 
 * @param addressesElt IControl[] : set of addressesElt
 * @return OptimisedMessage : a single optimized message holding all the elements
 */
public OptimizedMessage[] getOptimizedMessages(
	List controlsRemaining,
	IControl[] addressesElt,
	IMessage allocatedMessage,
	String accessMode) throws ProtocolException{
	// Always exactly one optimized message holding every element, whatever the remaining controls
	// or access mode.
	OptimizedMessage or[] = new OptimizedMessage[1];
	OptimizedMessage opt = new OptimizedMessage();
	opt.setMessage(new Message());
	try{
		// On failure the error is only logged, and the returned array still holds a single null
		// entry.
		opt.addElt(addressesElt,addressesElt.length);
		or[0]=opt;
	}
	catch (Exception e){
		cat.error("PLC COM classes",e);
	}
	return or;
}
/**
 * Gets the parser at a global level
 * @return the parser
 */
public com.prinofen.util.control.IParser getParser() {
	return parser;
}
/**
 * Simulates new values: every MAX_WAIT_CHANGE_VALUE calls, numbers are
 * incremented and booleans inverted
 * @param a OptimizedMessage
 * @param buffer byte[]
 * @param wordsOrder int
 * @throws ProtocolException
 */
public void updateValues(OptimizedMessage a, byte[] buffer, int wordsOrder)throws ProtocolException{
	IControl controls[] = a.getEltList();
	// Counts down on every call, even when the message holds no controls.
	toSend--;
	if (toSend<=0){
		// Example: with the counter at 1 it drops to 0, is reset to 10, and the values change on
		// this call; the next nine calls change nothing.
		toSend=SimuXwayProt.MAX_WAIT_CHANGE_VALUE;
		for (int i=0;i<controls.length;i++){
			IControl control = controls[i];
			AddressUnite address=(AddressUnite)control.getParsedAddress();
			IData d=control.getDataValue();
			// Quality is set to 1 before the switch, and the default branch sets it back to 0 for
			// an unknown type.
			d.setQuality(1);
			// Every control is marked changed before its type is checked, including one with an
			// unknown type.
			control.setChanged();
				// The switch is on the public type field, not on getDatatype() as in getIData.
				switch(address.type){
					case 4:	// byte
						if(address.getQuantity()==1){
							// Byte and short increments wrap on overflow, so 127 becomes -128.
							d.setByte((byte)(d.getByte()+1));
						}
						else{
							byte datas[] = d.getByteArray();
							// The loop runs to the address quantity, so the stored array must be
							// at least that long.
							for (int j=0;j<address.getQuantity();j++){
								datas[j]++;
							}
							d.setByteArray(datas);
						}
						break;
					case 5:
					case 6:	// boolean
						if(address.getQuantity()==1){
							d.setBoolean(!d.getBoolean());
						}
						else{
							boolean datas[] = d.getBooleanArray();
							for (int j=0;j<address.getQuantity();j++){
								datas[j]=!datas[j];
							}
							d.setBooleanArray(datas);
						}	
						break;
					case 8:	// int
						if(address.getQuantity()==1){
							d.setInt(d.getInt()+1);
						}
						else{
							int datas[] = d.getIntArray();
							for (int j=0;j<address.getQuantity();j++){
								datas[j]++;
							}
							d.setIntArray(datas);
						}	
						break;
					case 7:	// short
						if(address.getQuantity()==1){
							d.setShort((short)(d.getShort()+1));
						}
						else{
							short datas[] = d.getShortArray();
							for (int j=0;j<address.getQuantity();j++){
								datas[j]++;
							}
							d.setShortArray(datas);
						}
						break;
					case 9:	// float
						if(address.getQuantity()==1){
							d.setFloat(d.getFloat()+1);
						}
						else{
							float datas[] = d.getFloatArray();
							for (int j=0;j<address.getQuantity();j++){
								datas[j]=datas[j]+1;
							}
							d.setFloatArray(datas);
						}					
						break;
					default:
						d.setQuality(0);
						cat.error(" SIMUL: ProtocolException.BAD_ADDRESS");
				}
				// A negative wordsOrder updates the values without firing any change notification.
				if (wordsOrder>=0 && control.isChanged())
					control.firePropertyChange();
			}
	}
}
/**
 * This method test if the data value have already been set or
 * if it is waiting for network scan
 */
public void ResponseTest (IMessage responseMessage)
 throws com.prinofen.util.control.ProtocolException{}
public boolean TestReadOperationReturnCode(byte[] rdhdr){
	return true;
}
/**
 * This method manage the setting value
 */
public synchronized void  setValue (IMessage responseMessage, IData value) throws ProtocolException{
}
/**
 * This method define the transaction number on the object
 * @param responseMessage the object that contains the response msg
 */
public void setXactNumber(IMessage msg[]) throws ProtocolException{
}
/**
 * This function return the transaction number on the object
 * @param responseMessage the object that contains the response msg
 * @return a integer which represent the transaction Number
 */
public int getXactNumber(IMessage msg)throws ProtocolException{
	return 0;
}
/**
 * This function return the transaction number from a byte array
 * @param responseMessage the object that contains the response msg
 * @return a integer which represent the transaction Number
 */
public int getXactNumber(byte[] Header) throws ProtocolException{
	return 0;
}
/**
 * This method define the transaction number on the object
 * @param responseMessage the object that contains the response msg
 */
public void setXactNumber(IMessage msg)throws ProtocolException{
}
/**
 * Reset on-line update flag
 */
public void resetOnlineUpdateFlag(){
}
public String getType() {
	return "SimuXWay";
}

public int getMaxAsyncMessage() throws ProtocolException{
	return MAX_ASYNC_SEND;
}
/*
 * @see IProtocol#XactNumberSupported()
 */
public boolean XactNumberSupported() throws ProtocolException {
	// Reports support even though both getXactNumber methods always return 0 and both
	// setXactNumber methods do nothing.
	return true;
}
public void PublishBadQuality(String errorString,OptimizedMessage opt){}
/**
 * This method allow using optimization trough Short Buffer
 * @return null, not supported by the simulator
 * @param controls DataBuffer[] The list of the addresses.
 * @param indexForNext int The next idx in the controls table.
 */
public IMessage getMultiRequest(DataBuffer[] controls,int indexForNext,boolean read,IMessage msg){
	return null;
}
/**
 * optimization by request
 * @return int 
 */
public int getNextDataIndex() {
	// no request carries the buffers: none is left for a next one
	return Integer.MAX_VALUE;
}
}
