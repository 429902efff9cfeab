/*
 * Stand-in for the HORB ORB library: the marker of client-side proxies of remote objects.
 */
package horb.orb;

/**
 * Marks a client-side proxy of a remote object.
 */
public interface Proxy {
}
