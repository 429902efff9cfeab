/*
 * Contract for a publish/subscribe channel that is also an IOperatingObject. It connects to a
 * server or a peer by address and port and tracks the resulting remote neighbors. It registers
 * listeners on event-name filters, publishes data under an event name, and exposes timer and
 * priority settings.
 */
package com.zentevo.orb.space;

import com.zentevo.operatingmode.IOperatingObject;

public abstract interface IChannel
    extends IOperatingObject {

    public abstract IChannelRemote connectToServer(String ip, int port);

    public abstract IChannelRemote connectPeerToPeer(String ip, int port);

    public abstract void disconnectChannel(IChannelRemote iChannelRemoteServer);

    public abstract void disconnectNeighbors();

    public abstract IChannelRemote[] getNeighbors();

    public abstract boolean isNeighbor(IChannelRemote iChannelRemote);

    /**
     * The overloads take one filter or an array, with or without a type; the returned ISubscriber
     * is the type accepted by unSubscribe(ISubscriber) and returned in the getSubscribers array.
     */
    public abstract ISubscriber subscribe(String filter, int type,
                                          AbstractListener listener);

    public abstract ISubscriber subscribe(String filter[], int type,
                                          AbstractListener listener);

    public abstract ISubscriber subscribe(String filter,
                                          AbstractListener listener);

    public abstract ISubscriber subscribe(String filter[],
                                          AbstractListener listener);

    public abstract boolean unSubscribe(ISubscriber subscriber);

    public abstract boolean unSubscribe();

    public abstract ISubscriber[] getSubscribers();

    public abstract boolean publish(Object data, String eventName);

    public abstract boolean publish(Object data, String eventName,
                                    boolean discardLost);

    public abstract void flush();

    public abstract void setTimer(long timer);

    public abstract long getTimer();

    public abstract void setPriority(int priority);

    public abstract int getPriority();

}
