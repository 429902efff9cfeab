/*
 * Stand-in for the HORB ORB library: the URL of a remote object, horb://host:port/objectID.
 */
package horb.orb;

import java.io.Serializable;

/**
 * URL of a remote object: protocol, host, port and object ID. Once connected it also holds the
 * address and the process ID the object's server reported, which together with the object ID
 * identify the object globally.
 */
public class HorbURL implements Serializable {

    /** Port used when the URL names none. */
    static final int DEFAULT_PORT = 8887;

    private String url;
    private String protocol;
    private String host;
    private int port;
    private String objectID;
    private String objectHostAddress;
    private String objectProcessID;

    /**
     * Parses a URL of the form protocol://host[:port]/objectID.
     *
     * @param url the URL
     * @exception HORBException the URL is malformed
     */
    public HorbURL(String url) throws HORBException {
        if (url == null) {
            throw new HORBException("null URL");
        }
        int p = url.indexOf("://");
        if (p <= 0) {
            throw new HORBException("malformed URL " + url);
        }
        protocol = url.substring(0, p);
        String rest = url.substring(p + 3);
        int slash = rest.indexOf('/');
        String hostPort = (slash < 0) ? rest : rest.substring(0, slash);
        objectID = (slash < 0) ? null : rest.substring(slash + 1);
        int colon = hostPort.lastIndexOf(':');
        if (colon < 0) {
            host = hostPort;
            port = DEFAULT_PORT;
        } else {
            host = hostPort.substring(0, colon);
            try {
                port = Integer.parseInt(hostPort.substring(colon + 1));
            } catch (NumberFormatException e) {
                throw new HORBException("malformed port in URL " + url);
            }
        }
        if (host.length() == 0) {
            throw new HORBException("no host in URL " + url);
        }
        this.url = url;
    }

    /**
     * Builds the URL horb://host:port/objectID.
     */
    public HorbURL(String host, int port, String objID) throws HORBException {
        this("horb://" + host + ":" + port + "/" + objID);
    }

    /**
     * Returns the URL as it was given.
     */
    public String getURL() {
        return url;
    }

    public String getProtocol() {
        return protocol;
    }

    /**
     * Returns the host named in the URL.
     */
    String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public String getObjectID() {
        return objectID;
    }

    /**
     * Returns the address the object's server reported, or the URL's host before connecting.
     */
    public String getObjectHostAddress() {
        return (objectHostAddress != null) ? objectHostAddress : host;
    }

    /**
     * Returns the process ID the object's server reported, null before connecting.
     */
    public String getObjectProcessID() {
        return objectProcessID;
    }

    /**
     * Returns a hash of the object's global identity (address, process ID, object ID).
     */
    public int getObjectHashCode() {
        return (getObjectHostAddress() + ":" + objectProcessID + ":" + objectID).hashCode();
    }

    /**
     * Returns a copy of this URL that holds what the object's server reported.
     */
    HorbURL resolved(String hostAddress, String processID) {
        HorbURL u = new HorbURL(url);
        u.objectHostAddress = hostAddress;
        u.objectProcessID = processID;
        return u;
    }

    public String toString() {
        return url;
    }
}
