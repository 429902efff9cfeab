package com.prinofen.util.control.xway;

import com.prinofen.util.control.DriverException;

import java.util.StringTokenizer;

/**
 * Address of a station on an X-Way network, written in decimal as network.station or
 * network.station.gate (e.g. "1.63"); the gate defaults to 0.
 */
public class AddressXWAY
{
    /** Station number, changed while scanning for a free source station */
    public int station;

    private int network;
    private int gate;

    /**
     * Constructor.
     * @param network the network number
     * @param station the station number
     * @param gate the gate number
     */
    public AddressXWAY( int network, int station, int gate )
    {
        this.network = network;
        this.station = station;
        this.gate = gate;
    }

    /**
     * Parses network.station[.gate], each number in 0..255.
     * @param text the address
     * @return the address
     * @throws DriverException if the text is not such an address
     */
    public static AddressXWAY parse( String text ) throws DriverException
    {
        // Dots come back as tokens, so numbers and dots must alternate; "1..2" fails when the
        // second dot is parsed as a number.
        StringTokenizer st = new StringTokenizer( text.trim(), ".", true );
        // Unset levels stay 0, which is how a missing gate becomes 0.
        int[] levels = new int[3];
        int count = 0;
        boolean expectNumber = true;
        while( st.hasMoreTokens() ) {
            String token = st.nextToken();
            if( expectNumber ) {
                // A fourth number is refused before it would overflow the array.
                if( count == levels.length ) {
                    throw new DriverException( "Bad XWAY address : " + text );
                }
                try {
                    levels[count] = Integer.parseInt( token );
                } catch( NumberFormatException e ) {
                    throw new DriverException( "Bad XWAY address : " + text );
                }
                // The range check keeps each number within one header byte.
                if( levels[count] < 0 || levels[count] > 255 ) {
                    throw new DriverException( "Bad XWAY address : " + text );
                }
                count++;
            } else if( !token.equals( "." ) ) {
                throw new DriverException( "Bad XWAY address : " + text );
            }
            expectNumber = !expectNumber;
        }
        // a complete address ends with a number: two or three of them
        if( count < 2 || expectNumber ) {
            // Empty text, a single number or a trailing dot such as "1.63." ends up here.
            throw new DriverException( "Bad XWAY address : " + text );
        }
        // "1.63" gives network 1, station 63, gate 0.
        return new AddressXWAY( levels[0], levels[1], levels[2] );
    }

    /**
     * Returns the network number.
     * @return the network
     */
    public int getNetwork( )
    {
        return network;
    }

    /**
     * Returns the station number.
     * @return the station
     */
    public int getStation( )
    {
        return station;
    }

    /**
     * Returns the gate number.
     * @return the gate, 0 if not given
     */
    public int getGate( )
    {
        return gate;
    }
}
