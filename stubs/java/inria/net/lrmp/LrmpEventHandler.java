/*
 * Stand-in for the LRMP reliable multicast library (inria.net.lrmp): the receiver of the data and events of a session.
 */
package inria.net.lrmp;

/**
 * Receives the data packets of the other senders, in order per sender, and the session events.
 */
public interface LrmpEventHandler {

    /** Event: packets were lost for good; the object is an LrmpErrorEvent. */
    int UNRECOVERABLE_SEQUENCE_ERROR = 1;

    /** Event: a sender stopped or fell silent; the object is its LrmpEntity. */
    int END_OF_SEQUENCE = 2;

    /**
     * Receives a data packet.
     */
    void processData(LrmpPacket packet);

    /**
     * Receives an event.
     *
     * @param event UNRECOVERABLE_SEQUENCE_ERROR or END_OF_SEQUENCE
     * @param data the event's object
     */
    void processEvent(int event, Object data);
}
