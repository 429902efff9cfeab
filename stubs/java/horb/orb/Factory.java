/*
 * Stand-in for the HORB ORB library: the maker of the transport objects of one protocol.
 */
package horb.orb;

import java.io.IOException;
import java.net.ServerSocket;

/**
 * Makes the transport objects of one protocol.
 */
public interface Factory {

    /**
     * Returns a new server transport.
     */
    ServerIOCI createServerIOCI() throws Exception;

    /**
     * Returns a new, unconnected call interface.
     */
    IOCI createIOCI() throws Exception;

    /**
     * Opens a listening socket on all interfaces.
     */
    ServerSocket createServerSocket(int port, int backlog) throws IOException;
}
