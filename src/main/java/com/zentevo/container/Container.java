package com.zentevo.container;

import com.zentevo.framework.IHandler;
import com.zentevo.framework.TechnicalException;
import com.zentevo.operatingmode.OperatingModeException;
import com.zentevo.operatingmode.SimpleStatefulObject;

import org.apache.log4j.Category;

/**
 * A Container contains other framework objects.
 * Inherit the Container class if you want to make your own
 * Container such as Server or Client Container.
 */
public class Container extends SimpleStatefulObject {
    private final static Category cat = Category.getInstance(Container.class.getName());

	/**
	 * Instance of the singleton.
	 */
	private static Container singleton = null;

	public static String NAME = "container.ctn";
	public static String TOPIC = "container.container";


	/**
	 * Constructor for the Container class.
	 */
	public Container() throws TechnicalException {
		// Each construction replaces the singleton, so getContainer returns the most recently
		// built instance, subclasses included. It stays null until one is built.
		singleton = this;
	}

	protected void doInit() throws OperatingModeException, TechnicalException {}

    protected void doDispose() throws OperatingModeException, TechnicalException {}

	protected void doStart() {}

	protected void doStop() {}
	/**
	 * Return the last created container.
	 */
	public final static synchronized Container getContainer() {
		return singleton;
	}
	/**
	 * Save the given handler.
	 * Not implemented here.
	 */
	public void save(IHandler handler) {
	}
	/** 
	 * Returns the descriptive string of the container. 
	 */
	public String toString() {
		return getName();
	}
	/**
	 * Returns the name of the class
	 */    
	public String getName() {
		// Subclasses override getName and getTopic to return their own static NAME and TOPIC.
		return NAME;
	}
	/**
	 * Returns the topic of the Object.
	 */
	public String getTopic() {
		return TOPIC;
	}
}
