/*
 * Stand-in for the LRMP reliable multicast library (inria.net.lrmp): the settings of a session.
 */
package inria.net.lrmp;

/**
 * Settings of a session. This stand-in always delivers reliably and in order; it uses maxRate to
 * pace sending, sendWindowSize as the number of sent packets kept for retransmission and
 * rcvWindowSize as the number of early packets kept per sender.
 */
public class LrmpProfile {

    /** Reliability class (3: no loss). */
    public int reliability = 3;

    /** Throughput class (3: adapted). */
    public int throughput = 3;

    /** Lowest sending rate, kbit/s. */
    public int minRate = 32;

    /** Highest sending rate, kbit/s. */
    public int maxRate = 256;

    /** Sent packets kept for retransmission. */
    public int sendWindowSize = 64;

    /** Early packets kept per sender. */
    public int rcvWindowSize = 64;

    /** Receiver report selection (1: none). */
    public int rcvReportSelection = 1;

    /** Deliver each sender's packets in order. */
    public boolean ordered = true;

    private LrmpEventHandler handler = null;

    public LrmpProfile() {
    }

    /**
     * Sets the handler of received data and events.
     */
    public void setEventHandler(LrmpEventHandler handler) {
        this.handler = handler;
    }

    LrmpEventHandler getEventHandler() {
        return handler;
    }
}
