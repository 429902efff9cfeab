/*
 * Stand-in for the HORB ORB library: the table of the objects a server serves, by object ID.
 */
package horb.orb;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Objects served by this process: object ID to ObjectInfo.
 */
public class ObjectTable extends Hashtable {

    public ObjectTable() {
        super();
    }

    /**
     * Returns the entry of the object ID, or null.
     */
    public ObjectInfo get(String objID) {
        return (ObjectInfo) super.get(objID);
    }

    /**
     * Adds an object.
     */
    public void put(String hbClass, String objID, Skeleton skeleton, int port, boolean daemon) {
        super.put(objID, new ObjectInfo(hbClass, objID, skeleton, port, daemon));
    }

    /**
     * Removes an object.
     *
     * @exception NoObjectException no object has this ID
     */
    public ObjectInfo remove(String objID) throws NoObjectException {
        ObjectInfo info = (ObjectInfo) super.remove(objID);
        if (info == null) {
            throw new NoObjectException("object " + objID + " not registered");
        }
        return info;
    }

    /**
     * Returns the object ID under which the implementation is registered, or null.
     */
    public synchronized String searchObject(Object impl) {
        Enumeration e = keys();
        while (e.hasMoreElements()) {
            String id = (String) e.nextElement();
            ObjectInfo info = get(id);
            if (info != null && info.skeleton != null && info.skeleton.getObject() == impl) {
                return id;
            }
        }
        return null;
    }
}
