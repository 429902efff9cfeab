package com.zentevo.orb.space;

import com.zentevo.framework.TechnicalException;

/**
 * Remote interface of a channel, registered under "channel.channel": how one channel links to
 * another, forwards its events and relays subscriptions. Method numbers are those of
 * IChannelRemote_Skeleton's methodInfo table.
 */
public interface IChannelRemote {

	/**
	 * Links the channel at the given ORB address as a neighbor (1000).
	 * @param host host IP of the calling channel's ORB
	 * @param port port of the calling channel's ORB
	 * @throws TechnicalException if the connection back to the caller fails
	 */
	void __connect(String host, int port) throws TechnicalException;

	/**
	 * Drops the neighbor at the given ORB address (1001).
	 */
	void __disconnect(String host, int port);

	/**
	 * Receives a serialized queue of events from a neighbor (1002); one-way, no status is sent
	 * back.
	 * @param serializedData the serialized event queue
	 */
	void remotePublish_OneWay(byte[] serializedData);

	/**
	 * Removes a remote subscriber's subscriptions (1003).
	 * @param subscriber the subscriber
	 * @param topics the topics to unsubscribe
	 * @param local true when called by the local channel
	 */
	void __unsubscribeToCtrlObj(ISubscriber subscriber, String[] topics, boolean local);

	/**
	 * Subscribes a remote subscriber to data topics (1004).
	 * @param topics the topics
	 * @param mode subscription mode
	 * @param subscriber the subscriber, with the host and port of its ORB
	 * @param local true when called by the local channel
	 */
	void __subscribeToDataObj(String[] topics, int mode, ISubscriber subscriber, boolean local);
}
