package com.zentevo.orb.space;

/**
 * Receives the events of the topics a Subscriber subscribes to.
 */
public abstract class AbstractListener {

	/**
	 * Called for each event published on a subscribed topic.
	 * @param message the published object
	 * @param topic the topic it was published on
	 */
	public abstract void notify(Object message, String topic);
}
