package com.zentevo.orb.space;

import com.zentevo.framework.FCHMIConfig;
import com.zentevo.framework.INameSpace;
import com.zentevo.framework.IService;

import java.io.File;

import org.apache.log4j.Category;

/**
 * Utility class pulling together toolkit to manage naming convention...
 */
public class Topic
{
	private static final Category cat = Category.getInstance(Topic.class.getName());
	
	/**
	 * Searches for <CODE>search</CODE> in <CODE>string</CODE>, and replaces
	 * every occurrence of <CODE>search</CODE> with <CODE>replace</CODE>.
	 *
	 * @param string
	 * @param search
	 * @param replace
	 *
	 * @return Returns the string, after <CODE>search</CODE> has been replaced.
	 */
	public static String subst (String string, String search, String replace)
	{
		StringBuffer buffer = new StringBuffer();
		int from = 0;
		// A null string yields "", and an empty search string never advances from, so it loops
		// forever.
		if (string != null) {
			int pos = 0;
			int n = search.length();
			while (pos > -1) {
				pos = string.indexOf (search, from);
				if (pos > -1) {
					buffer.append (string.substring (from, pos));
					buffer.append (replace);
					// The search continues after the replaced text, so replaced text is never
					// searched again; for example "a.localhost.b" with "localhost"→"x" gives
					// "a.x.b".
					from = pos + n;
				}
			}
			buffer.append (string.substring (from, string.length()));
		}
		return buffer.toString();
	}

	/**
	 * Constructs a well formed topic of the part of information
	 * that consists the topic <CODE>objectName</CODE> reside.
	 * @param host - The host part of the topic
	 * @param port - The port number part of the topic
	 * @param objectName - The <CODE>objectName</CODE> part of the topic
	 *
	 */
	public static String of(final String host,
				 final int port,
				 final String objectName)
	{
		// Builds "//host:port/objectName", for example "//srv:8080/obj".
		StringBuffer sb = new StringBuffer ("//");
		sb.append (host);
		sb.append (":");
		sb.append (port);
		sb.append ("/");
		sb.append (objectName);
		return sb.toString ();
	}

	/**
	 * Shorthand for <CODE>Topic.of(Object o.toString())</CODE>.
	 * @param o
	 * @return <CODE>Topic.of(o.toString())</CODE>
	 */
	public static String of(Object o)
	{
		try
		{
			if (o instanceof IService)
				return ((IService)o).getContext().getTopic();

			if (o instanceof INameSpace)
				return ((INameSpace)o).getTopic();

			return o.toString();
		}
		catch (NullPointerException npe)
		{
			return null;
		}
	}

	/**
	 * Extract and returns automatically generated topic name from the DNS name.
	 * If we have a sure name, it returns as it is originally.
	 *
	 * @param topic A topic for a context name.
	 * @return A well formated name that belog to objects contexted under Factory
	 * @execption IlligalArgumentExecption if the topic is not a DNS form topic
	 *
	 */
	public static String topicOf(String topic){
        if (topic == null)
            return null;

		String ret = null;
		String name = null;
		String type = null;
		int pos = topic.lastIndexOf(".");
		// The slash position is kept as a string and compared with "-1", then parsed back to an
		// int when it is used.
		ret = String.valueOf(topic.indexOf("/"));

		if (ret.equals("-1") == true)
		{
			// There is no dns notation so we assume a sure name
			if (pos == -1)
				throw new IllegalArgumentException("mal formated url " + topic);
			return topic;
		}
		else
		{
			if (pos != -1)
			{
				type = topic.substring(0,Integer.parseInt(ret));
				// For "type/name.ext" this gives "type.name"; it throws if the last dot comes
				// before the slash.
				name = topic.substring(Integer.parseInt(ret)+1,pos);
				ret = type + "." + name;
			}
			else
			{
				type = topic.substring(0,Integer.parseInt(ret));
				name = topic.substring(Integer.parseInt(ret)+1);
				ret = type + "." + name;
			}
			return ret;
		}
	}

 	/**
	 * Returns the length of the given a RR topic from the moment its adapted format is concerned.
	 * @param topic - A topic string representing an RR associated object name
	 * @return lenght value
	 */
	public static int sizeOf(String topic)
	{
		if (topic == null)
			return 0;
		String rest = topic;
		int n = 1;
		int pos = topic.indexOf(".");
		// Counts dot-separated parts, for example "a.b.c" gives 3; counting stops at a leading
		// dot, so ".a" gives 1.
		while (pos > 0)
		{
			n += 1;
			rest = rest.substring(pos+1);
			if (rest == null)
				pos = 0;
			else
				pos = rest.indexOf(".");
		}
		return n;
	}

	/**
	 * Shorthand for <CODE>topicOf(string).substring(0,indexOf('.')</CODE>
	 * @param string
	 * @return <CODE>topicOf(string).substring(0,indexOf('.')</CODE>
	 */
	public static String typeOf(String topic)
	{
        if (topic == null)
            return null;

		String ret = null;
		int pos = topic.indexOf(".");

		ret = String.valueOf(topic.indexOf("/"));

		if (ret.equals("-1") == true)
		{
			if (pos == -1)
				throw new IllegalArgumentException("mal formated url " + topic);
			// Without a slash the type is the text before the first dot, for example "plc.x.y"
			// gives "plc".
			return topic.substring(0,pos);
		}
		else
		{
			int n = Integer.parseInt(ret);
 			// With a slash the type is everything before the first slash.
 			return topic.substring(0,n);
		}
	}

	/**
	 * Extract and returns object name from a DNS name. If going on
	 * RR java framework the context name is enclosed.
	 *
	 * @param topic A topic name.
	 * @return A well formated name that belog to objects contexted under the topic in RR jave framwork
	 * @execption IlligalArgumentExecption if the topic is not a DNS form topic
	 *
	 */
	public static String nameOf(String topic){
		if (topic == null)
			return null;
	    
		String ret = null;	
	    int pos = topic.lastIndexOf(".");
	  
	    ret = String.valueOf(topic.indexOf("/"));

		if (ret.equals("-1") == true)
		{
			if (pos == -1)
				throw new IllegalArgumentException("mal formated url " + topic);
			// Without a slash the name is the text after the last dot, for example "plc.pump1"
			// gives "pump1".
			return topic.substring(pos+1);
		}
		else
		{
			if (pos != -1)
			{
				return topic.substring(Integer.parseInt(ret)+1,pos);
			}
			else
			{
				return topic.substring(Integer.parseInt(ret)+1);
			}
		}
	}


	/**
	 * Returns the part of the topic after its last '.', or null if it has none.
	 * @param topic
	 * @return the extension of the topic
	 */
	public static String extensionOf(String topic)
	{
		if (topic == null)
			return null;

		int i = topic.lastIndexOf(".");
		if (i !=-1)
		{
			return topic.substring(i+1);
		}
		return null;
	}

	/**
	 * Search for topic matching filename.
	 * @param topic - Topic
	 * @return File name
	 */
	public static String fileOf(String topic)
	{
		if (topic == null)
			return null;
		String root = FCHMIConfig.getProperty("fchmi.root", ".");
		String name = nameOf(topic);
		String type = typeOf(topic);
		if (cat.isDebugEnabled()) {
			cat.debug("Open file : " + root +"/" + type);
		}
		File f = new File(root +"/"+ type);
		String match[] = f.list();
		if (match != null) {
			for (int i = 0; i < match.length; i++)
			{
				// The first directory entry whose name starts with the name and has an extension
				// is used; the order from File.list is not defined.
				if (match[i].startsWith(name) == true && extensionOf(match[i]) != null)
					return type + "/" + name + "." + extensionOf(match[i]);
			}
		}
		return null;
	}

	/**
	 * Search for Topic kind matching to a control path
	 * @param controlTopic - The topic to process
	 * @return the string representing the topic for a communication driver
	 */
	public static String deviceTopicOfControl(String controlTopic)
	{
		if (controlTopic == null)
			return null;
		String prefix = "plc.";
		if (controlTopic.startsWith(prefix) == true)
		{
			return serviceTopicOfControl(controlTopic);
		}
		prefix = "device.";
		if (controlTopic.startsWith(prefix) == true)
		{
			return serviceTopicOfControl(controlTopic);
		}
		return null;
	}

	/**
	 * Search for Topic kind matching to a control path
	 * @param controlTopic - The topic to process
	 * @return <CODE>a service</CODE> topic associated to the control path
	 */
	public static String serviceTopicOfControl(String controlTopic)
	{
		if (controlTopic == null)
			return null;

	    int pos = controlTopic.indexOf('.');
	    // A leading dot (pos 0) or no dot gives null; a single dot returns the whole topic.
	    if (pos > 0)
	    {
	        int pos2 = controlTopic.indexOf('.', pos+1);
	        if (pos2 == -1)
	            return controlTopic;
	        if (pos2 > 0)
	            return controlTopic.substring(0, pos2);
	    }
		return null;
	}

	/**
	 * Return the name of the device part of a control topic
	 * @param controlTopic - The topic to process (plc.ipv61.devce1.myattr2)
	 * @return The device name followed by its kind (ipv61.plc)
	 */
	public static String deviceNameOfControl(String controlTopic)
	{
		if (controlTopic == null)
			return null;
		String prefix = "plc.";
		int pos;
		if (controlTopic.startsWith(prefix) == true)
		{
			// Needs a non-empty second part; "plc.pump1.speed" gives "pump1.plc".
			pos = controlTopic.indexOf('.', prefix.length());
			if (pos > prefix.length())
			{
				StringBuffer sb = new StringBuffer (controlTopic.substring(prefix.length(),pos));
				sb.append (".plc");
				return sb.toString ();
			}
		}
		// Prefix "dvc." here differs from "device." in deviceTopicOfControl.
		prefix = "dvc.";
		if (controlTopic.startsWith(prefix) == true)
		{
			pos = controlTopic.indexOf('.', prefix.length());
			if (pos > prefix.length())
			{
				StringBuffer sb = new StringBuffer (controlTopic.substring(prefix.length(),pos));
				sb.append (".dvc");
				return sb.toString ();
			}
		}
		return null;
	}

	/**
	 * Return the name of the control part of a topic
	 * @param controlTopic - The topic to process
	 * @return The corresponding control name
	 */
	public static String controlNameOfControl(String controlTopic)
	{
		if (controlTopic == null)
			return null;

		int pos = 0;
		pos = controlTopic.indexOf('.');
	    // Fewer than two dots returns null, so a plain service topic has no control name.
	    if (pos > 0)
	    {
	        pos = controlTopic.indexOf('.', pos+1);
	    }
	    else
	        pos = -1;
	    if (pos >= 0)
	    {
	        return controlTopic.substring(pos+1);
	    }
		return null;
	}

	/**
	 * Returns true if both topics are equal or if either one is the wildcard "*".
	 *
	 * @param topic1
	 * @param topic2
	 */
	public static boolean matches(String topic1, String topic2) {
		// Throws a NullPointerException if topic1 is null; a null topic2 simply does not match.
		if (topic1.equals(topic2)) return true; 
	  
		if (topic1.equals("*") || topic2.equals("*")) return true;
	
		return false;
	}
	
	
}
