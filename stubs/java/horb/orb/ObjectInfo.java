/*
 * Stand-in for the HORB ORB library: the entry of a registered object in the object table.
 */
package horb.orb;

/**
 * A registered object: its class, ID, skeleton and the port it is served on.
 */
public class ObjectInfo {

    public String className;
    public String objectID;
    public Skeleton skeleton;
    public int port;
    public boolean daemon;

    ObjectInfo(String className, String objectID, Skeleton skeleton, int port, boolean daemon) {
        this.className = className;
        this.objectID = objectID;
        this.skeleton = skeleton;
        this.port = port;
        this.daemon = daemon;
    }
}
