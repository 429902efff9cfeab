/*
 * Stand-in for the LRMP reliable multicast library (inria.net.lrmp): the event of packets of a
 * sender that cannot be recovered.
 */
package inria.net.lrmp;

/**
 * Packets of a sender were lost for good; delivery goes on after the gap.
 */
public class LrmpErrorEvent {

    /** The sender whose packets were lost. */
    public LrmpEntity source;

    LrmpErrorEvent(LrmpEntity source) {
        this.source = source;
    }
}
