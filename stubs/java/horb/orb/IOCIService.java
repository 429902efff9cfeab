/*
 * Stand-in for the HORB ORB library: the service view of the connection a request arrived on.
 */
package horb.orb;

/**
 * Service view of a connection, as returned by HORBServer.getIOCIService().
 */
public interface IOCIService {
}
