/*
 * Stand-in for the HORB ORB library: the opt-in of an object told when its client disconnects.
 */
package horb.orb;

/**
 * Implemented by a remote object that wants to know when a client connection ends.
 */
public interface HasClientEndHook {

    /**
     * Called when a client connection to the object ends.
     *
     * @param connectionInfo address of the client
     */
    void _clientEndHook(String connectionInfo);
}
