/*
 * Stand-in for the HORB ORB library: an exception thrown by the remote implementation.
 */
package horb.orb;

/**
 * The remote implementation threw; the message is the remote exception's text.
 */
public class RemoteException extends HORBException {

    public RemoteException(String message) {
        super(message);
    }
}
