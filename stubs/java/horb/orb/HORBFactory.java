/*
 * Stand-in for the HORB ORB library: the factory of the socket transport.
 */
package horb.orb;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;

/**
 * Factory of the TCP socket transport.
 */
class HORBFactory implements Factory {

    public ServerIOCI createServerIOCI() {
        return new HORBServerIOCI();
    }

    public IOCI createIOCI() {
        return new HORBIOCI();
    }

    /**
     * Opens a listening socket on all interfaces; the address may be reused at once after a
     * previous server closed.
     */
    public ServerSocket createServerSocket(int port, int backlog) throws IOException {
        ServerSocket s = new ServerSocket();
        try {
            s.setReuseAddress(true);
            s.bind(new InetSocketAddress(port), backlog);
        } catch (IOException e) {
            s.close();
            throw e;
        }
        return s;
    }
}
