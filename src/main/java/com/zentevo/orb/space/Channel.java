package com.zentevo.orb.space;

import com.prinofen.util.control.DT;
import com.prinofen.vars.VarInfo;
import com.zentevo.data.Data;
import com.zentevo.data.IData;
import com.zentevo.framework.FCHMIConfig;
import com.zentevo.framework.IHandler;
import com.zentevo.framework.TFProcess;
import com.zentevo.framework.TechnicalException;
import com.zentevo.operatingmode.IStatefulObject;
import com.zentevo.operatingmode.OperatingModeException;
import com.zentevo.operatingmode.SimpleStatefulObject;
import com.zentevo.orb.ALive;
import com.zentevo.orb.BaseProxy;
import com.zentevo.orb.ORBException;
import com.zentevo.orb.Registry;
import com.zentevo.template.IPlc;
import com.zentevo.util.Queue;
import com.zentevo.util.TargetNotify;
import com.belsaria.modbus.notification.AddressUtil;
import com.belsaria.modbus.notification.IModbusClientHandler;
import com.belsaria.modbus.notification.ModbusClientNotifier;
import com.belsaria.modbus.notification.NotificationServer;
import com.belsaria.modbus.notification.Symbol;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Category;

/**
 * <code>Channel</code> is a type of space that proposes a publish/subscribe
 * mechanism
 */

public class Channel extends SimpleStatefulObject implements IChannel, IChannelRemote, ALive
{
    /**
     * For tracking
     */

    protected static final long PERIOD_MONITORING = 10000L; // ms

    /**
     * Longest time, in ms, that the monitoring checks wait for an end-of-cycle signal from a
     * propagator before comparing its queue size with THRESHOLD_HIGH.
     */
    protected static final long TIME_OUT_PROPAGATE = 5000L; // ms

    /**
     * Count of publish calls after which publish forces a flush. It is read once at class load, so
     * the property must be present and numeric, or class initialization fails with a
     * NumberFormatException.
     */
    protected static int THRESHOLD_LOW = new Integer(FCHMIConfig.getProperty("event.queue.threshold.low")).intValue();

    /**
     * Passed to both queue constructors, and the queue size at or above which the monitoring
     * checks log a warning or an error.
     */
    protected static final int THRESHOLD_HIGH = new Integer(FCHMIConfig.getProperty("event.queue.threshold.hight")).intValue();
    /**
     * Milliseconds a client channel tolerates without an alive() call before controlTheConnection
     * publishes STATE_DISCONNECTED and drops its neighbors; 60000 when the property is absent.
     */
    private final int serverTimeout = Integer.parseInt(FCHMIConfig.getProperty("timeout.horb.server","60000"));
    /**
     * Signal id raised by the local propagator after each pass, and every 1002 events within one
     * pass, and awaited by controlLocalPropagator.
     */
    protected static final int END_CYCLE_LOCAL = 0;

    /**
     * Signal id raised by the remote propagator after each spacePropagate call and awaited by
     * controlRemotePropagator.
     */
    protected static final int END_CYCLE_REMOTE = 1;

    /**
     * Signal id that flush broadcasts to both propagator threads; each of them waits on it only
     * while its queue is empty.
     */
    private static final int FLUSH = 2;

    /**
     * Signal id that ends the monitoring thread's 10-second wait early; doStop raises it so that
     * thread sees its cleared flag at once.
     */
    protected static final int WAKEUP_MONITORING = 3;

    protected final static Category cat = Category.getInstance(Channel.class.getName());

    private static final String Version = "Version 1.0-Build 1";

    /**
     * Classes a received event queue may hold: the queue, what the channels publish (Data,
     * StateEvent) and their values; any other class rejects the whole queue.
     */
    private static final ObjectInputFilter QUEUE_FILTER = ObjectInputFilter.Config.createFilter(
            "com.zentevo.util.Queue;com.zentevo.data.Data;com.zentevo.orb.space.StateEvent;com.zentevo.operatingmode.State;"
            + "java.lang.Object;java.lang.String;java.lang.Number;java.lang.Double;!*");

    /**
     * Name of the space
     */

    public static final String NAME = "channel.chl";

    /**
     * Topic of the control service
     * 
     */
    public static final String TOPIC = "channel.channel";

    /**
     * String carried by the Data that the monitoring thread publishes on TOPIC before it drops
     * neighbors after a server timeout.
     */
    public static final String STATE_DISCONNECTED = "DISCONNECTED";

    /**
     * Counterpart string put into the Data published by publishReconnect.
     */
    public static final String STATE_RECONNECTED = "RECONNECTED";

    /**
     * Registered neighbors
     * 
     */
    protected java.util.Set neighbors;

    /**
     * Holds alternating entries, an event followed by its topic, so size()/2 is the event count.
     * publish and remotePublish_OneWay fill it, and only the local propagator thread drains it.
     */
    protected transient Queue localEventQueue;

    /**
     * Same pair layout as the local queue. It gets only events meant for other channels, and
     * spacePropagate serializes and clears it as one unit while holding its lock.
     */
    protected transient Queue remoteEventQueue;

    /**
     * Created in doInit and started in doStart; together with the other two worker threads it
     * shares this channel's queues and targetNotify.
     */
    protected transient ThreadLocalPropagator threadLocalPropagator;

    protected transient ThreadRemotePropagator threadRemotePropagator;

    protected transient ThreadMonitoringChannel threadMonitoringChannel;

    /**
     * Loop conditions read by the three worker threads. They are set before each start and cleared
     * in doStop, and each thread rechecks its flag only after it wakes.
     */
    protected transient boolean threadMonitoringChannelStart = true;

    protected transient boolean threadLocalPropagatorStart = true;

    protected transient boolean threadRemotePropagatorStart = true;

    /**
     * Maps each topic to the Set of local Subscriber objects; a topic whose set becomes empty is
     * removed. Every access locks this map.
     */
    private Map listeners; // topic -> <Subscriber>

    /**
     * Subscribers that arrived from remote channels through __subscribeToDataObj. The lock on
     * externalSubscribedTopics guards this set as well.
     */
    private Set externalSubscribers;

    /**
     * Counts remote subscriptions per full topic. publish checks containsKey to decide whether an
     * event goes to the remote queue, so a topic drops out once its count reaches zero.
     */
    private Map externalSubscribedTopics; // external.topic -> #external

    /**
     * Longest time, in ms, a propagator waits for a flush while its queue is empty; this bounds
     * delivery latency when fewer than THRESHOLD_LOW events are published.
     */
    protected long periodPublication; // ms

    protected int priorityPropagator;

    protected int priorityRemotePropagator;

    private LrmpChannel multicast;

    /**
     * Fixed by the constructor used. In multicast mode remote events go through LrmpChannel
     * instead of neighbor proxies, and no monitoring thread is started.
     */
    protected boolean isMulticastingMode = false;

    protected transient TargetNotify targetNotify;

    protected ChannelStats stats;

    /**
     * True only from doStart to doStop in unicast mode; controlTheConnection does nothing while it
     * is false.
     */
    protected boolean controlConnection = false;

    /**
     * Counts publish calls since the last forced flush. doStop resets it.
     */
    private int eventNotFlushed = 0;

    private String multicastGroup;

    private int multicastPort;

    private int multicastTTL;
    /**
     * Time of the most recent alive() call, also stamped when the monitoring thread is constructed
     * and after each timeout handling, so a timeout is measured from the latest of these.
     */
    private long lastCallAlive;
	/**
	 * These stay null unless initModbusLite runs, so doStart and doStop touch the Modbus objects
	 * only after a null check.
	 */
	private Object notificationServer = null;
	private Object modbusClientHandler = null;
	private Object modbusClientNotifier = null;


    /**
     * Space constructor
     * 
     */

    public Channel()
    {
	// Unicast mode: remote delivery relies on neighbors joined by connectPeerToPeer or
	// connectToServer.
	super();
        this.isMulticastingMode = false;
    }

    /**
     * Space constructor : multicast
     * 
     */

    public Channel(String multicastGroup, int multicastPort, int multicastTTL)
    {

	super();

        // The group, port and TTL stored below are used only when doStart creates the LrmpChannel.
        this.isMulticastingMode = true;

        this.multicastGroup = multicastGroup;
        this.multicastPort = multicastPort;
        this.multicastTTL = multicastTTL;

	cat.info("Multicast "+Version);
    }

    /**
     * Space initialization
     * 
     */

    public void doInit() throws OperatingModeException, TechnicalException
    {

	// These configuration reads have no default, so a missing event.period.publication property
	// makes doInit throw a NumberFormatException.
	periodPublication = new Integer(FCHMIConfig.getProperty("event.period.publication")).intValue();

        priorityPropagator = new Integer(FCHMIConfig.getProperty("thread.channel.priority","5")).intValue();
        priorityRemotePropagator = new Integer(FCHMIConfig.getProperty("thread.remotepropagate.priority","6")).intValue();
        this.neighbors = new HashSet(7);
        // Both queues are given THRESHOLD_HIGH, the same figure the monitoring thread uses as its
        // alarm level.
        this.localEventQueue = new Queue(THRESHOLD_HIGH);
        this.remoteEventQueue = new Queue(THRESHOLD_HIGH);
        this.targetNotify = new TargetNotify(5);
        this.listeners = new HashMap(7);
        this.externalSubscribedTopics = new HashMap(7);
        this.externalSubscribers = new HashSet(7);

        // The threads are only built here; doStart starts them. The monitoring thread's
        // constructor also stamps lastCallAlive.
        this.threadMonitoringChannel = new ThreadMonitoringChannel(this, "Monitoring channel", this);
        this.threadLocalPropagator = new ThreadLocalPropagator(this, "Local propagator");
        this.threadRemotePropagator = new ThreadRemotePropagator(this, "Remote propagator");

	// Monitoring runs at priority 7, above the configured propagator defaults of 5 and 6, so its
	// checks keep running while the propagators are busy.
	threadMonitoringChannel.setPriority(7);
	threadLocalPropagator.setPriority(priorityPropagator);
	threadRemotePropagator.setPriority(priorityRemotePropagator);


    // The Modbus bridge is set up only in a server process whose configuration has both modbuslite
    // set to true and hardware set to ETG.
    if ( TFProcess.getProcess().isServer() &&
             FCHMIConfig.getProperty("modbuslite","false").equals("true") &&
             FCHMIConfig.getProperty("hardware","").equals("ETG") )
        initModbusLite();

        // publish and propagate update these counters, and the monitoring thread computes and
        // displays them every sixth cycle.
        this.stats = new ChannelStats(true);
	cat.info("Multi unicast "+Version);
    }

    /**
     * Space dispose
     * 
     */

    public void doDispose() throws OperatingModeException, TechnicalException
    {

        // Releases what doInit built; after this, neighbors is null, which makes __connect and
        // getNeighbors return early.
        this.neighbors = null;
        this.localEventQueue.clear();
        this.remoteEventQueue.clear();
        this.targetNotify.dispose();

	// Each collection is cleared under the same lock the rest of the class uses for it, so a
	// concurrent subscribe or notify sees either the full map or an empty one.
	synchronized(listeners){

		cat.info("Do Dispose Clear");
		this.listeners.clear();

	}

	synchronized(externalSubscribedTopics){

		this.externalSubscribedTopics.clear();
		this.externalSubscribers.clear();

	}

	// Dropping the thread references does not stop running threads; their loops end only after
	// doStop clears the start flags.
	this.threadMonitoringChannel = null;
	this.threadLocalPropagator = null;
	this.threadRemotePropagator = null;
	this.stats = null;

    }

    /**
     * Space start
     * 
     */

    public void doStart() throws OperatingModeException, TechnicalException
    {

        // Unicast mode starts all three threads and enables the connection timeout check;
        // multicast mode starts the LrmpChannel and both propagators but no monitoring thread.
        if ( !isMulticastingMode )
        {
            controlConnection = true;

            this.threadMonitoringChannelStart = true;
            this.threadMonitoringChannel.start();

            this.threadLocalPropagatorStart = true;
            this.threadLocalPropagator.start();

            this.threadRemotePropagatorStart = true;
            this.threadRemotePropagator.start();
        }
        else
        {
            // The LrmpChannel gets this channel and is created on each start, so the multicast
            // settings given to the constructor apply here.
            this.multicast = new LrmpChannel(this, multicastGroup, multicastPort, multicastTTL);

            this.multicast.start();

            this.threadLocalPropagatorStart = true;
            this.threadLocalPropagator.start();

            this.threadRemotePropagatorStart = true;
            this.threadRemotePropagator.start();
        }

        try
        {
            // Registers this channel under TOPIC, the name that connectPeerToPeer, connectToServer
            // and __connect pass to Registry.connect on the other side.
            Registry.register("com.zentevo.orb.space.IChannelRemote", this, TOPIC);
        }
        catch (java.lang.ClassNotFoundException ex)
        {
            cat.error("Exception : " + ex.getMessage(), ex);
            throw new TechnicalException("Class not found com.zentevo.orb.space.IChannelRemote");
        }
        catch (ORBException ex)
        {
            cat.error("Exception : " + ex.getMessage(), ex);
            throw new TechnicalException("Registration problem : ORBException");
        }

	 // These Modbus objects exist only when doInit ran initModbusLite; otherwise they are null and
	 // are skipped.
	 if ( this.notificationServer != null )
            ((NotificationServer)notificationServer).startServer();

        if ( this.modbusClientNotifier != null )
            ((ModbusClientNotifier)modbusClientNotifier).startClient();

    }

    /**
     * Space stop
     * 
     */

    public void doStop() throws OperatingModeException, TechnicalException
    {

        // Shutdown order: stop Modbus, unregister from the ORB, unsubscribe and disconnect through
        // clear(), clear the thread flags and wake the threads, and finally empty both queues.
        if ( this.notificationServer != null )
            ((NotificationServer)notificationServer).stopServer();

        if ( this.modbusClientNotifier != null )
            ((ModbusClientNotifier)modbusClientNotifier).stopClient();


        // A failure to unregister is only logged, so the rest of the shutdown still runs.
        try
        {

	    Registry.unRegister(TOPIC);
        }
        catch (Exception e)
        {
		cat.error("Error on stopping service",e);			
        }

        // Turning this off first keeps the monitoring thread from running a timeout disconnect
        // while neighbors are being torn down.
        this.controlConnection = false;
	this.eventNotFlushed = 0;

        // Runs while the propagator threads are still looping, so the unsubscribe and disconnect
        // calls still find live neighbors.
        this.clear();

        if (!isMulticastingMode)
        {
            this.threadMonitoringChannelStart = false;

            this.threadLocalPropagatorStart = false;

            this.threadRemotePropagatorStart = false;

            // Wakes the monitoring thread from its 10-second wait so it sees its cleared flag
            // right away.
            this.targetNotify.notify(WAKEUP_MONITORING);

            // Wakes both propagators, which wait on FLUSH while idle, so they make one more pass
            // and then leave their loops.
            this.flush();
        }
        else
        {
            this.threadLocalPropagatorStart = false;

            this.threadRemotePropagatorStart = false;

            // The final flush comes before the multicast stop, so a last remote pass can still
            // send through the LrmpChannel.
            this.flush();

            this.multicast.stop();
        }

	// Events still queued at this point are dropped, not delivered.
	this.localEventQueue.clear();
	this.remoteEventQueue.clear();

    }

    /**
     * The method used to publish data on the space.
     * 
     * @param data
     *            Object
     * @param topic
     *            the topic the data is published on
     */

    public boolean publish(Object data, String topic)
    {
        // Uses checkSubscriber true, so in unicast mode an event goes remote only if some remote
        // channel subscribed to its topic.
        return publish( data, topic, true );
    }

    /**
     * Returns false only when the channel is not started. Any exception after that is logged, and
     * true is still returned.
     */
    public boolean publish(Object data, String topic, boolean checkSubscriber)
    {

        try
        {
            if (! getState().isStarted())
                return false;


            // The remote queue is used only when there is somewhere to send: a multicast group, or
            // at least one neighbor.
            if (isMulticastingMode || !neighbors.isEmpty())
            {

                // Check if this topic is known remotely
                boolean pubRemote = true;

                // Multicast mode skips the subscriber check and sends every event to the group.
                // Passing false for checkSubscriber does the same in unicast mode.
                if ( checkSubscriber && !isMulticastingMode )
                    synchronized(externalSubscribedTopics)
                    {
                        pubRemote = externalSubscribedTopics.containsKey(topic);
                    }

                if (pubRemote)
                {
                    // publishing of the queue.
                    remoteEventQueue.put(data, topic);

                    // Counted per event, while spacePropagate counts queue size / 2, because the
                    // queue holds event and topic as two entries.
                    this.stats.nbRemoteEventInput++;
                }
            }

            // Every accepted event is also delivered to local subscribers, whether or not it went
            // remote.
            localEventQueue.put(data, topic);

            this.stats.nbLocalEventInput++;

            // Forces delivery every THRESHOLD_LOW publishes instead of waiting up to
            // periodPublication. With THRESHOLD_LOW 50, the 50th publish flushes and resets the
            // count, and publishes 51 to 99 rely on the timed wait.
            eventNotFlushed++;
            if (eventNotFlushed >= THRESHOLD_LOW)
            {
                flush();
                eventNotFlushed = 0;
            }

            if (cat.isDebugEnabled())
                cat.debug(" publish with message " + data + " and topic " + topic);

        }
        catch (Exception ex)
        {
            cat.error("Exception Publishing to Subscriber: " + ex.getMessage(), ex);
        }

        return true;
    }

 /**
  * Broadcasts FLUSH, which both the local and the remote propagator wait on while their queues are
  * empty.
  */
 public void flush()
    {

        targetNotify.notifyAll(FLUSH);
    }

    /**
     * Joins a peer in both directions: the remote side is asked to connect back to this process's
     * ORB address, then this side adds the remote proxy. Returns the existing proxy, without a new
     * connection, when it is this channel or already a neighbor, and null on any failure.
     */
    public IChannelRemote connectPeerToPeer(String machineName, int portNumber)
    {

        try
        {

            IChannelRemote remoteChannel = (IChannelRemote)
                                           Registry.connect(
                                                machineName,
                                                portNumber,
                                                TOPIC,
                                                "com.zentevo.orb.space.IChannelRemote");

            if ( remoteChannel == null )
                return  null;

            // Returning early avoids a second two-way handshake with a channel already in the
            // neighbor set.
            if ( (remoteChannel.equals(this)) || this.isNeighbor(remoteChannel) )
            {
                return  remoteChannel;
            }

            // The peer runs its own __connect toward this host and port, which adds this channel
            // to the peer's neighbors.
            remoteChannel.__connect(TFProcess.getProcess().getORB().getHostIP(), TFProcess.getProcess().getORB().getPort());

            this.__connect(machineName, portNumber);

            return  remoteChannel;
        }
        catch (Exception ex)
        {
		cat.error("Error to connect to server",ex);
            return  null;
        }
    }

    /**
     * Same handshake as connectPeerToPeer, but it returns null rather than the proxy when the
     * target is this channel, and it does not check whether the target is already a neighbor.
     */
    public IChannelRemote connectToServer(String machineName, int portNumber)
    {

        try
        {

            IChannelRemote remoteChannel = (IChannelRemote)
                                           Registry.connect(
                                                machineName,
                                                portNumber,
                                                TOPIC,
                                                "com.zentevo.orb.space.IChannelRemote");

            if ( remoteChannel == null )
                return  null;

            if ( remoteChannel.equals(this) )
                return null;

            remoteChannel.__connect(TFProcess.getProcess().getORB().getHostIP(), TFProcess.getProcess().getORB().getPort());

            this.__connect(machineName, portNumber);

            return remoteChannel;
        }
        catch (Exception ex)
        {
		cat.error("Error to connect to server",ex);			
            return  null;
        }
    }

    /**
     * Connect to remote channel
     * 
     * @param otherHostIP
     *            host ip address of the space to register
     * @param otherPort
     *            host engine port of the space to provide
     * @throws TechnicalException
     *             if the connection to the remote space fails
     */
    public void __connect(String otherHostIP, int otherPort) throws TechnicalException
    {

        // Silently does nothing when the channel is not started, when neighbors is null after
        // doDispose, or when the registry returns no proxy.
        if (! getState().isStarted())
        {
            return;
        }

        if (this.neighbors != null)
        {

            // Connect to remote
            IChannelRemote remote = (IChannelRemote)
                                    Registry.connect(
                                            otherHostIP,
                                            otherPort,
                                            TOPIC,
                                            "com.zentevo.orb.space.IChannelRemote");

            if (remote == null)
            {
                return;
            }

            // Neighbors is a HashSet, so repeated connects add the proxy once only if the proxies
            // compare equal.
            synchronized (this.neighbors)
            {
                this.neighbors.add(remote);
            }
        }
    }

    /**
     * Records the call time only; the monitoring thread on a client compares it with
     * serverTimeout.
     */
    public void alive()
    {
        lastCallAlive = System.currentTimeMillis();
    }

    /**
     * Runs when a peer's disconnectChannel calls it. It removes that peer's proxy, unsubscribes
     * every external subscriber created at that host and port, and closes the registry connection.
     */
    public void __disconnect(String neighborHostIP, int neighborport)
    {

        if (this.neighbors != null)
        {
            try
            {

                // Any failure while looking up or removing the proxy is swallowed, so the
                // subscriber cleanup and the registry disconnect below still run.
                IChannelRemote remote = (IChannelRemote)
                                        Registry.connect(
                                            neighborHostIP,
                                            neighborport,
                                            TOPIC,
                                            "com.zentevo.orb.space.IChannelRemote");

                synchronized (this.neighbors)
                {
                    this.neighbors.remove(remote);
                }

            }
            catch (Exception ex)
            {
            }

        }

        ISubscriber[] subscribers = getExternalSubscribers();

        for (int i = 0; i < subscribers.length; i++)
        {
            if ((subscribers[i].getHost().equals(neighborHostIP)) &&
                    (subscribers[i].getPort() == neighborport))
            {
                // unSubscribe also removes the subscriber from the local listener map and forwards
                // the unsubscription, unlike the private overload, which only calls
                // unsubscribeToCtrlObj.
                this.unSubscribe(subscribers[i]);
            }
        }

        Registry.disconnect(neighborHostIP, neighborport, TOPIC);

    }

    /**
     * Drops a neighbor on this side only, with no call to the peer, so it is usable when the peer
     * has failed. External subscribers whose host and port match the proxy's are unsubscribed from
     * their services.
     */
    private void __disconnect( IChannelRemote toRemove )
    {

        if ( toRemove == null )
            return;

        if (this.neighbors != null)
        {

                synchronized (this.neighbors)
                {
                    this.neighbors.remove(toRemove);
                }

        }

        ISubscriber[] subscribers = getExternalSubscribers();

        for (int i = 0; i < subscribers.length; i++)
        {
            // The proxy is cast to BaseProxy to read its host and port, which is how external
            // subscribers are matched to the channel that created them.
            if ((subscribers[i].getHost().equals(((BaseProxy)toRemove).getHost())) &&
                    (subscribers[i].getPort() == ((BaseProxy)toRemove).getPort()))
            {
                this.unsubscribeToCtrlObj( subscribers[i] );
            }
        }

        Registry.disconnect( (BaseProxy) toRemove );

    }

    /**
     * Tells the neighbor to drop this channel first, then drops it locally. If the remote call
     * throws, the local removal is skipped and the exception reaches the caller.
     */
    public void disconnectChannel(IChannelRemote neighbor)
    {

	neighbor.__disconnect(TFProcess.getProcess().getORB().getHostIP(), TFProcess.getProcess().getORB().getPort());
	this.__disconnect(neighbor);

    }

   public void disconnectNeighbors()
    {
        disconnectAll();
    }

/**
 * Disconnects every neighbor from a snapshot taken beforehand. The finally block empties the
 * neighbor set even when a remote call failed partway through.
 */
public void disconnectAll()
    {

        try
        {
            IChannelRemote[] neighbors = this.getNeighbors();

            if (neighbors != null)
            {
                for (int i = 0; i < neighbors.length; i++)
                {
                    disconnectChannel(neighbors[ i]);
                }
            }

        }
        catch (Exception ex)
        {
            cat.error("disconnectAll exception " + ex, ex);
        }
        finally
        {

            // In the finally block the array declared in the try is out of scope, so this name
            // refers to the neighbor set field.
            synchronized (neighbors)
            {
                this.neighbors.clear();
            }
        }
    }

    /**
     * get the neighbors
     * 
     * @return IChannelRemote[]
     */
    public IChannelRemote[] getNeighbors()
    {
        // Returns null after doDispose. Otherwise it returns an array copied under the lock, so
        // callers can make remote calls while iterating without holding it.
        if (this.neighbors == null)
        {
            return  null;
        }
        IChannelRemote[] remotes;
        synchronized (this.neighbors)
        {
            remotes = (IChannelRemote[]) this.neighbors.toArray(new IChannelRemote[0]);
        }

	return remotes;
    }

    /**
     * check if the Channel is a neighbor
     * 
     * @param remote
     *            the channel to check for neighbor'ness
     * @return boolean
     */
    public boolean isNeighbor(IChannelRemote remote)
    {

	// Locks the set so the check cannot run while a connect or disconnect is changing it.
	synchronized(neighbors) {
            return  this.neighbors.contains(remote);
	}

    }

    /**
     * Gives a description of the space
     * 
     * @return a String describing the space
     */

    public String toString()
    {

        // Reports only the neighbor count, as 0 once neighbors has been released.
        return ("Subspace( neighbors: " + ((this.neighbors != null) ? (this.neighbors.size() + "") : "0") + " )");

    }

    /**
     * Removes all subscribers and disconnects all neighbors
     * 
     */
    public void clear()
    {
        // Unsubscribes before disconnecting so the unsubscriptions can still be forwarded to the
        // neighbors that hold them.
        unSubscribe();
        disconnectAll();
    }

    /**
     * Publishes remote notification one method call for efficiency
     * 
     * @param serializedData
     *            a serialized event queue
     */
    public void remotePublish_OneWay(byte[] serializedData)
    {
        // Entry point for queues serialized by a peer's spacePropagate. It deserializes them
        // through QUEUE_FILTER, appends them to the local queue and flushes so the local
        // propagator delivers them. It does nothing when not started; a bad payload is logged and
        // dropped.
        Queue queueRcvd = null;
        try
        {

            if (! getState().isStarted())
            {
                return;
            }

            ByteArrayInputStream bais = null;
            ObjectInputStream ois = null;

            try
            {
                bais = new ByteArrayInputStream(serializedData);
                ois = new ObjectInputStream(bais);
                // The filter has to be set before the first readObject, since ObjectInputStream
                // does not allow a filter to be set after reading has started.
                ois.setObjectInputFilter(QUEUE_FILTER);

                queueRcvd = (Queue) ois.readObject();
            }
            catch (Exception ex)
            {
		cat.error(ex.getMessage(),ex);
                return;
            }
            finally
            {
                if (ois != null)
                    ois.close();
                if (bais != null)
                    bais.close();
            }

            // Each event occupies two queue entries, so a received queue of 20 entries counts as
            // 10 events.
            this.stats.nbLocalEventInput += queueRcvd.size() / 2;

            // receiving of the queue.

            localEventQueue.put(queueRcvd);

            if (cat.isInfoEnabled())
            {

                cat.info("remotePublish_OneWay done with queue size of " + ((queueRcvd != null) ? queueRcvd.size() / 2 : 0));
                if (cat.isDebugEnabled())
                {
                    cat.debug("Queue content : " + queueRcvd + "\n");
                }
            }

            // Wakes the local propagator at once instead of leaving it in its timed wait.
            flush();
        }
        catch (Exception ex)
        {

            cat.error("remotePublish_Oneway Exception : " + ex, ex);

            // Vidage de la queue pour Èviter les messages de plus vivre...
            cat.debug("clear local event queue");
            // After any failure past deserialization, the whole local queue is emptied, including
            // events published locally and not yet delivered.
            localEventQueue.clear();

        }
    }

    /**
     * Launch the communication with neighbors if exists
     * 
     */

    protected void spacePropagate()
    {

        // Serializes the remote queue and sends it as one message. The lock covers only
        // serialization and clearing, so publishers are blocked for that time and not during the
        // network calls.
        if (remoteEventQueue.isEmpty())
        {
            return;
        }

        ByteArrayOutputStream baos = null;
        ObjectOutputStream oos = null;
        byte[] serializedData;

        try
        {
            // A new stream per call gives each message its own serialization header, which
            // remotePublish_OneWay reads back with a fresh ObjectInputStream.
            baos = new ByteArrayOutputStream();
            oos = new ObjectOutputStream(baos);

            // waiting for data transfering to network

            synchronized (remoteEventQueue)
            {

                int queueSize = remoteEventQueue.size();

                this.stats.nbRemoteEventOutput += queueSize / 2;

                try
                {

                    // The queue is cleared only after the bytes were produced; if writing fails,
                    // the events stay queued and the exception goes to the outer handler.
                    oos.writeObject(remoteEventQueue);

                    serializedData = baos.toByteArray();

                    remoteEventQueue.clear();
                }
                catch (Exception ex)
                {
                	cat.error(" spacePropagate() " +  ex);
                    throw ex;
                }

            } // End Synch

            // Each neighbor in the snapshot gets the same bytes. A neighbor whose call throws
            // anything is dropped locally, and the rest are still served.
            if (!isMulticastingMode)
            {

                IChannelRemote[] neighbors = getNeighbors();

                for (int i = 0; i < neighbors.length; i++)
                {

                    try
                    {

                        neighbors[i].remotePublish_OneWay(serializedData);
                    }
                    catch ( Throwable th )
                    {
                        cat.error("Exception on remotePublish_OneWay: " + th.getMessage());
                        this.__disconnect( neighbors[i] );
                    }
                }
            }
            else
            {
                // baos holds the same bytes as serializedData at this point; in multicast mode
                // they go to the group instead of to neighbors.
                multicast.send(baos.toByteArray());
            }
        }
        catch (Exception ex)
        {
            cat.error("Exception on serialization" + ex, ex);
        }
        finally
        {
            // Errors on close are ignored because the message has already been sent or has failed.
            try
            {

                oos.close();
                baos.close();
            }
            catch (Exception ex)
            {
            }
        }

    }

    /**
     * Copies the topic's subscriber set under the lock and notifies outside it, so a callback that
     * subscribes or unsubscribes does not change the set being iterated, and the map stays
     * unlocked during callbacks.
     */
    private void notifySubscriber(String topicToBeNotified, Object listenerData)
    {

	ISubscriber[] subscribers = null;

	synchronized (listeners)
	{
	    final Set subscribersByTopic = (Set) this.listeners.get(topicToBeNotified);

	    if (subscribersByTopic == null)
	    {
		return;
	    }

	    subscribers = (ISubscriber[]) subscribersByTopic.toArray(new ISubscriber[subscribersByTopic.size()]);
	}

	if (subscribers != null)
	{

	    for (int i = 0; i < subscribers.length; i++)
	    {
		subscribers[i].notify(listenerData, topicToBeNotified);
	    }
	}

    }

    /**
     * Drains only the number of pairs present at entry: with 6 entries it handles 3 events, and
     * events added meanwhile wait for the next pass. Each get pair yields the event and then its
     * topic.
     */
    protected void propagate()
    {

        if (localEventQueue.isEmpty())
        {
            return;
        }

        // traite l'ensemble des evenements

        int eventCount = 0;

        Object localEvent = null;

        Object localTopic = null;

        String topic = null;

        int queueSize = localEventQueue.size() / 2;

        for (int i = 0; i < queueSize; i++)
        {
            localEvent = localEventQueue.get();
            localTopic = localEventQueue.get();

            try
            {
                // A topic that is not a String is logged and treated as null.
                topic = (String) localTopic;
            }
            catch (ClassCastException ex)
            {
                topic = null;
                cat.error(
                        "unexpected type received from the local queue " + localTopic.getClass().getName());

            }

            // Skips delivery only when the topic is null and the event is not; a null event with a
            // null topic still goes to notifySubscriber.
            if (topic == null && localEvent != null)
            {
                cat.error("Topic received == null");
            }
            else
            {
                notifySubscriber(topic, localEvent);
                if (this.stats != null)
                {

                    this.stats.nbLocalEventOutput++;
                }
            }
            // After 1002 events in one pass, the thread signals END_CYCLE_LOCAL, so the monitor
            // sees progress during a long backlog. A 2500-event pass signals after events 1002 and
            // 2004, and the thread signals again when the pass ends.
            eventCount++;

            if (eventCount > 1001)
            {
                targetNotify.notify(END_CYCLE_LOCAL);
                eventCount = 0;
            }

        }

    }

    /**
     * Subscribe for events.
     * 
     */
    public ISubscriber subscribe(String topic, AbstractListener listener)
    {

        // These overloads use mode 1 and wrap a single topic in an array.
        return subscribe(topic, 1, listener);
    }


    public ISubscriber subscribe(String[] topics, AbstractListener listener)
    {

        return subscribe(topics, 1, listener);

    }

    public ISubscriber subscribe(String topic, int mode, AbstractListener listener)
    {

        String[] topics = new String[1];
        topics[0] = topic;

        return subscribe(topics, mode, listener);

    }

    public ISubscriber subscribe(String[] topics, int mode, AbstractListener listener)
    {

        // Registers one Subscriber for every non-null topic, stores it in the local listener map,
        // then forwards the subscription through subscribeToDataObj. Returns null when the channel
        // is not both started and initialized.
        if (cat.isInfoEnabled())
        {
            cat.info("Subscribe will be called, number of subscriber is : "+getSubscribers().length);
        }

        if ( ! getState().isStarted() || ! getState().isInitialized())
        {

            cat.error("Channel.subscribe() operatingModeException, bad state");
            return null;
        }

        // The subscriber carries this process's ORB host and port; __disconnect on a server
        // matches external subscribers by those values.
        Subscriber subscriber = new Subscriber(
                TFProcess.getProcess().getORB().getHostIP(),
                TFProcess.getProcess().getORB().getPort());

        for (int i = 0; i < topics.length; i++)
        {
            if (topics[i] != null)
            {

                subscriber.subscribe(topics[i]);
            }
        }

        subscriber.setListener(listener);

        // Mode local

        synchronized (listeners)
        {
            // Null topics are skipped here, as they were when the subscriber's topic list was
            // built.
            for (int i = 0; i < topics.length; i++)
            {
                if (topics[i] != null)
                {
                    Set subscribersByTopics = (Set) listeners.get(topics[i]);
                    if (subscribersByTopics == null)
                    {
                        subscribersByTopics = new HashSet();

                        this.listeners.put(topics[i], subscribersByTopics);
                    }
                    if (subscribersByTopics != null)
                    {
                        subscribersByTopics.add(subscriber);
                    }
                }
            }
        }

        // Subscribe on remote space

        subscribeToDataObj(topics, mode, subscriber);
        if (cat.isInfoEnabled())
        {
            cat.info("Subscribe called, number of subscriber is : "+getSubscribers().length);
        }

        return subscriber;
    }

    /**
     * Forwards the unsubscription, then removes the subscriber from each topic set, deleting sets
     * that become empty. Returns true for a null subscriber or one without topics, false if
     * forwarding threw, and otherwise whether the last existing topic set contained it.
     */
    public boolean unSubscribe(ISubscriber subscriber)
    {
        boolean result = false;
        boolean failed = false;

        if (cat.isInfoEnabled())
        {
            cat.info("Unsubscribe will be called, number of subscriber is : "+getSubscribers().length);
        }

        if (subscriber == null)
        {
            return  true;
        }

        String[] topics = subscriber.getTopics();

        if ((topics == null) || (topics.length == 0))
        {
            return  true;
        }

        try
        {
            // A failure here is only recorded; the finally block still removes the local entries.
            unsubscribeToCtrlObj(subscriber);
        }
        catch (Exception ex)
        {
            cat.error("Exception in unSubscribe: " + ex.getMessage(), ex);
            failed = true;
        }
        finally
        {
            // listeners is null only before doInit, and in that case there is nothing to remove.
            if (listeners == null )
                return true;

            synchronized (listeners)
            {

                for (int i = 0; i < topics.length; i++)
                {
                    Set listenersByTopics = (Set) listeners.get(topics[i]);

                    if (listenersByTopics != null)
                    {

                        result = listenersByTopics.remove(subscriber);
                        if (listenersByTopics.size() == 0)
                        {
                            this.listeners.remove(topics[i]);
                        }
                    }
                }
            }
        }

        if (failed)
            return false;

        if (cat.isInfoEnabled())
        {
            cat.info("Unsubscribe called, number of subscriber is : "+getSubscribers().length);
        }
        return  result;
    }

    /**
     * Unsubscribes each subscriber from a snapshot, and in the finally block clears the whole map
     * even when one of them failed.
     */
    public boolean unSubscribe()
    {
        try
        {
            ISubscriber[] subscribers = this.getSubscribers();

            for (int i = 0; i < subscribers.length; i++)
            {
                if ( subscribers[i] != null )
                    unSubscribe(subscribers[i]);
            }

            return true;
        }
        catch (Exception ex)
        {
            cat.error("unsubscribe exception " + ex, ex);
            return false;
        }
        finally
        {
            synchronized (listeners)
            {
		cat.info("Unsubscribe clear");
                this.listeners.clear();
            }
        }

    }

    /**
     * A subscriber with several topics is in several sets; collecting them into a HashSet lists it
     * once.
     */
    public ISubscriber[] getSubscribers()
    {
        java.util.HashSet subscribers = new java.util.HashSet(7);

        synchronized (listeners)
        {

            for (Iterator iter = listeners.values().iterator(); iter.hasNext();)
            {
                Set elt = (Set) iter.next();
                Iterator subIter = elt.iterator();

                while (subIter.hasNext())
                {
                    ISubscriber sub = (ISubscriber) subIter.next();
                    if (!subscribers.contains(sub))
                        subscribers.add(sub);
                }
            }
        }
        return (ISubscriber[]) subscribers.toArray(new ISubscriber[0]);
    }

    /**
     * Uses the externalSubscribedTopics lock, the same lock under which __subscribeToDataObj and
     * __unsubscribeToCtrlObj change the set.
     */
    public ISubscriber[] getExternalSubscribers()
    {
        ISubscriber[] subscribers;

        synchronized (externalSubscribedTopics)
        {
            subscribers = (ISubscriber[])externalSubscribers.toArray(new ISubscriber[0]);
        }
        return (subscribers);
    }

    /**
     * Values of zero or less are ignored. A new period applies to the next timed wait of each
     * propagator.
     */
    public void setTimer(long timer)
    {

        if (timer > 0)
            this.periodPublication = timer;
    }


    /**
     * Returns the current wait bound of the propagator threads in ms.
     */
    public long getTimer()
    {
        return this.periodPublication;
    }

    public void setPriority(int priority)
    {
    }


    /**
     * Reports the local propagator's priority, which comes from thread.channel.priority.
     */
    public int getPriority()
    {
        return threadLocalPropagator.getPriority();
    }

    /**
     * A client forwards the subscription to every neighbor with local false, so the server counts
     * it as external. A server handles it in process with local true, with no external counting.
     */
    private void subscribeToDataObj(String[] topics, int mode, ISubscriber subscriber)
    {

        // A missing process counts as a client here.
        boolean server = (TFProcess.getProcess() != null)
                         && TFProcess.getProcess().isServer();

        if (!server)
        {

	    IChannelRemote[] neighbors = this.getNeighbors();

            for (int i = 0; i < neighbors.length; i++)
            {

				try
				{
					// Subscribe on control objects

					if (cat.isInfoEnabled())
					{
						cat.info("__subscribeToDataObj() remote called");
						if (cat.isDebugEnabled())
							cat.debug("with topics " + topics);
					}

					neighbors[i].__subscribeToDataObj(topics, mode, subscriber, false);

					cat.info("__subscribeToDataObj() remote called done");

				} catch (java.lang.Exception ex)
				{
					cat.error("Exception on __subscribeToDataObj: " + ex.getMessage(), ex);
					// A neighbor whose remote subscribe throws is dropped locally and the loop
					// goes on with the others.
					synchronized (this.neighbors)
					{
						__disconnect(neighbors[i]);
					}
				}
            }
        }
        else
        {

            __subscribeToDataObj(topics, mode, subscriber,true);
        }
    }

    /**
     * Mirrors subscribeToDataObj for unsubscription, sending the subscriber's own topics.
     */
    private void unsubscribeToCtrlObj(ISubscriber subscriber)
    {

        if (subscriber == null)
        {
            return;
        }

        String[] topics = subscriber.getTopics();

        boolean server = (TFProcess.getProcess() != null)
                         && TFProcess.getProcess().isServer();

        if (!server)
        {

	    IChannelRemote[] neighbors = this.getNeighbors();


            for (int i = 0; i < neighbors.length; i++)
            {

                try
                {

                    // Unsubscribe on control objects

                    if (cat.isInfoEnabled())
                    {
                        cat.info("__unsubscribeToCtrlObj() remote called");
                        if (cat.isDebugEnabled())
                            cat.debug("with topics " + topics);
                    }
                    // Neighbors receive local false, so they decrement their external topic
                    // counts.
                    neighbors[i].__unsubscribeToCtrlObj(subscriber, topics, false);

                    cat.info("__unsubscribeToCtrlObj() remote called done");

                }
                catch (java.lang.Exception ex)
                {
			cat.error("Exception on __unsubscribeToCtrlObj: " + ex.getMessage(), ex);
			synchronized (this.neighbors)
			{
				__disconnect(neighbors[i]);
			}
                }
            }

        }
        else
        {

            // On the server, local is true, so no external count is decremented.
            __unsubscribeToCtrlObj(subscriber, topics, true);
        }


    }

    // thread receiveing command
    public void __subscribeToDataObj(String[] topics, int mode, ISubscriber subscriber, boolean local)
    {

        // This is Server
        Set dataPointTopicsForPublish = new HashSet();

        // Server-side handling of a subscription. Consecutive topics of the same service form one
        // group, and each group is sent to that service's PLC, or just republishes the service
        // state when no topic names a data point. Topics are rewritten in place, replacing
        // "localhost" with the handler's name. If the services alternate, as with S1, S2, S1, S1
        // is resolved twice and gets two separate calls.
        IStatefulObject handler = null;

        // Client processes and channels not started ignore the request.
        if (!TFProcess.getProcess().isServer())
        {
            return;
        }

        if ( ! getState().isStarted() )
        {
            return;
        }

        if (cat.isInfoEnabled())
        {

            cat.info("__subscribeToDataObj() with ");

            if (cat.isDebugEnabled())
            {
                for (int i = 0; i < topics.length; i++)
                {

                    cat.info(" topic = " + topics[i]);
                }
            }
        }

        try
        {
            for (int i = 0; i < topics.length; i++)
            {
                // Topics that map to no service are skipped.
                String objectTopic = Topic.serviceTopicOfControl(topics[i]);

                if (objectTopic == null)
                    continue;

                // A different service closes the current group: its data points are forwarded, or,
                // if it has none, the service state is republished.
                if ((handler == null) || !handler.getTopic().equals(objectTopic))
                {
                    if (dataPointTopicsForPublish.size() > 0)
                    {
                        subscribeAndPublishDataValue((IHandler)handler, dataPointTopicsForPublish, mode, subscriber);
                    }
                    else if ( handler != null )
                        publishServiceState( handler );

                    // Get the service that must be subscribed
                    handler = (IStatefulObject)Registry.getObject(objectTopic);

                    // When lookup fails, handler stays null, so the next topic of that service
                    // tries the lookup again.
                    if (handler == null)
                        continue;

                    objectTopic = handler.getTopic();

                    // Counts and later unsubscriptions use this rewritten topic, with the resolved
                    // handler name in place of "localhost".
                    topics[i] = Topic.subst(topics[i], "localhost", Topic.nameOf(objectTopic));

                    // clear data point topics
                    dataPointTopicsForPublish = new HashSet();
                }
                if (handler != null)
                {

                    // Topics with fewer than three parts address the service itself, so they add
                    // no data point and no external count.
                    if (Topic.sizeOf(topics[i])>=3){
					    String dataNameOfTopics = Topic.controlNameOfControl(topics[i]);

					    // Build the topic to forward to the plc
					    dataPointTopicsForPublish.add(dataNameOfTopics);
	
	                    // Example: two remote channels subscribing to the same topic leave its
	                    // count at 2, and publish keeps sending that topic remotely until both
	                    // unsubscribe.
	                    if (!local)
	                        synchronized (externalSubscribedTopics)
	                        {
	                            Integer count = (Integer) externalSubscribedTopics.get(topics[i]);
	
	                            if (count != null)
	                            {
	                                externalSubscribedTopics.put(topics[i], new Integer(count.intValue() + 1));
	                            }
	                            else
	                            {
	                                externalSubscribedTopics.put(topics[i], new Integer(1));
	                            }
	                            externalSubscribers.add( subscriber );
	                            
	                        }
                    }

                }
            }

            // When no handler was ever resolved there is no group to close.
            if (handler == null)
                return;

            // Closes the last group in the same way the loop closes each earlier group.
            if ((dataPointTopicsForPublish.size() > 0))
            {
                subscribeAndPublishDataValue((IHandler)handler, dataPointTopicsForPublish, mode, subscriber);
            }
            else if ( handler != null )
                publishServiceState( handler );


        }
        catch (Exception ex)
        {
            cat.error("subscribe exception", ex);
        }

        if (cat.isInfoEnabled())
        {

            cat.info("__subscribeToDataObj() done");

        }

    }

    /**
     * Asks each named data point to republish its current value, republishes the service state for
     * the SSTATUS entry, then passes the names to the service's PLC subscribe if the service is an
     * IPlc. Empty names or a null handler do nothing.
     */
    private void subscribeAndPublishDataValue(IHandler ctrlObj, Set dataPointNames, int mode, ISubscriber subscriber)
    {
        String topics = "";
        if (dataPointNames.isEmpty())
        {
            return;
        }

        if (ctrlObj == null)
        {
            return;
        }

        topics = new StringBuffer(ctrlObj.getTopic()).append(".").toString();

        String[] dataPointNamesToStr = (String[])dataPointNames.toArray(new String[0]);

        try
        {

            if (cat.isInfoEnabled())
            {
                cat.info(" subscribeAndPublishDataValue() called with ");


                if (cat.isDebugEnabled())
                    for (int i = 0; i < dataPointNamesToStr.length; i++)
                    {
                        cat.debug("Topic = " + dataPointNamesToStr[i]);
                    }

            }

            for (int i = 0; i < dataPointNamesToStr.length; i++)
            {

                // SSTATUS is answered with the service state instead of a data value.
                if (dataPointNamesToStr[i].equals("SSTATUS"))
                {

                    publishServiceState( ctrlObj);

                    // The entry is blanked rather than removed, so the PLC receives an array of
                    // the same length with an empty name in that position.
                    dataPointNamesToStr[i] = "";
                }
                else
                {
                    // Data points the handler cannot resolve are skipped without error.
                    IData dataValue = ctrlObj.getDataValue( dataPointNamesToStr[i] );

                    if (dataValue != null)
                    {
                        dataValue.setRepublished(true);
                    }
                }

            }
		// Services that are not PLCs only get the republish requests above.
		if (ctrlObj.getService() instanceof IPlc)
		((IPlc) ctrlObj.getService()).
                        subscribe(dataPointNamesToStr, mode, subscriber);

        }
        catch (Exception ex)
        {
            cat.error("Error on publish data value", ex);
        }

        if (cat.isInfoEnabled())
            cat.info(" subscribeAndPublishDataValue() done");

    }

    private void publishServiceState( IStatefulObject serviceObj )
    {
        try
        {
            if ( serviceObj == null )
                return;
            // Publish service state to remote
            serviceObj.getState().setRepublished(true);
            // The republished flag is set before notifyState, so the state notification goes out
            // with that flag already set.
            serviceObj.getState().notifyState();

        }
        catch (Exception ex)
        {
            cat.error("Error on publishing service state", ex);
        }
    }

    /**
     * Server-side counterpart of __subscribeToDataObj. It groups consecutive topics by service,
     * resolves handlers through the process Finder, calls the PLC's unSubscribe per group, and
     * decrements the external counts when the call came from a remote channel.
     */
    public void __unsubscribeToCtrlObj(ISubscriber subscriber, String[] topics, boolean local)
    {
        String objectTopic = null;

        Set dataPointTopicsForPublish = new HashSet();

        IHandler handler = null;

        if ((topics == null) || (topics.length == 0))
        {
            return;
        }
        if (subscriber == null)
        {
            return;
        }

        // Requests are ignored on clients, without a process, or when the channel is not started.
        if (TFProcess.getProcess() == null ||
            !TFProcess.getProcess().isServer())
        {
            return;
        }

        if ( ! getState().isStarted() )
        {
            return;
        }

        if (cat.isInfoEnabled())
        {

            cat.info("__unsubscribeToCtrlObj() with ");

            if (cat.isInfoEnabled())
            {
                for (int i = 0; i < topics.length; i++)
                {

                    cat.info(" topic = " + topics[i]);

                }
            }
        }

        try
        {
            for (int i = 0; i < topics.length; i++)
            {
                objectTopic = Topic.serviceTopicOfControl(topics[i]);

                if (objectTopic == null)
                    continue;

                if (handler != null)
                {
                    if (!handler.getTopic().equals(objectTopic))
                    {

                        // Closes the previous service's group before switching to the new handler;
                        // the names go to the PLC only when the service is an IPlc.
                        if ( (dataPointTopicsForPublish.size()>0) &&
                             (handler.getService() instanceof IPlc) )
                        {
                            String[] topicsTmp = (String[])dataPointTopicsForPublish.toArray(
                                                        new String[0]);

                            ( (IPlc) handler.getService()).unSubscribe(subscriber, topicsTmp);
                        }

                        // On a failed lookup the handler becomes null and the topic is skipped, so
                        // the next topic triggers a fresh lookup in the branch below.
                        handler = (IHandler)TFProcess.getProcess().getFinder().getObject(objectTopic);

                        if (handler == null)
                            continue;

                        objectTopic = handler.getTopic();

                        topics[i] = Topic.subst(topics[i],"localhost",
                                                Topic.nameOf(objectTopic));


                        dataPointTopicsForPublish = new HashSet();
                    }
                }

                // Covers the first topic and any topic after a failed lookup.
                if ( handler == null )
                {
                    handler = (IHandler)TFProcess.getProcess().getFinder().getObject(objectTopic);

                    if (handler == null)
                        continue;

                    objectTopic = handler.getTopic();

                    topics[i] = Topic.subst(topics[i],"localhost",
                                            Topic.nameOf(objectTopic));


                    dataPointTopicsForPublish = new HashSet();
                }

                // Unlike the subscribe side, which tests the part count, any topic with a non-null
                // control name joins the group.
                String dataPointName = Topic.controlNameOfControl(topics[i]);
                if (dataPointName != null)
                {
                	// Build the topic to forward to the plc

                    dataPointTopicsForPublish.add(dataPointName);
                }

                // A count of 1 removes the key, so publish stops sending that topic remotely;
                // higher counts go down by one, for example 3 to 2.
                if (!local)
                    synchronized (externalSubscribedTopics)
                    {
                        Integer count = (Integer) externalSubscribedTopics.get(topics[i]);

                        if (count != null)
                		{
						int iCount = count.intValue();
						
						if (iCount == 1)
							externalSubscribedTopics.remove(topics[i]);
						else
                            				externalSubscribedTopics.put(topics[i], new Integer(iCount - 1));
					}
                    }
                // This runs for every topic, local or remote, so one call removes the subscriber
                // from the external set completely.
                synchronized (externalSubscribedTopics){

                    externalSubscribers.remove(subscriber);

                }


            }

            // The last group is forwarded after the loop, as each earlier group is at a service
            // change.
            if (dataPointTopicsForPublish != null && dataPointTopicsForPublish.size() > 0)
                if (handler.getService() instanceof IPlc)
                {

                    String[] topicsTmp = (String[])dataPointTopicsForPublish.toArray(new
                            String[0]);

                    ( (IPlc) handler.getService()).unSubscribe(subscriber, topicsTmp);
                }

        }
        catch (Exception ex)
        {
            // Logs the service topic being processed when the failure happened, followed by every
            // topic in the request.
            if (objectTopic != null)
                cat.error("unsubscribe exception " + objectTopic, ex);
            else
                cat.error("unsubscribe exception ", ex);

            for (int i = 0; i < topics.length; i++)
            {

                cat.error("with topics " + topics[i]);

            }
        }

        if (cat.isInfoEnabled())
        {

            cat.info("__unsubscribeToCtrlObj() done");

        }

    }

    /**
     * Fixed identity of this space, channel.chl.
     */
    public String getName()
    {
	return NAME;
    }
    /**
     * The control topic under which doStart registers this channel.
     */
    public String getTopic()
    {
	return TOPIC;
    }

	/**
	 * Builds the Modbus bridge: a notification server on port 4002, a client notifier on port 4001
	 * and a handler linking them. It then sends the notifier one Symbol per registry variable with
	 * its name, a type code and an address. Any failure is logged and the channel starts without a
	 * full symbol table.
	 */
	void initModbusLite(){

		try{

            notificationServer = new NotificationServer(4002);

            modbusClientNotifier= new ModbusClientNotifier(4001);
            modbusClientHandler = new ModbusClientHandler((ModbusClientNotifier)modbusClientNotifier);
            ((NotificationServer)notificationServer).setNotificationHandler((IModbusClientHandler)modbusClientHandler);

            // With no variables the Modbus objects still exist and doStart starts them, but no
            // symbols are sent.
            Hashtable vars = Registry.getVars();

            if (vars == null) {
		            	cat.debug("getVars() == null, namespace empty");
		            return;
                	}

            // The array is sized to the map, and the loop stops early if the iterator runs out,
            // which leaves the remaining slots null.
            Symbol[] elements = new  Symbol[vars.size()];
            Iterator it = vars.entrySet().iterator();
            Map.Entry entry = null;
            for (int i=0; i < vars.size(); i++){
                if (!it.hasNext()) break;
                entry = (Map.Entry)it.next();
                elements[i] = new Symbol();
                elements[i].setName((String) entry.getKey());

                VarInfo vinfo = (VarInfo)entry.getValue();
                short type = vinfo.getDataType();

                //SizeOf(type)
                switch(DT.getSize(type) ) {
                    // Type codes by data size: size 1 with a maximum of 1.0 gives 0, any other
                    // size 1 and size 2 give 1, sizes 4 and 8 give 2, and other sizes leave the
                    // type unset.
                    case 1:
			if ( DT.maxValue(type) == 1.0)// BOOL
			  elements[i].setType((byte)0);
			else // BYTE
			  elements[i].setType((byte)1);
		       break;

		    case 2: // WORD
                      elements[i].setType((byte)1);
		      break;

		    case 4: //long
		    case 8: // real
                      elements[i].setType((byte)2);
		      break;
		    }

			int iAddress = 0;

			// AddressUtil turns the variable's address into a numeric Modbus address.
			AddressUtil addr = new AddressUtil(vinfo.getAddress());

			iAddress = addr.getAddress();

			// The cast keeps the low 16 bits, so an address of 40000 is stored as -25536.
			elements[i].setAddress((short)iAddress);

		}

		((ModbusClientNotifier)modbusClientNotifier).notifyAdd(elements);

	}
	    catch(Exception ex) {
	    	cat.error("Can't read namespace.dat: " + ex.getMessage(), ex);
            }

	}

/////////////////////////////////////// Classe local
    private static class ThreadLocalPropagator extends Thread
    {

        /**
         * The channel whose local queue and signals this thread drains.
         */
        final Channel owner;

        ThreadLocalPropagator(Channel owner, String name)
        {

            super(name);

            this.owner = owner;

        }

        /**
         * Each pass waits for FLUSH for up to periodPublication only when the queue is empty,
         * delivers every queued event, then signals END_CYCLE_LOCAL. The flag is checked only
         * after a pass, so doStop's flush is what ends the loop quickly.
         */
        public void run()
        {

            do {
		// Exceptions end only the current pass; the loop carries on.
		try {
		    // first wait for a flush of the queue

		    if (owner.localEventQueue.isEmpty())
			owner.targetNotify.wait(FLUSH, owner.periodPublication);

		    // Propage local
		    this.owner.propagate();

		    // notification to monitoring tread
		    owner.targetNotify.notify(END_CYCLE_LOCAL);
		}
		catch (Exception ex)
		{
		    cat.error("Error on local propagator task "+ex);
		}
	    } while (owner.threadLocalPropagatorStart);

	    // Logged once the loop ends, whether from doStop or otherwise.
	    cat.error(" CHANNEL BOKE!");
        }

    }

    /**
     * Runs only in unicast mode. Every 10 seconds, or earlier on WAKEUP_MONITORING, it resets
     * service states and checks the server timeout; every sixth cycle it checks both propagators,
     * memory and statistics.
     */
    private static class ThreadMonitoringChannel extends Thread
    {

        final Channel owner;

        private IChannel channel;

        public ThreadMonitoringChannel(Channel owner, String name, IChannel channel)
        {
            super(name);

            this.owner = owner;
            this.channel = channel;
            // Stamping the time here makes the first timeout count from thread construction rather
            // than from zero.
            owner.lastCallAlive = System.currentTimeMillis();

        }

        /**
         * Does nothing unless info logging is on, in which case it forces a garbage collection
         * before logging free memory.
         */
        private void controlMemory()
        {

            if (!cat.isInfoEnabled())
            {
                return;
            }

            System.gc();

            cat.info("memory free is " + Runtime.getRuntime().freeMemory());

        }

        /**
         * Waits up to TIME_OUT_PROPAGATE for a local end-of-cycle signal. No signal with a queue
         * at or above THRESHOLD_HIGH is logged as an error; a large queue that did signal only as
         * a warning.
         */
        private void controlLocalPropagator()
        {

            if (owner.targetNotify == null)
            {
                cat.error(" Current target null pointer");
                return;
            }

            if ((!owner.targetNotify.wait(END_CYCLE_LOCAL,TIME_OUT_PROPAGATE))
                && (owner.localEventQueue.size() >= THRESHOLD_HIGH))
            {
                if ( owner.localEventQueue.size() >= THRESHOLD_HIGH)
                    cat.error("Local propagator time overflow. Queue size:"+ owner.localEventQueue.size());

            }
            else
                if ( owner.localEventQueue.size() >= THRESHOLD_HIGH)
                    cat.warn("Size local queue :"+ owner.localEventQueue.size());
        }

        /**
         * Same check for the remote propagator, except that a large queue is logged as an error in
         * both cases.
         */
        private void controlRemotePropagator()
        {

            if (owner.targetNotify == null)
            {
                return;
            }
            if ((!owner.targetNotify.wait(END_CYCLE_REMOTE, TIME_OUT_PROPAGATE))
                && (owner.remoteEventQueue.size() >= THRESHOLD_HIGH))
            {
                if ( owner.remoteEventQueue.size() >= THRESHOLD_HIGH)
                    cat.error("Remote propagator time overflow. Queue size:"+ owner.remoteEventQueue.size());

            }
            else
                if ( owner.remoteEventQueue.size() >= THRESHOLD_HIGH)
                    cat.error("Size remote queue :"+ owner.remoteEventQueue.size());

        }

        /**
         * Calls resetState on every object the Finder lists. An exception stops the loop, so the
         * objects after the failing one are not reset in that cycle.
         */
        private void resetPlcStatus()
        {
        	IHandler controlObject = null;
        	
            try
            {

                String[] controlObjectTopics = TFProcess.getProcess().getFinder().getObjects();

                for (int i = 0; i < controlObjectTopics.length; i++)
                {
                	controlObject = (IHandler)TFProcess.getProcess().getFinder().getObject(controlObjectTopics[i]);
					if (controlObject != null)
                		controlObject.getState().resetState();
                }
            }
            catch (Exception ex)
            {

                cat.error("Failed to reset service: " +controlObject +
				             " Error:: " + ex );

            }

        }

        /**
         * Client side only, and only while controlConnection is set. When no alive() arrived
         * within serverTimeout, it publishes STATE_DISCONNECTED and drops every neighbor locally.
         * With a 60000 ms timeout and checks every 10 s, a server silent since t=0 is detected at
         * some check between 60 and 70 s.
         */
        private void controlTheConnection()
        {

            if (!owner.controlConnection)
            {
                return;
            }

            if ( TFProcess.getProcess().isServer() )
                return;

            if (owner.neighbors == null)
                return;

            long currentTime = System.currentTimeMillis();
            if (currentTime - owner.lastCallAlive > owner.serverTimeout)
            {
                try
                {
                    // Published while the neighbors are still present, so the event can still
                    // reach remote subscribers before the disconnect.
                    publishDisconnect();

                    IChannelRemote[] neighbors = owner.getNeighbors();

		    if ( neighbors != null)
			for ( int i=0; i<neighbors.length;i++)
			{
				if (neighbors[i] != null)
					owner.__disconnect(neighbors[ i]);
			}
                }
                catch (Exception ex)
                {
                    cat.error("Error while disconnect Timeout " + ex);
                }
                // Resetting the time keeps the disconnect from repeating at every 10-second check;
                // the next one needs another full timeout window.
                owner.lastCallAlive = currentTime;
            }
        }


	/**
	 * Puts a Data carrying STATE_DISCONNECTED on TOPIC through the owner's normal publish path,
	 * with the subscriber check on.
	 */
	private void publishDisconnect()
	{

	    cat.debug("Channel::publishDisconnect() : STATE_DISCONNECTED : Channel not connected anymore");
	    // Publish STATE_DISCONNECTED state
	    IData data = new Data();


	    data.setString(STATE_DISCONNECTED);

	    owner.publish(data, TOPIC,true);
	}

	/**
	 * Same form as publishDisconnect, carrying STATE_RECONNECTED.
	 */
	private void publishReconnect()
	{


	    cat.debug("Channel::publishReconnect : STATE_RECONNECTED : Channel reconnected");
	    // Publish STATE_RECONNECTED state
	    IData data = new Data();
	    data.setString(STATE_RECONNECTED);

	    owner.publish(data, TOPIC,true);

	}

        /**
         * Counter resets every sixth wake, which is about 60 seconds when no early wakeup occurs.
         */
        public void run()
        {
            int counter = 0;

            while (owner.threadMonitoringChannelStart)
            {

                try
                {

                    // 10 sec periodic for ALL the tracker

                    owner.targetNotify.wait(WAKEUP_MONITORING, PERIOD_MONITORING);

                    // doStop raises WAKEUP_MONITORING after clearing the flag, so the thread exits
                    // here without running the checks.
                    if ( !owner.threadMonitoringChannelStart )
                        break;

                    // Runs on every cycle, before the connection check.
                    this.resetPlcStatus();


                    this.controlTheConnection();

                    counter++;

                    // 60 sec
                    if (counter == 6)
                    {
                        counter = 0;

                        // Channel part
                        this.controlLocalPropagator();
                        // The memory check runs between the two propagator checks, each of which
                        // can block for up to TIME_OUT_PROPAGATE.
                        this.controlMemory();

                        this.controlRemotePropagator();


                        // stats is null after doDispose, so the statistics step is skipped then.
                        if (owner.stats != null)
                        {
                            owner.stats.computeEventRate();
                            owner.stats.display();
                        }
                    }
                }
                catch (Exception ex)
                {
                    cat.error("Error on monitoring task", ex);
                }

            }

        }

    }

    /**
     * The channel whose remote queue and signals this thread serves.
     */
    private static class ThreadRemotePropagator extends Thread
    {

        final Channel owner;

        ThreadRemotePropagator(Channel owner, String name)
        {

            super(name);

            this.owner = owner;

        }

        /**
         * Each pass waits for FLUSH for up to periodPublication only when the remote queue is
         * empty, runs spacePropagate, then signals END_CYCLE_REMOTE. The try encloses the whole
         * loop, so an exception ends this thread instead of only the current pass.
         */
        public void run()
        {

            try
            {
                do
                {

                    // first wait for a flush of the queue

                    if (owner.remoteEventQueue.isEmpty())
                    {
                        owner.targetNotify.wait(FLUSH, owner.periodPublication);
                    }

                    // propage vers le reseau
                    this.owner.spacePropagate();

                    // notification monitoring
                    owner.targetNotify.notify(END_CYCLE_REMOTE);

                }while (owner.threadRemotePropagatorStart);

            }
            catch (Exception ex)
            {
                // After this log line the thread has ended, and remote events are no longer sent.
                cat.error("Error on remote propagator task", ex);
            }

        }

    }

}
