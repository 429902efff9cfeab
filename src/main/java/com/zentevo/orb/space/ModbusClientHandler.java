package com.zentevo.orb.space;

import com.zentevo.data.IData;
import com.zentevo.framework.IService;
import com.zentevo.framework.TFProcess;
import com.zentevo.operatingmode.IStatefulObject;
import com.zentevo.orb.Registry;
import com.belsaria.modbus.notification.IModbusClientHandler;
import com.belsaria.modbus.notification.ModbusClientNotifier;
import com.belsaria.modbus.notification.ModbusMessage;
import com.belsaria.modbus.notification.Symbol;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Category;

public class ModbusClientHandler implements IModbusClientHandler
{
	private static final Category cat =
		Category.getInstance(ModbusClientHandler.class.getName());

	// Reference to ModbusLite client-side notifier
	private ModbusClientNotifier modbusClientNotifier = null;

	// Reference to our notification listener (our anonymous inner class
	// below)
	private ValueListenerSupport listener;
	
	private Map subscriptors; 

	/**
	 * Implementation of ModbusLite notification mechanism. This class is
	 * responsible for subscribing/unsubscribing to data on ModLite's behalf, and
	 * transmitting value change updates to the ModbusLite notifier.
	 *
	 * When ModbusLite wishes to subscribe to a data value update, it sends a
	 * subscribe or unsubscribe message to this handler.  Upon receiving this
	 * message, the handler will register or unregister with the ValueChannel as
	 * appropriate, which keeps track of who's interested in what. When the data
	 * value changes, we are notified via our ValueListener, and we in turn notify
	 * ModbusLite of this change via the ModbusClientNotifier object.  This
	 * completes the "Observer" pattern that begins with the ModbusLite server
	 * sending a subscription message to us.
	 *
	 * Keep in mind that the ModbusClientHandler and ModbusClientNotifier are
	 * the counterparts, respectively, of the VirtualHandler and VirtualNotifier
	 * instances on the ModbusLite server side.
	 */

	/**
	 * Constructor
	 *
	 * @param mcn	Reference to modbuslite-specified Modbus client notifier
	 */
	public ModbusClientHandler (ModbusClientNotifier mcn)
	{
		// Save reference to ModbusLite's modbus client notifier object
		this.modbusClientNotifier = mcn;

		// Create our listener instance to process change of values
		// When new value is detected call newValue (<data>, <topic>)
		listener = new ValueListenerSupport() {
				public void initValueChange(IData data, String topic) {
					newValue(data, topic);
				}
				public void valueChange(IData data, String topic) {
					newValue(data, topic);
				}
		};
	}

	/**
	 * This method is invoked by ModbusLite when it wishes to process the given
	 * notification.  The call to this method is under the following
	 * circumstances:
	 *
	 ***
	 ** SST - Set subscription
	 ** ModbusLite selectively calls this method when it wishes to subscribe to a
	 * value, and again when it wishes to unsubscribe from the value. This means
	 * ModbusLite wants to register interest (turn on/off subscription) for one
	 * or more values.
	 *
	 * @param  mm	ModbusMessage containing one or more symbols representing a
	 *		set of data value subscriptions or unsubscriptions.
	 *
	 * @return	byte[] containing return values for subscription-status change
	 *		requests--one return value per symbol in ModbusMessage.
	 *
	 *		For each byte[] element, zero  (0) indicates failure, while
	 *		non-zero (1) indicates success.
	 ***
	 ** UPD - Value update
	 * ModbusLite calls this method when it wishes to set the value of a
	 * particular datapoint.  By "datapoint", we mean a service control.
	 *
	 * @param  mm	ModbusMessage containing one or more symbols representing a
	 *		set of value update requests.
	 *
	 * @return	byte[] containing return values for value update
	 *		requests--one return value per symbol in ModbusMessage.
	 *
	 *		For each byte[] element, zero  (0) indicates failure, while
	 *		non-zero (1) indicates success.
	 ***
	 */
	public byte[] handleNotification (ModbusMessage mm)
	{
		// Any failure outside the per-symbol loops, such as a null code or null symbol array, ends
		// up here and yields a single zero byte rather than one byte per symbol.
		try {
			String code = mm.getCode();
	
			// Subscription status change requests
			if (code.equals("SST")) {
	
				// Get all symbols in the ModbusMessage
				Symbol[] s = mm.getSymbols ();
	
				// Provide one return value [byte:0/1] per symbol in ModbusMessage
				byte[] retvals = new byte[s.length];
	
				// Each symbol has its own try block, so one failed subscription marks only its own
				// slot 0 and the rest of the message is still processed.
				for (int i=0; i<s.length; i++) {
					try {
						// Goal: Receive value updates from ValueChannel.
						// Here we select a service control and request that
						// VC monitor it.  Whenever the value of the monitored data
						// changes, we are notifed of the new value.
						if (s[i].getState() == 1) {
	
							// Register to receive new data value updates and notifications
							if (cat.isDebugEnabled()) {
								cat.debug("ModbusLite subscribe " + s[i].getName());
							}
							// Every subscribe call gets a fresh ISubscriber, even for a name
							// already subscribed; each one is kept so a later unsubscribe can
							// release it.
							ISubscriber subs = TFProcess.getProcess().getChannel ().subscribe(s[i].getName(), listener);
							addSubscription(subs, s[i].getName());
						} else {
	
							// Unsubscribe
							if (cat.isDebugEnabled()) {
								cat.debug("ModbusLite unsubscribe " + s[i].getName());
							}
							// Find out the corresponding ISubscriber
							ISubscriber subscriber = removeSubscription(s[i].getName());
							// An unsubscribe for a name never subscribed is logged but still
							// reported as success, because retvals[i] is set to 1 after this
							// branch.
							if (subscriber != null)
								TFProcess.getProcess().getChannel ().unSubscribe(subscriber);
							else
								cat.error("subscriber empty!!!");
						}
	
						// This is the success code for the return array
						retvals[i] = 1;
					} catch (Exception e) {
						// Only failures in the subscribe or unsubscribe calls reach here; the slot
						// stays 0 so the caller sees which symbol failed.
						cat.error("ModBus Client Handler error: " + e);
						retvals[i] = 0;
					}
				}
				return retvals;
			} 
			// VALUE UPDATES
			else if (code.equals("UPD")) {
	
				// Get all symbols in the ModbusMessage
				Symbol[] s = mm.getSymbols ();
	
				// Provide one return value [byte:0/1] per symbol in ModbusMessage
				byte[] retvals = new byte[s.length];
	
				// A failure here stores 0 without logging, unlike the SST branch.
				for (int i=0; i<s.length; i++) {
					try {
						// Represent the data point from the notification as a TF object
						// name that can be used to find the appropriate service and
						// also references the data point's control name.
						String topicOfControl = mm.getSymbols()[i].getName();
						long value = mm.getSymbols()[i].getValue();
	
						// The service topic keeps the first two dot-separated parts of the control
						// name, for example "plc.pump1.speed" gives "plc.pump1"; names with no dot
						// give null and a failure code.
						String serviceTopic = Topic.serviceTopicOfControl(topicOfControl);
						if (serviceTopic != null) {
							IService service = (IService) Registry.getObject (serviceTopic);
							if (service != null) {
								String localHost = "localhost";
								// The cast assumes every registered IService is also an
								// IStatefulObject; if it is not, the ClassCastException is caught
								// and the slot becomes 0.
								String ns = ((IStatefulObject)service).getTopic(); 
								// Each "localhost" in the control topic is replaced by the
								// service's own name before the control name is taken from the
								// result.
								localHost = Topic.subst (topicOfControl, localHost, Topic.nameOf(ns));
								// The control name is everything after the second dot, so
								// "plc.pump1.speed" gives "speed".
								String controlNameOfControl = Topic.controlNameOfControl(localHost);	
	
								if (cat.isDebugEnabled()) {
									cat.debug("ModbusLite setStringValue " + localHost + " value : " + value);
								}
								
								// A control name is actually an attribute these days
								service.setStringValue(controlNameOfControl, Long.toString(value));
								retvals[i] = 1;
							} else {
								retvals[i] = 0;
							}
						} else {
							retvals[i] = 0;
						}
					} catch (Exception e) {
						retvals[i]=0;
					}
				}
				return retvals;
			}
			// Unknown
			else {
				// An unknown code returns one zero byte, whatever the number of symbols in the
				// message.
				cat.error("Unknow notification code " + code);
				return new byte[1];
			}
		} catch (Exception e) {
			cat.error("Error in handleNotification", e);
			return new byte[1];
		}
	}

	/**
	 *  Listener method, called whenever a service's control's data
	 *  value changes in the ModbusLite server.  This method is passed
	 *  the new value.
	 *
	 * @param  d  	Data value
	 * @param  s  	Service name and data value's control name, in the form
	 *		service.cmdname.
	 */
	private void newValue (IData d, String s)
	{
		// Each change is sent as its own one-element array.
		Symbol[] symbols = new Symbol[1];
		int type = d.getValueType ();
		Symbol symbol = null;

		// Boolean and byte values map to symbol kind 0, short to kind 1 and int to double to kind 2,
		// the kinds the ADD frame gives by size; the value is always read with getLong, including the
		// float case.
		switch (type) {
			case IData.TYPE_BOOLEAN:
			case IData.TYPE_BYTE:	// a coil read by Modbus
				symbol =  new Symbol(s, (byte)0, d.getLong());
				break;
			case IData.TYPE_SHORT:
				symbol =  new Symbol(s, (byte)1, d.getLong());
				break;
			case IData.TYPE_INT:
			case IData.TYPE_LONG:
			case IData.TYPE_FLOAT:
			case IData.TYPE_DOUBLE:
				symbol =  new Symbol(s, (byte)2, d.getLong());
				break;
			// Any other value type is dropped without notifying the client; it is only logged at
			// debug level.
			default:
				if (cat.isDebugEnabled()){
					cat.debug("Value type = " + Integer.toString(type));
				}
				return;
		}
		symbols[0] = symbol;
		modbusClientNotifier.notifyUpdate (symbols);
	}
	
	/**
	 * Adds the subscription to the subscription list
	 * @param subscriber
	 */
	void addSubscription(final ISubscriber subscriber, final String name)
	{
		// The map is created lazily without a lock, so two threads calling this at the same time
		// on the first subscription can each create a map and lose one.
		if (subscriptors == null)
			subscriptors = new HashMap(7);
		
		// Locking on the map keeps the per-name sets consistent between add and remove calls.
		synchronized (subscriptors) {
			// Several subscribers can share one name when the same name is subscribed more than
			// once.
			Set set = (Set)subscriptors.get(name);
			if (set == null) {
				set = new HashSet();
				subscriptors.put(name, set);
			}
			set.add(subscriber);
		}
	}
	
	/**
	 * Searches inside the current subscriber list to find the ISubscriber
	 * corresponding to the given name and remove it from the list if it's 
	 * contained, returns null otherwise
	 * 
	 * @param topic - The topic or subscriber name to get the subscriber of
	 * @return the ISubscriber object of the given topic or null if no subscriber found
	 */
	ISubscriber removeSubscription(final String topic)
	{
		if (subscriptors == null)
			return null;
		
		synchronized (subscriptors) {
			Set set = (Set)subscriptors.get(topic);
			if (set == null)
				return null;
			Iterator iterator = set.iterator();
			// Which subscriber is removed for a name with several entries depends on HashSet
			// iteration order, not on subscription order; an emptied set stays in the map.
			if (iterator.hasNext()) {
				ISubscriber subscriber = (ISubscriber)iterator.next();
				set.remove(subscriber);
				return subscriber;
			}
		}
		
		return null;
	}
	
}
