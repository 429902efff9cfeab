/*
 * Stand-in for the HORB ORB library: the opt-in of an object told when a client releases it.
 */
package horb.orb;

/**
 * Implemented by a remote object that wants to know when a client releases it.
 */
public interface HasObjectReleasedHook {

    /**
     * Called when a client releases the object.
     */
    void _objectReleasedHook();
}
