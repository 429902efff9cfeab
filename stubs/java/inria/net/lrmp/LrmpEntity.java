/*
 * Stand-in for the LRMP reliable multicast library (inria.net.lrmp): a member of the multicast session.
 */
package inria.net.lrmp;

/**
 * A sender of the session. One instance stands for one sender while it is heard, so instances
 * compare by identity.
 */
public class LrmpEntity {

    private int id;

    LrmpEntity(int id) {
        this.id = id;
    }

    /**
     * Returns the sender's session ID.
     */
    public int getID() {
        return id;
    }

    public String toString() {
        return "LrmpEntity(" + Integer.toHexString(id) + ")";
    }
}
