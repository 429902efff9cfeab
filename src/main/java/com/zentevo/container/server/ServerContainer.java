/*
 * Acts as the server-side container: doInit reads the fchmi.root property, obtains an XML
 * converter, and creates and initializes the Factory, and the later calls depend on that
 * converter. activate maps a topic to a configuration file, reads it through getConfig, fills in
 * NAME and extension, and has the process factory create and init the service. save writes a
 * handler's configurator back to its topic's file. Failures in activate, getConfig and save are
 * logged, not thrown.
 */
package com.zentevo.container.server;

import com.zentevo.container.Container;
import com.zentevo.framework.Configurator;
import com.zentevo.framework.FCHMIConfig;
import com.zentevo.framework.IHandler;
import com.zentevo.framework.IService;
import com.zentevo.framework.TFProcess;
import com.zentevo.framework.TechnicalException;
import com.zentevo.framework.server.ServerProcess;
import com.zentevo.operatingmode.OperatingModeException;
import com.zentevo.orb.IActivator;
import com.zentevo.orb.space.Topic;
import com.zentevo.ui.xml.ConfigurationParsingException;
import com.zentevo.ui.xml.IXMLConverter;
import com.zentevo.ui.xml.XMLConverterFactory;

import java.io.File;
import java.io.FileOutputStream;

import org.apache.log4j.Category;

/**
 * ServerContainer is on the server part of the VISU.
 * It owns the factory that creates the services.
 */
public class ServerContainer extends Container implements IActivator {
	private Factory factory;
	private IXMLConverter converter;
	private final static Category cat = Category.getInstance(ServerContainer.class.getName());

	public static String NAME = "servercontainer.ctn";
	public static String TOPIC = "container.servercontainer";
	
	String homeDirectory = null;

    /**
	 * Constructor for the ServerContainer class.
	 */
	public ServerContainer() throws TechnicalException {
	}

	/**
	 * Initializes the XML converter and the factory.
	 */
	public void doInit() throws OperatingModeException, TechnicalException {
		super.doInit();
		// Falls back to the current directory when fchmi.root is unset.
		homeDirectory = FCHMIConfig.getProperty("fchmi.root",".");
		try {
			// A failed lookup is only logged; initialization continues and the factory is still
			// created.
			converter = XMLConverterFactory.getImpl("com.zentevo.ui.xml.XMLConverter");
		} catch (Exception e) {
			cat.error("Error in init",e);
		}
		// create the factory
		factory = new Factory(this);
		factory.init();
	}
	public void doStart() {
	}
	/**
	 * Get the factory of the process.
	 */
	public final Factory getFactory() {
		return factory;
	}
	/*
	 * IActivator interface implementation
	 */
	public void activate(String topic) {
		try {		
			if (cat.isDebugEnabled()) {
				cat.debug("activation called : " + topic);
			}
			String fileName = Topic.fileOf(topic);			
			if (cat.isDebugEnabled()) {
				cat.debug("activation called with fileName : " + fileName);
			}
			Configurator cfg = getConfig(fileName);
			if (cfg != null) {
				// Name and extension come from the topic and file name rather than from the file,
				// and createService throws if extension is null.
				cfg.setString("NAME", Topic.nameOf(topic));
				cfg.setString("extension", Topic.extensionOf(fileName));
				// Passing false lets activation succeed even when an object with the same full
				// name exists; the call goes through the running ServerProcess factory.
				IService service = ((ServerProcess)TFProcess.getProcess()).getFactory().createService(cfg, false);
				if (service != null) {
					service.init();
				}
			}
		} catch(Exception e) {
			cat.error("",e);
		}
	}
	public Configurator getConfig(String fileName) {
		try {
			if (fileName == null) {
				return null;
			}
			Configurator cfg = converter.getConfiguratorFromFile(fileName);
			// Only files with class_name count as services, matching what createService requires;
			// for other files this returns null and activate does nothing.
			if (cfg.getString("class_name") != null) {
				return cfg;
			}
			cat.debug("File " + fileName + " not a service, tag class_name missing");
			return null;
		}
		catch (ConfigurationParsingException e) {
			// ignore
			return null;
		}
		catch(Exception e) {
			cat.error("",e);
			return null;
		}
	}
	public void save(IHandler handler) {
		// Uses the same Topic.fileOf mapping that activate reads from, so a saved configurator is
		// what the next activation of that topic loads.
		String fileName = Topic.fileOf(handler.getTopic());		
		File outFile = new File(fileName);
		try {
			FileOutputStream os = new FileOutputStream(outFile);							
			converter.writeConfiguratorToStream(handler.getConfig(), os);
			os.close();
		}
		catch (Exception e) {
			cat.error("Error in saving", e);
		}
	}
}
