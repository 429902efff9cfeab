/*
 * Stand-in for the HORB ORB library: a network failure during a remote call.
 */
package horb.orb;

/**
 * The connection failed during a remote call.
 */
public class NetException extends HORBException {

    public NetException(Throwable cause) {
        super(cause);
    }
}
