/*
 * Stand-in for the HORB ORB library: the creator of objects on their first request.
 */
package horb.orb;

/**
 * Creates and registers an object when a client asks for an object ID that is not registered.
 */
public interface IActivator {

    /**
     * Creates and registers the object of the given ID.
     *
     * @param key the object ID
     */
    void activate(String key);
}
