/*
 * Stand-in for the LRMP reliable multicast library (inria.net.lrmp): a data packet.
 */
package inria.net.lrmp;

/**
 * A data packet: a buffer whose first getOffset() bytes are kept for the session header, the
 * data following them.
 */
public class LrmpPacket {

    /** Largest datagram sent. */
    static final int MTU = 1400;

    /** Bytes of the session header. */
    static final int HEADER_LENGTH = 20;

    private byte[] buffer;
    private int dataLength = 0;
    private boolean reliable = true;
    private LrmpEntity source = null;

    /**
     * Creates an empty reliable packet.
     */
    public LrmpPacket() {
        buffer = new byte[MTU];
    }

    /**
     * Creates a received packet.
     */
    LrmpPacket(byte[] buffer, int dataLength, LrmpEntity source) {
        this.buffer = buffer;
        this.dataLength = dataLength;
        this.source = source;
    }

    /**
     * Returns the whole buffer; the data starts at getOffset().
     */
    public byte[] getDataBuffer() {
        return buffer;
    }

    /**
     * Returns the room for data.
     */
    public int getMaxDataLength() {
        return buffer.length - HEADER_LENGTH;
    }

    /**
     * Returns where the data starts in the buffer.
     */
    public int getOffset() {
        return HEADER_LENGTH;
    }

    public void setDataLength(int length) {
        if (length < 0 || length > getMaxDataLength()) {
            throw new IllegalArgumentException("data length " + length);
        }
        dataLength = length;
    }

    public int getDataLength() {
        return dataLength;
    }

    public boolean isReliable() {
        return reliable;
    }

    /**
     * Returns the sender of a received packet, null for one to send.
     */
    public LrmpEntity getSource() {
        return source;
    }
}
