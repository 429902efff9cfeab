package com.zentevo.orb.space;

import com.zentevo.framework.TFProcess;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.apache.log4j.Category;

/**
 * Class needed to perform topic subscriptions to a particuar <CODE>AbtractListener</CODE>
 * object.
 */
public class Subscriber implements ISubscriber, Serializable
{
	private static final Category cat =
	  Category.getInstance(Subscriber.class.getName());

    private static final long serialVersionUID = 10000;

	/** Listener that will be notified in case of a value change. */
	transient AbstractListener	listener;

	/**
	 * List of the topics this subscriber subscribes to. In most cases only one.
	 */
	Set			topics;

	/**
	 * True when topics contains "*".
	 */
	boolean containWildcard;
	
	// added for new hashcode management
	String processId;
	int hashcode;
	/**
	 * A shared counter that is neither synchronized nor saved; the numbers restart per process,
	 * which is why equals also compares processId.
	 */
	static int sequenceHashcodeNumber;

	String host;
	int port;

	/**
	 * Creates a new subscriber with no topics and no listener.
	 */
	public Subscriber()
	{
		super();
		// we do nothing when we get a notification
		listener = null;
this.topics = null;
containWildcard = false;
// Each new instance takes the next number from the shared counter and uses it as its hash code, so
// two subscribers are only equal when both the number and the process match.
hashcode = ++sequenceHashcodeNumber;
		processId = TFProcess.getProcessID();
	}

	public Subscriber(String host, int port)
	{
		super();
		this.host = host;
		this.port = port;
		// we do nothing when we get a notification
		listener = null;
	this.topics = null;
	containWildcard = false;
	hashcode = ++sequenceHashcodeNumber;
		processId = TFProcess.getProcessID();
	}

	/**
	 * Returns the host
	 */
	public String getHost()
	{
		return host;
	}

	/**
	 * Returns the port
	 */
	public int getPort()
	{
		return port;
	}

	/**
	 * Subscribes to a topic or a set of topic. Returns <CODE>true</CODE> if topic was not
	 * already in this and was correctly subscribed. Returns false in the other cases : topic
	 * was already in this.
	 */
	public synchronized boolean subscribe(String topic)
	{
		if (topic == null)
			return false;

		// Subscribing to "*" also sets the wildcard flag, so isSubscriber then accepts any topic.
		if (topic.equals("*"))
		{
			containWildcard=true;
		}
		if (topics == null)
		{
			topics = new HashSet(7);
			topics.add(topic);
			return true;
		}
		else if (topics.contains(topic) == false)
		{
			topics.add(topic);
			return true;
		}
	    // Returns false when the topic is already present; nothing is changed in that case.
	    return false;
	}

	public void clear()
	{
		// Clears all topics first, then drops the listener, so the subscriber no longer passes
		// notify.
		unsubscribe();
		setListener(null);
	}

	/**
	 * unsubscribe a topic from this <CODE>Subscriber</CODE>.
	 */
	public synchronized boolean unsubscribe(String topic)
	{
		if (topics != null)
		{
			// Throws a NullPointerException for a null topic once topics exist, unlike subscribe,
			// which returns false.
			if (topic.equals("*"))
			{
				containWildcard=false;
			}
			return topics.remove(topic);
		}
		return false;
	}

	/**
	 * Against logic
	 * Return true in any case
	 */
	public synchronized boolean unsubscribe()
	{
		// Setting topics to null, not just emptying it, makes isSubscriber and notify reject
		// everything until the next subscribe.
		if (topics != null)
		{
			containWildcard=false;
			topics.clear();
			topics=null;
		}
		return true;
	}

	/**
	 * Returns true if the topic given as argument corresponds to ones of the
	 * topics this object subscribes to. Otherwise returns false.
	 * @param topic - The string topic to check if it exists with one of the
	 * subscribed topic of this subscriber.
	 * @return <CODE>true</CODE> if topic was found in the subscribed topics, false
	 * otherwise.
	 *
	 */
	public synchronized boolean isSubscriber(String topic)
	{
		if (topic == null)
			return false;

		if (topics == null)
			return false;

		// A query for "*" matches any subscriber that has at least one topic.
		if (containWildcard || topics.contains(topic) || topic.equals("*"))
		{
			return true;
		}

		return false;
	}

	protected synchronized void replacesForRename(String oldName, String newName)
	{
		if (oldName == null)
		{
			return;
		}

		if (topics == null)
			return;

		// A copy of the topic set is iterated, so a renamed topic can replace its old name.
		for (Iterator i = new HashSet(topics).iterator(); i.hasNext();)
		{
			String temp = (String)i.next();
			String renamed = replaceForRename(temp, oldName, newName);
			if (renamed != temp)
			{
				topics.remove(temp);
				topics.add(renamed);
			}
		}
	}

	/**
	 * Returns an array containing the topics this object is a subscriber to. Can
     * be <CODE>null</CODE>.
	 * 
	 * @return An array of String values of topic to which this Subscriber belongs.
	 */
	public synchronized String[] getTopics()
	{
		if (topics == null)
			return null;
		try
		{
		// Topics are copied under the lock, so the returned array is a snapshot; its order follows
		// HashSet iteration.
		int index = 0;
			String[] ret = new String[topics.size()];
		for (Iterator i = topics.iterator(); i.hasNext()==true;)
		{
			ret[index++] = (String)i.next();
		}
			return ret;
		}
		catch (Exception e)
		{
			cat.error("Error getting topics", e);
		}
		return null;
	}

	public String getTopic() {
		String[] topics = this.getTopics();
		// With several topics, which one comes first is not defined.
		if (topics != null && topics.length > 0)
			return topics[0];
		return null;
	}


	/**
	 * Has no effect; the listener is always notified in the calling thread.
	 */
    public void notificationInNewThread(boolean rb) {
    }

	/**
	 * addMessage information to the listener object registered with this Sonscriber.
	 * @param message - Object I
	 * @param topic - Topic information
	 */
	public void notify(Object message, String topic)
	{
		if (listener != null && topics != null)
		{
// Topic filtering is done here, so the listener only receives topics this subscriber holds or all
// topics when the wildcard is set.
if (!isSubscriber(topic)) {
	return;}
				if (cat.isInfoEnabled()){
					cat.info("listener.notify() called with message "+
							 message + " and topic " + topic +
							 "for listener " +
							 listener.getClass().getName());
				}
				try
				{
					// Listener exceptions are logged and swallowed so that one failing listener
					// does not stop the caller.
					listener.notify(message, topic);
				}
				catch (Exception e)
				{
					cat.error("Error on notification", e);
				}
				finally
				{
					cat.info("listener.notify() done");
				}
		}
	}

	/*
	 * Used by <CODE>replacesForRename</CODE> to modify a topic; returns the topic, renamed if
	 * it is the old name.
	 */
	private static String replaceForRename(String temp, String oldName, String newName)
	{
		int oldL = oldName.length();
		int tempL = temp.length();
		if (oldName.length() == 0)
			return temp;

		if (tempL < oldL)
			return temp;

			if (oldName.equals(temp))
			{
				temp = newName;
			}
			return temp;
	}

	public synchronized void setListener(AbstractListener listener)
	{
		this.listener = listener;
	}

	public AbstractListener getListener()
	{
		return listener;
	}



	/**
	 * Returns the sequence number given to this subscriber at creation.
	 */
	public int hashCode() {
	     return hashcode;
	}

	public boolean equals(Object o)
	{
		if (!(o instanceof Subscriber))
			return false;
		// A subscriber created through the default deserialization path without a processId causes
		// a NullPointerException here.
		if (!(((Subscriber)o).processId.equals( this.processId)))
			return false;
		if (((Subscriber)o).hashcode != this.hashcode)
			return false;

		return true;
	}

	public String toString()
	{
		StringBuffer sb = new StringBuffer ("Subscriber");
		sb.append (" with topics");
		sb.append (topics);
		return sb.toString ();
	}
}
