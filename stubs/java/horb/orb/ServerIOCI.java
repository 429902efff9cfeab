/*
 * Stand-in for the HORB ORB library: the listening end of a transport.
 */
package horb.orb;

import java.io.IOException;
import java.net.InetAddress;

/**
 * Listening end of a transport: accepts connections and knows the local address.
 */
public interface ServerIOCI {

    /**
     * Opens the listening socket.
     */
    void serverInit(int port, Factory factory) throws IOException;

    /**
     * Waits for a connection and returns its call interface (null if it was dropped).
     */
    IOCI serverAccept() throws IOException;

    /**
     * Closes the listening socket and the accepted connections.
     */
    void serverClose();

    int getLocalPort();

    String getLocalHostAddress() throws IOException;

    InetAddress getLocalInetAddress() throws IOException;

    void setLocalInetAddress(InetAddress address) throws IOException;

    /**
     * Tells whether accepting on the port is allowed.
     */
    boolean checkServerAccept(int port);
}
