/*
 * Stand-in for the HORB ORB library: no object is registered under the requested ID.
 */
package horb.orb;

/**
 * No object is registered under the requested object ID.
 */
public class NoObjectException extends HORBException {

    public NoObjectException(String message) {
        super(message);
    }
}
