/*
 * Stand-in for the LRMP reliable multicast library (inria.net.lrmp): a failure of the multicast session.
 */
package inria.net.lrmp;

/**
 * The multicast session could not be opened or a packet could not be sent.
 */
public class LrmpException extends Exception {

    public LrmpException(String message) {
        super(message);
    }
}
