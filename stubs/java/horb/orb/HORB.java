/*
 * Stand-in for the HORB ORB library: the entry point that hands out the transport factory of a
 * protocol.
 */
package horb.orb;

/**
 * Hands out the transport factory of a protocol. Only the socket protocol "horb" exists.
 */
public class HORB {

    /** Name of the socket protocol. */
    private static final String PROTOCOL_HORB = "horb";

    private static Factory horbFactory = new HORBFactory();

    /**
     * Returns the factory of the protocol.
     *
     * @param protocol protocol name, "horb"
     * @return the factory, or null if the protocol is not supported
     */
    public static Factory getFactory(String protocol) {
        if (PROTOCOL_HORB.equals(protocol)) {
            return horbFactory;
        }
        return null;
    }
}
