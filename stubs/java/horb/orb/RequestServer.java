/*
 * Stand-in for the HORB ORB library: the server of one client connection, which binds it to a
 * registered object and dispatches its calls to the object's skeleton.
 */
package horb.orb;

import java.io.EOFException;
import java.io.IOException;
import java.net.SocketTimeoutException;

import org.apache.log4j.Category;

/**
 * Serves one client connection: reads the connect request, finds the object in the server's
 * object table (asking the activator on a miss), answers with the server's address and process
 * ID, then dispatches calls until the client closes, the connection fails or no request comes
 * within the server timeout.
 */
public class RequestServer implements Runnable {

    private final static Category cat = Category.getInstance(RequestServer.class.getName());

    private static IActivator activator = null;

    /** The connection served. */
    IOCI ioci;

    private HORBServer server;

    /**
     * @param server the server that accepted the connection
     * @param ioci the connection
     */
    public RequestServer(HORBServer server, IOCI ioci) {
        this.server = server;
        this.ioci = ioci;
    }

    /**
     * Sets the activator asked for objects that are not registered.
     */
    public static void activation(IActivator anActivator) {
        activator = anActivator;
    }

    public void run() {
        String client = ioci.toString();
        Skeleton skeleton = null;
        try {
            skeleton = accept(client);
            if (skeleton != null) {
                serve(skeleton, client);
            }
        } catch (IOException e) {
            if (cat.isDebugEnabled()) {
                cat.debug("connection from " + client + " ended: " + e);
            }
        } catch (RuntimeException e) {
            cat.error("connection from " + client + " failed: " + e, e);
        } finally {
            if (skeleton != null) {
                skeleton.clientEndHook(client);
            }
            ioci.release();
        }
    }

    /**
     * Reads the connect request and answers it.
     *
     * @return the skeleton of the object, or null if it is not found
     */
    private Skeleton accept(String client) throws IOException {
        int request = ioci.recvInt();
        if (request != HORBIOCI.REQUEST_CONNECT) {
            cat.error("connection from " + client + " did not start with a connect request");
            return null;
        }
        String objectID = ioci.recvString();
        String className = ioci.recvString();
        ioci.recvInt(); // major version
        ioci.recvInt(); // minor version
        ioci.recvString(); // password
        ioci.recvObject("java.lang.Object", new Goldberg()); // option
        ioci.recvInt(); // connection type
        ObjectInfo info = lookup(objectID);
        if (info == null) {
            cat.error("connect from " + client + ": object " + objectID + " not found");
            ioci.sendStatus(HORBIOCI.CONNECT_REFUSED);
            ioci.sendString("object " + objectID + " not found");
            ioci.kick();
            return null;
        }
        if (cat.isDebugEnabled()) {
            cat.debug("connect from " + client + " to " + objectID + " as " + className);
        }
        ioci.sendStatus(HORBIOCI.CONNECT_OK);
        ioci.sendString(HORBServer.getLocalHostAddress());
        ioci.sendString(HORBServer.getProcessID());
        ioci.kick();
        return info.skeleton;
    }

    private ObjectInfo lookup(String objectID) {
        ObjectTable table = HORBServer.getObjectTable();
        if (table == null || objectID == null) {
            return null;
        }
        ObjectInfo info = table.get(objectID);
        if (info == null && activator != null) {
            try {
                activator.activate(objectID);
            } catch (RuntimeException e) {
                cat.error("activation of " + objectID + " failed: " + e);
            }
            info = table.get(objectID);
        }
        return info;
    }

    /**
     * Dispatches requests until the connection ends.
     */
    private void serve(Skeleton skeleton, String client) throws IOException {
        while (true) {
            int request;
            try {
                request = ioci.recvInt();
            } catch (SocketTimeoutException e) {
                cat.debug("no request from " + client + " within "
                        + HORBServer.getServerTimeout() + " ms");
                return;
            } catch (EOFException e) {
                return;
            }
            switch (request) {
            case HORBIOCI.REQUEST_CALL:
                short classNo = (short) ioci.recvInt();
                short methodNo = (short) ioci.recvInt();
                if (server != null && server.serverStatus != null) {
                    server.serverStatus.lastUsedTime = System.currentTimeMillis();
                }
                try {
                    skeleton.dispatch(ioci, classNo, methodNo);
                } catch (IOException e) {
                    // A skeleton may throw after it has answered; only a failed connection ends it.
                    if (!(ioci instanceof HORBIOCI) || ((HORBIOCI) ioci).isBroken()) {
                        throw e;
                    }
                    cat.error("method " + methodNo + " from " + client + ": " + e);
                }
                if (ioci instanceof HORBIOCI && ((HORBIOCI) ioci).isBroken()) {
                    return;
                }
                break;
            case HORBIOCI.REQUEST_RELEASE:
                skeleton.objectReleasedHook();
                break;
            case HORBIOCI.REQUEST_CLOSE:
                return;
            default:
                cat.error("unknown request " + request + " from " + client);
                return;
            }
        }
    }
}
