/*
 * Stand-in for the HORB ORB library: the server side of a remote object.
 */
package horb.orb;

import java.io.IOException;

/**
 * Server side of a remote object: reads the arguments of a call, calls the implementation and
 * writes the status and the result.
 */
public interface Skeleton {

    short getMajorVersion();

    short getMinorVersion();

    /**
     * Returns the implementation.
     */
    Object getObject();

    /**
     * Sets the implementation.
     */
    void setObject(Object o) throws HORBException;

    /**
     * Serves one call whose class and method numbers were read.
     *
     * @return true if creating the object failed
     */
    boolean dispatch(IOCI ioci, short classNo, short methodNo) throws IOException;

    /**
     * Creates the implementation for a remote create.
     */
    Object createObject(short classNo, IOCI ioci) throws IOException;

    /**
     * Called when a client connection ends.
     */
    void clientEndHook(String connectionInfo);

    /**
     * Called when a client releases the object.
     */
    void objectReleasedHook();
}
