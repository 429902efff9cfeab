/*
 * Stand-in for the HORB ORB library: the remote object has no such method.
 */
package horb.orb;

/**
 * The remote object has no method with the requested number.
 */
public class NoMethodException extends HORBException {

    public NoMethodException(String message) {
        super(message);
    }
}
