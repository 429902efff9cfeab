package com.prinofen.util.control;

/**
 * Error raised by the control layer (devices, controls, protocols, drivers). It carries a
 * status code, 0 when only a text is given.
 */
public class ControlException extends RuntimeException
{
    /** Error code, 0 when not given */
    private int status = 0;

    /**
     * Constructor.
     * @param id the error code
     */
    public ControlException( int id )
    {
        // The text is made from the code; for example 5 gives "Control error 5".
        super( "Control error " + id );
        status = id;
    }

    /**
     * Constructor.
     * @param message the error text
     */
    public ControlException( String message )
    {
        // The status stays 0.
        super( message );
    }

    /**
     * Constructor.
     * @param message the error text
     * @param id the error code
     */
    public ControlException( String message, int id )
    {
        super( message );
        status = id;
    }

    /**
     * Returns the error code.
     * @return the code given at construction, 0 if none
     */
    public int getStatus( )
    {
        return status;
    }

    /**
     * Returns the error text.
     * @return the message, empty if none was given
     */
    public String getExplanation( )
    {
        String text = getMessage( );
        // The explanation is never null, so callers can concatenate it directly.
        return ( text == null ) ? "" : text;
    }
}
