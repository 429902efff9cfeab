/*
 * Drives an XWAY connection carried over TCP/IP on top of the TCPIP base driver. Connect gets the
 * destination and source XWAY addresses from the host string or from a configuration file on the
 * host, then opens the socket through the base class. initXWAY then builds the XWAY network
 * headers for reading and writing, and when no source is known it first scans source stations with
 * mirror requests. Host names in use are kept in a list so a second Connect to the same host is
 * refused unless the check is turned off, and Disconnect removes them again. readResponse and
 * FillMBapHeader account for the XWAY header around each frame body.
 */
package com.prinofen.util.control.xway;

import com.prinofen.util.control.DriverException;
import com.prinofen.util.control.IMessage;
import com.prinofen.util.control.Message;
import com.prinofen.util.control.TCPIP;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Vector;

public class ETYTCPIP extends TCPIP {
    private final static long serialVersionUID = 1L;
    /**
     * Default number of source stations the scan tries.
     */
    private static int SCAN_XWAY_NB = 10;
    private static int CODECATSIZE = 2;
    public static final short XWAYProtocol = 1;
    public static final byte XWAYDestID = 0;
    public static final short XWAYInvokeID = 0;


    /**
     * Kept per instance; a positive SCAN value from a configuration file replaces it for this and
     * later connects.
     */
    private int m_ScanMaxNb = SCAN_XWAY_NB;
    private Vector m_ConnectedHostList = new Vector();

    private class ADR {
        public AddressXWAY source = null;
        public AddressXWAY dest = null;
        public NetworkProtocolXWAY xway = null;
    }


    /**
     * The first argument is used as the host string; the second is not read.
     */
    public Object Connect ( String selector, String hostName ) throws DriverException {
        return Connect( selector );
    }

    public synchronized Object Connect ( String hostName ) throws DriverException {
        return Connect( hostName, false );
    }

    public synchronized Object Connect ( String hostName, boolean noDuplicateCheck ) throws DriverException 
    {
        boolean scan = false;

        ADR adr = new ADR();

        TCPIPHANDLE tcpiphandle;
        // E.g. "plc:0.0;1.63" gives host "plc", destination text "0.0" and source text "1.63",
        // while "plc:0.0" gives only a destination; the ';' search starts two characters after
        // ':', so a ';' right after ':' is not taken as the separator.
        int pos = hostName.indexOf( ":" );

        String hostname = new String( hostName );

        if( pos != -1 ) {
            hostname = hostName.substring( 0, pos );
            int pos2 = hostName.indexOf( ";", pos + 2 );
            if( pos2 != -1 ) {
                adr.dest = AddressXWAY.parse( hostName.substring( pos + 1, pos2 ) );
                adr.source = AddressXWAY.parse( hostName.substring( pos2 + 1 ) );
            } else {
                adr.dest = AddressXWAY.parse( hostName.substring( pos + 1 ) );
                // In this form the source station is found by the scan.
                scan = true;
            }
        } else {
            try {
                // Without ':', both addresses come from /conf/xway.txt served by the host itself.
                URL url = new URL( "http://" + hostname + "/conf/xway.txt" );
                ConfigurationXWAY config = new ConfigurationXWAY( url );
                adr.dest = config.dest;
                adr.source = config.source;
                if( config.scansNumber > 0 ) {
                    m_ScanMaxNb = config.scansNumber;
                }
            } catch( MalformedURLException mure ) {
                throw new DriverException( "MalformedURL " + DriverException.BAD_DEST_ADDRESS );
            }

            if( adr.source == null && adr.dest != null ) {
                scan = true;
            }
        }

        // Only the host part is compared, so two strings naming the same host with different XWAY
        // addresses still count as duplicates.
        if( ContainsHost( hostname ) && !noDuplicateCheck ) {
            throw new DriverException( "Another Host already connect at : " + hostname );
        }

        tcpiphandle = (TCPIPHANDLE)super.Connect( true, false, hostname, (short)0, (byte)0, XWAYProtocol );

        initXWAY( tcpiphandle, adr, scan );
        if( cat.isInfoEnabled() ) {
            cat.info( "XWAY source (PBF) : Driver " + adr.source.getNetwork() + ", station " + adr.source.getStation() );
            cat.info( "XWAY destination (ETY) : Driver " + adr.dest.getNetwork() + ", station " + adr.dest.getStation() );
        }

        tcpiphandle.Trace();

        setDriverParameters( null );

        // The host is recorded only after the headers are set up, so a failed connect leaves it
        // out of the list.
        m_ConnectedHostList.addElement( hostname );

        return tcpiphandle;
    }

    private boolean ContainsHost ( String hostname ) {
        if( m_ConnectedHostList.isEmpty() ) {
            return false;
        }

        for( int i = 0; i < m_ConnectedHostList.size(); i++ ) {
            if( ( (String)m_ConnectedHostList.elementAt( i ) ).equals( hostname ) ) {
                return true;
            }
        }

        return false;
    }

    public void Disconnect ( Object obj ) {
        super.Disconnect( obj );
        // hostname is read from the handle, so obj must be a TCPIPHANDLE.
        RemoveHost( ( (TCPIPHANDLE)obj ).hostname );
    }

    private void initXWAY ( TCPIPHANDLE tcpiphandle, ADR adr, boolean scan ) throws DriverException {
        if( scan ) {
            int station;
            // the source is on the network of the destination; its station is scanned
            if( adr.source == null ) adr.source = new AddressXWAY( adr.dest.getNetwork(), 63, 0 );

            // try source stations downwards from 63 until one answers the mirror test
            for( int i = 0; i < m_ScanMaxNb; i++ ) {
                // Example with m_ScanMaxNb 10 and destination station 58: stations 63 to 59 are
                // tried, then the loop stops at 58.
                station = 63 - i;

                if( station == adr.dest.station ) {
                    break;
                }

                try {
                    adr.source.station = station;
                    InitHeader( tcpiphandle, adr );
                    // Any exception from the header setup or the mirror test moves on to the next
                    // station; on success adr.source keeps the station that answered.
                    mirrorTest( tcpiphandle, 256 );
                    return;
                } catch( Exception e ) {}
            }

            // Reached when every tried station failed or the scan reached the destination station.
            Disconnect( tcpiphandle );
            throw new DriverException( "Source Address not found" );
        } else {
            try {
                InitHeader( tcpiphandle, adr );
            } catch( Exception e ) {
                Disconnect( tcpiphandle );
                cat.error( "PLC COM classes", e );
                throw new DriverException( "TestConnection :" + e.getMessage() );
            }
        }
    }


    /**
    Writes the mirror request code and category followed by the given string
    into the request of the message and sets the request length.
    @param str the String to be mirrored
    @param iMessage the message which will be sent
    @return the position in the request just after the String
    */
    private int mirrorMap ( String str, IMessage iMessage ) {
        int p = 0;
        int msgpos = 0;
        msgpos = str.length();
        byte[]    codeCat = new byte[CODECATSIZE];
        p = 0;
        codeCat[p++] = (byte)0xFA;
        codeCat[p++] = 0x07;
        System.arraycopy( codeCat, 0, iMessage.getRequest(), 0, CODECATSIZE );
        // The string bytes go after the 2 byte code and category, one byte per char.
        System.arraycopy( str.getBytes( StandardCharsets.ISO_8859_1 ), 0, iMessage.getRequest(), p + 0, str.length() );

        iMessage.setRequestLen( msgpos + CODECATSIZE );
        // The returned position, 2 plus the string length, equals the request length set above.
        p += msgpos;
        return p;
    }

    public void mirrorTest ( Object handle, int flags ) throws Exception {
        IMessage iMessage = getMessage( handle, null );
        // With a request length of N, the probe is N - 2 bytes counting up from 0; ISO-8859-1 maps
        // each byte to one char and back, so the bytes go out unchanged.
        int len = iMessage.getRequestLen() - CODECATSIZE;
        int i;
        byte[]    buf = new byte[len];
        for( i = 0; i < buf.length; i++ ) {
            buf[i] = (byte)i;
        }
        String mirrorTest = new String( buf, StandardCharsets.ISO_8859_1 );
        mirrorMap( mirrorTest, iMessage );
        cat.debug( "MIRROR REQUEST LENGTH:" + len );
        SendReceive( handle, iMessage, 0 );
        String mirrorResponse = mirrorUnmap( iMessage );
        ( (TCPIPHANDLE)handle ).DtgrLength = mirrorResponse.length() + 1;
        if( cat.isInfoEnabled() ) {
            cat.info( "LG MIRROR-TEST="+ mirrorTest.length() );
            cat.info( "LG RESPON-TEST="+ mirrorResponse.length() );
        }
        if( mirrorResponse.length() != mirrorTest.length() ) {
            throw(  new Exception( "Mirror BadResponse="+ mirrorResponse ) );
        }
    }

    /*  This function checks the response code and changes the rest
    of the response back to a string. */
    private String mirrorUnmap( IMessage iMessage ) throws Exception {
        int msgpos = 0;
        // Only the first response byte is checked; the echoed text starts right after it.
        if( (iMessage.getResponse()[msgpos] & 0xFF) !=  0xFB ) {
            throw new Exception( "Mirror BadCodeResponse :" + iMessage.getResponse()[msgpos] );
        }
        msgpos++;
        // the response length counts the MBAP header too
        return new String( iMessage.getResponse(), msgpos, iMessage.getResponseLen() - IOCB.MBAP_HDRSIZE - msgpos, StandardCharsets.ISO_8859_1 );
    }

    private void RemoveHost( String hostname )
    {
        if( m_ConnectedHostList.isEmpty() ) {
            return ;
        }

        for( int i = 0; i < m_ConnectedHostList.size(); i++ ) {
            if( ( (String)m_ConnectedHostList.elementAt( i ) ).equals( hostname ) ) {
                // Removes only the first matching entry.
                m_ConnectedHostList.removeElementAt( i );
                return ;
            }
        }
    }


    private void InitHeader ( TCPIPHANDLE tcpiphandle, ADR adr ) throws Exception
    {
        // The read and write headers are both mapped from this one source and destination pair.
        adr.xway = new NetworkProtocolXWAY( adr.source, adr.dest );

        tcpiphandle.IocbRead.NetHdr = new byte[adr.xway.headersize];
        adr.xway.map( tcpiphandle.IocbRead.NetHdr, 0 );
        // This skeleton is sized with the DtgrLength in place before the call; the next line
        // resets it to 256 minus the header length, which the write skeleton then uses.
        tcpiphandle.IocbRead.Skeleton = new Message( tcpiphandle.DtgrLength );
        tcpiphandle.DtgrLength = 256 - tcpiphandle.IocbRead.NetHdr.length;

        AddressXWAY MDsource = new AddressXWAY( adr.source.getNetwork(), adr.source.getStation() + 1, adr.source.getGate() );
        tcpiphandle.IocbWrite.NetHdr = new byte[adr.xway.headersize];
        adr.xway.map( tcpiphandle.IocbWrite.NetHdr, 0 );
        tcpiphandle.IocbWrite.Skeleton = new Message( tcpiphandle.DtgrLength );
    }


    public int readResponse ( IOCB iocb, byte[] resp ) throws IOException {
        int r = 0, t = 0;
        // Example: with resplen 40 and an 8 byte header, the header goes into a local array used
        // only for the trace, and 32 body bytes go into resp from index 0; the return value is
        // that body length.
        byte[] hdr = new byte[iocb.NetHdr.length];
        if( hdr.length != 0 ) {
            // the header, too, may come in several segments
            new DataInputStream( iocb.input ).readFully( hdr, 0, hdr.length );
            // resplen is reduced by the header size first, so the body read below must fill
            // exactly what remains; the end of the stream before that counts as an error.
            iocb.resplen -= hdr.length;

            TraceReq( hdr, "TCPIP HDR received " + iocb.resplen );

            r = iocb.input.read( resp, t, iocb.resplen );
            // TCP may deliver the body in several segments: read on until it is complete
            while( r > 0 && r < iocb.resplen ) {
                int n = iocb.input.read( resp, r, iocb.resplen - r );
                r = n == -1 ? -1 : r + n;
            }

            if( r != iocb.resplen ) {
                if ( r == -1 ) {
                    throw new DriverException( "EOF" );
                }
                throw new DriverException( "BAD RESPONSE LENGTH :"+ r );
            }

            TraceReq( resp, "TCPIP Request received:" );

            t += r;
        } else {
            throw new DriverException( "Empty HDR" );
        }

        return t;
    }

    // the length includes the XWAY network header
    public void FillMBapHeader( byte cmd, IOCB iocb, byte[] buf, int len )
    {
        super.FillMBapHeader( cmd, iocb, buf, len + iocb.NetHdr.length );
    }
}
