package com.zentevo.template;

import com.prinofen.util.control.Device;
import com.prinofen.util.control.IControl;
import com.prinofen.util.control.IControlPublisher;
import com.zentevo.data.Data;
import com.zentevo.data.IData;
import com.zentevo.data.IMultiData;
import com.zentevo.data.MultiData;
import com.zentevo.framework.FCHMIConfig;
import com.zentevo.framework.TFProcess;
import com.zentevo.framework.TechnicalException;
import com.zentevo.operatingmode.OperatingModeException;
import com.zentevo.orb.space.IChannel;
import com.zentevo.orb.space.ISubscriber;
import com.zentevo.orb.space.Topic;

import java.util.Iterator;

import org.apache.log4j.Category;

/**
 * The service of a PLC. It drives a <code>Device</code> built from the "Device" entry of its
 * configuration (ADDRESS, DRIVER, PROTOCOL, CONNECT_PARAM, BASE_RATE, RATE_NUMBER, SIGNATURE)
 * and from its "CONTROLS" entry (control name -> description), publishes each changed control
 * on the process channel under the topic of the control (the service topic followed by the
 * control name), and writes the controls to the PLC.
 * <p>
 * The device is polled in the threads of its communication kernel, so the service thread has
 * nothing to run.
 */
public class PlcService extends AbstractService implements IPlc, IControlPublisher {

	/**
	 * Logs every PLC service under this class name.
	 */
	private final static Category cat = Category.getInstance(PlcService.class.getName());

	/**
	 * The device is transient, so a deserialized service has no device until init runs again.
	 */
	private static final long serialVersionUID = 10000L;

	/** The PLC */
	private transient Device device = null;

	/**
	 * Builds the device from the configuration; a configured control is named by its key. With
	 * fchmi.autosubscribe=true in the process settings, the configured controls are polled from
	 * the start, without waiting for a subscriber.
	 */
	public void init() throws OperatingModeException, TechnicalException {
		super.init();
		// A missing or non-multi-data CONTROLS entry becomes empty, so the cast below and the
		// device always see a multi-data.
		if (!(config.getData("CONTROLS") instanceof IMultiData)) {
			config.setData("CONTROLS", new MultiData());
		}
		IMultiData controls = (IMultiData) config.getData("CONTROLS");
		for (Iterator it = controls.getMap().keySet().iterator(); it.hasNext();) {
			String name = (String) it.next();
			// Every entry of CONTROLS must itself be a multi-data; any other value fails this
			// cast.
			IMultiData desc = (IMultiData) controls.getData(name);
			// A description that gives its own NAME keeps it; only the others are named by their
			// key.
			if (desc.getString("NAME") == null) {
				desc.setString("NAME", name);
			}
		}
		try {
			// Boolean.valueOf of a missing property gives false, so polling waits for a subscriber
			// unless autosubscribe is set.
			device = new Device(config,
				Boolean.valueOf(FCHMIConfig.getProperty(FCHMIConfig.AUTOSUBSCRIBE)).booleanValue());
		} catch (RuntimeException e) {
			// Build failures arrive as runtime exceptions; they are wrapped so init fails with the
			// PLC name.
			throw new TechnicalException("PLC " + config.getString("NAME") + " not built: " + e);
		}
		// Must follow the build: publishValue is the only route from the device to the channel.
		device.setPublisher(this);
	}

	/**
	 * Connects to the PLC and hands the device to its communication kernel.
	 */
	public void start() throws OperatingModeException, TechnicalException {
		try {
			// Requires a successful init, as device stays null until then.
			device.start();
		} catch (RuntimeException e) {
			throw new TechnicalException("PLC " + config.getString("NAME") + " not started: " + e);
		} catch (LinkageError e) {
			// a native library of the driver or protocol is missing
			throw new TechnicalException("PLC " + config.getString("NAME") + " not started: " + e);
		}
		cat.info("PLC " + config.getString("NAME") + " started");
	}

	/**
	 * Stops the polling of the device.
	 */
	public void stop() throws OperatingModeException, TechnicalException {
		// Stop may follow an init that failed before the device was built.
		if (device != null) {
			device.stop();
		}
		super.stop();
	}

	/**
	 * Closes the connection to the PLC.
	 */
	public void dispose() throws OperatingModeException, TechnicalException {
		if (device != null) {
			// Polling is stopped before the connection is closed.
			device.stop();
			device.disconnect();
		}
		super.dispose();
	}

	/**
	 * Nothing to run: the device is polled by its communication kernel.
	 */
	public void run() {
	}

	/**
	 * Publishes a copy of the value of a control under the topic of the control.
	 */
	public void publishValue(IControl aControl) {
		TFProcess process = TFProcess.getProcess();
		// Outside a running process, or without a channel, nothing is published; a control without
		// a value likewise.
		IChannel channel = (process == null) ? null : process.getChannel();
		if (channel == null || aControl.getDataValue() == null) {
			return;
		}
		// The topic is the service topic, a dot, then the control name.
		String topic = Topic.of(this) + "." + aControl.getName();
		if (cat.isDebugEnabled()) {
			cat.debug("publish " + topic + " = " + aControl.getDataValue().getString()
				+ " (quality " + aControl.getDataValue().getQuality() + ")");
		}
		channel.publish(((Data) aControl.getDataValue()).clone(), topic);
	}

	/**
	 * Polls the controls for the subscriber at the rate given by the mode, and publishes the
	 * current value of each control read already, so that the subscriber has it at once.
	 */
	public void subscribe(String[] dataPointNames, int mode, ISubscriber subscriber) {
		// Subscribing first lets the device create controls for names not configured, so
		// getControl below finds them.
		device.subscribe(dataPointNames, subscriber, mode);
		for (int i = 0; i < dataPointNames.length; i++) {
			IControl control = device.getControl(dataPointNames[i]);
			// A control not yet read with QUALITY_OK is left to its first poll.
			if (control != null && control.getDataValue().getQuality() == IData.QUALITY_OK) {
				publishValue(control);
			}
		}
	}

	/**
	 * Ends the polling of the controls for the subscriber.
	 */
	public void unSubscribe(ISubscriber subscriber, String[] names) {
		device.unSubscribe(names, subscriber);
	}

	/**
	 * Returns the current value of a control, or else the named value of the service.
	 */
	public IData getDataValue(String name) {
		// Before init, or for a name that is no control, the service's own values answer.
		IControl control = (device == null) ? null : device.getControl(name);
		if (control == null) {
			return super.getDataValue(name);
		}
		return control.getDataValue();
	}

	/**
	 * Writes a value, given as text, to a control of the PLC, or else sets the named value of
	 * the service.
	 */
	public void setStringValue(String name, String value) {
		IControl control = (device == null) ? null : device.getControl(name);
		if (control == null) {
			super.setStringValue(name, value);
			return;
		}
		// The text is parsed into a clone of the current value, so it keeps the control's data
		// type and the held value is untouched.
		Data data = (Data) ((Data) control.getDataValue()).clone();
		data.setString(value);
		device.write(data, control.getParsedAddress());
	}

	/**
	 * Writes a value to a control of the PLC, or else sets the named value of the service.
	 */
	public void setDataValue(String name, IData value) {
		IControl control = (device == null) ? null : device.getControl(name);
		if (control == null) {
			super.setDataValue(name, value);
			return;
		}
		// The value is written as given, without conversion to the control's type.
		device.write(value, control.getParsedAddress());
	}

	/**
	 * Writes the values, given as text, to the controls named at the same positions.
	 */
	public void setBlockValue(String[] namedValues, String[] newvalues) {
		// newvalues must be at least as long as namedValues; extra values are ignored.
		for (int i = 0; i < namedValues.length; i++) {
			setStringValue(namedValues[i], newvalues[i]);
		}
	}
}
