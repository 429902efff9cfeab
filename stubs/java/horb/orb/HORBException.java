/*
 * Stand-in for the HORB ORB library: the general failure of the ORB (unchecked).
 */
package horb.orb;

/**
 * Failure of the ORB: connection, lookup or protocol error.
 */
public class HORBException extends RuntimeException {

    public HORBException() {
        super();
    }

    public HORBException(String message) {
        super(message);
    }

    public HORBException(Throwable cause) {
        super(cause);
    }
}
