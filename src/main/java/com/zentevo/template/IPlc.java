package com.zentevo.template;

import com.zentevo.orb.space.ISubscriber;

/**
 * A service that reads the data points of a PLC and publishes their values to the subscribers
 * of the channel.
 */
public interface IPlc {

  /**
   * Starts the publication of data points to a subscriber.
   *
   * @param dataPointNames names of the data points (controls) of the PLC; an empty name is
   *                       skipped
   * @param mode the subscription mode of the channel
   * @param subscriber the subscriber to publish to
   */
  void subscribe(String[] dataPointNames, int mode, ISubscriber subscriber);

  /**
   * Ends the publication of data points to a subscriber.
   *
   * @param subscriber the subscriber
   * @param names names of the data points
   */
  void unSubscribe(ISubscriber subscriber, String[] names);
}
