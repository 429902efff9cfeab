package com.prinofen.util.control.xway;

/**
 * The X-Way network header (NPDU) sent between the MBAP header and the UNI-TE or UMAS request
 * on an X-Way over TCP/IP connection; the response carries a header of the same size, which
 * is skipped.
 * <p>
 * Layout, one byte per field:
 * <ul>
 * <li>when both gates are 0, 5 bytes: <code>F0, source station, source network,
 * destination station, destination network</code>;</li>
 * <li>otherwise 7 bytes: <code>F1, source station, source network, destination station,
 * destination network, source gate, destination gate</code>.</li>
 * </ul>
 * For example source 1.10 and destination 0.2 give <code>F0 0A 01 02 00</code>.
 */
public class NetworkProtocolXWAY
{
    /** Size of the header in bytes */
    public int headersize;

    private AddressXWAY source;
    private AddressXWAY dest;

    /**
     * Constructor.
     * @param source the address of this station
     * @param dest the address of the destination station
     */
    public NetworkProtocolXWAY( AddressXWAY source, AddressXWAY dest )
    {
        this.source = source;
        this.dest = dest;
        // Fixed here from the gates; map writes the two gate bytes only when it is 7, so the
        // buffer must hold headersize bytes.
        headersize = ( source.getGate() == 0 && dest.getGate() == 0 ) ? 5 : 7;
    }

    /**
     * Writes the header.
     * @param buf the buffer, with headersize bytes free from off on
     * @param off where the header starts
     * @return the offset after the header
     */
    public int map( byte[] buf, int off )
    {
        int p = off;
        // Each cast keeps the low 8 bits; parsed addresses are already within 0..255.
        buf[p++] = (byte)( headersize == 5 ? 0xF0 : 0xF1 );
        // The station is read on each call, so a source station changed while scanning is written
        // by the next map.
        buf[p++] = (byte)source.getStation();
        buf[p++] = (byte)source.getNetwork();
        buf[p++] = (byte)dest.getStation();
        buf[p++] = (byte)dest.getNetwork();
        if( headersize == 7 ) {
            buf[p++] = (byte)source.getGate();
            buf[p++] = (byte)dest.getGate();
        }
        return p;
    }
}
