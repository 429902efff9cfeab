/*
 * Reads the XWAY settings of a station from a text file fetched over HTTP, filling the destination
 * and source addresses and the number of scan attempts. The lines are split into space-separated
 * tokens, and a keyword DEST, SOURCE or SCAN in any case, followed by a separate "=" token, takes
 * the next token as its value, e.g. "SCAN = 20".
 */
package com.prinofen.util.control.xway;

import com.prinofen.util.control.DriverException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.StringTokenizer;

class ConfigurationXWAY {

    AddressXWAY dest;
    AddressXWAY source;
    int scansNumber;

    ConfigurationXWAY ( URL url ) throws DriverException
    {
        HttpURLConnection connection = null;
        BufferedReader br = null;


        try {
            connection = (HttpURLConnection)url.openConnection();

            // A response without a Content-Length header reports -1 and is refused before any
            // reading.
            if( connection.getContentLength() == -1 ) {
                throw new DriverException( "Could not connect to XWAY configuration file : [" + url + "]" );
            }

            br = new BufferedReader( new InputStreamReader( connection.getInputStream() ) );

            String line;

            // Keys missing from the file leave dest and source null and scansNumber 0; a SCAN
            // value that is not a number is ignored.
            while( (line = br.readLine()) != null ) {
                line = line.trim();
                if( line != null && line.length() > 0 ) {
                    StringTokenizer st = new StringTokenizer( line, " " );
                    while( st.hasMoreTokens() ) {
                        String word = st.nextToken();
                        if( word.toUpperCase().equals( "DEST" ) && st.nextToken().equals( "=" ) ) {
                            dest = AddressXWAY.parse( st.nextToken() );
                        }
                        else if( word.toUpperCase().equals( "SOURCE" ) && st.nextToken().equals( "=" ) ) {
                            source = AddressXWAY.parse( st.nextToken() );
                        }
                        else if( word.toUpperCase().equals( "SCAN" ) && st.nextToken().equals( "=" ) ) {
                            try {
                                scansNumber = Integer.parseInt( st.nextToken() );
                            } catch( Exception e ) {}
                        }
                    }
                }
            }
        } catch( IOException ioe ) {
            throw new DriverException( "IOException :" + ioe.getMessage() );
        } finally {
            try {
                if( br != null ) {
                    br.close();
                }

                if( connection != null ) {
                    // Closing errors are ignored so they cannot replace an exception already being
                    // thrown.
                    connection.disconnect();
                }
            } catch( Exception e ) {}
        }
    }

}
