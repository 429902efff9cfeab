package com.zentevo.orb.space;

import com.zentevo.data.IData;

import java.util.HashSet;
import java.util.Set;

/**
 * Listener of data values: it tells the first value of a topic, and a value republished on
 * subscription, from a later change of that value.
 */
public abstract class ValueListenerSupport extends AbstractListener {

	/** Topics for which a value has already been received. */
	private final Set knownTopics = new HashSet();

	/**
	 * Called with the first value received on a topic, or with a republished value.
	 * @param data the value
	 * @param topic the topic
	 */
	public abstract void initValueChange(IData data, String topic);

	/**
	 * Called with each later value of a topic.
	 * @param data the value
	 * @param topic the topic
	 */
	public abstract void valueChange(IData data, String topic);

	/**
	 * Hands an IData to initValueChange if it is the first one of its topic or a republished one,
	 * else to valueChange. Other messages are ignored.
	 */
	public void notify(Object message, String topic) {
		// Other messages return here, before their topic is marked as known.
		if (!(message instanceof IData)) {
			return;
		}
		IData data = (IData) message;
		boolean first;
		// The set is a plain HashSet; the lock lets concurrent notify calls add safely, and add is
		// true only once per topic.
		synchronized (knownTopics) {
			first = knownTopics.add(topic);
		}
		if (first || data.isRepublished()) {
			initValueChange(data, topic);
		} else {
			valueChange(data, topic);
		}
	}
}
