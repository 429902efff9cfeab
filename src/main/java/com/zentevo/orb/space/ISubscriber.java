package com.zentevo.orb.space;

import java.io.Serializable;

/**
 * A subscription to one or more topics, sent by value to the remote channel, which learns from it
 * the ORB host and port of the subscriber's process.
 */
public interface ISubscriber extends Serializable {

	/**
	 * @return host of the subscriber's ORB
	 */
	String getHost();

	/**
	 * @return port of the subscriber's ORB
	 */
	int getPort();

	/**
	 * @return the subscribed topics, may be null
	 */
	String[] getTopics();

	/**
	 * Hands an event to the subscriber's listener if the topic is subscribed.
	 * @param message the event
	 * @param topic the topic it was published on
	 */
	void notify(Object message, String topic);
}
