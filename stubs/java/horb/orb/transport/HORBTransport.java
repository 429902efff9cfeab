/*
 * Stand-in for the HORB ORB library: the socket sessions of the transport, client and server
 * side.
 */
package horb.orb.transport;

import horb.orb.Factory;
import horb.orb.HORBServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Iterator;
import java.util.Vector;

/**
 * Opens and prepares the sockets of the transport, and closes the client ones on dispose.
 */
public class HORBTransport {

    /** Client sockets not closed yet. */
    private static Vector clientSockets = new Vector();

    /**
     * Prepares an accepted socket: reads time out after the server timeout.
     */
    public static Socket createServerSession(Socket socket, Factory factory) throws IOException {
        if (HORBServer.getServerTimeout() > 0) {
            socket.setSoTimeout(HORBServer.getServerTimeout());
        }
        socket.setTcpNoDelay(true);
        return socket;
    }

    /**
     * Opens a client socket; connecting and reads time out after the given time.
     *
     * @param timeout milliseconds, 0 or less for none
     */
    public static Socket createClientSession(String host, int port, int timeout) throws IOException {
        Socket socket = new Socket();
        try {
            socket.connect(new InetSocketAddress(host, port), Math.max(timeout, 0));
            if (timeout > 0) {
                socket.setSoTimeout(timeout);
            }
            socket.setTcpNoDelay(true);
        } catch (IOException e) {
            socket.close();
            throw e;
        }
        synchronized (clientSockets) {
            Iterator it = clientSockets.iterator();
            while (it.hasNext()) {
                if (((Socket) it.next()).isClosed()) {
                    it.remove();
                }
            }
            clientSockets.addElement(socket);
        }
        return socket;
    }

    /**
     * Closes every client connection still open.
     */
    public static void dispose() {
        synchronized (clientSockets) {
            Iterator it = clientSockets.iterator();
            while (it.hasNext()) {
                try {
                    ((Socket) it.next()).close();
                } catch (IOException e) {
                    // already failed: nothing to release
                }
            }
            clientSockets.removeAllElements();
        }
    }
}
