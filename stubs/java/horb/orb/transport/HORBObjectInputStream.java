/*
 * Stand-in for the HORB ORB library: the object stream that received objects are read from; a
 * proxy read from it reconnects with the user name and identification it carries.
 */
package horb.orb.transport;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;

/**
 * Object stream of the transport, carrying the client's user name and identification.
 */
public class HORBObjectInputStream extends ObjectInputStream {

    /** User name of the connection, or null. */
    public String username;

    /** Identification of the connection, or null. */
    public Object identification;

    public HORBObjectInputStream(InputStream in) throws IOException {
        super(in);
    }
}
