package com.zentevo.orb.space;

import com.zentevo.operatingmode.State;

import java.io.Serializable;

/**
 * Event published on a service's topic when its state changes.
 */
public class StateEvent implements Serializable {

	/**
	 * Fixed, so serialized events stay readable across compatible class changes.
	 */
	private static final long serialVersionUID = 10000L;

	/** Topic of the service whose state changed. */
	private final String topic;

	/** The new state. */
	private State state;

	/**
	 * @param topic topic of the service whose state changed
	 */
	public StateEvent(String topic) {
		// The topic is fixed at construction; the state stays null until setState is called.
		this.topic = topic;
	}

	/**
	 * @param state the new state
	 */
	public void setState(State state) {
		this.state = state;
	}

	/**
	 * @return the new state
	 */
	public State getState() {
		return state;
	}

	/**
	 * @return topic of the service whose state changed
	 */
	public String getTopic() {
		return topic;
	}
}
