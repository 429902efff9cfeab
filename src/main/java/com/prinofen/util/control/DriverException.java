package com.prinofen.util.control;

/**
 * Error raised by a communication driver or by the driver/protocol factory.
 */
public class DriverException extends ControlException
{
    /** The requested driver or protocol reference is not defined */
    public static final int NOT_SUPPORTED = 1;

    /** The destination address of a connection is not valid */
    public static final int BAD_DEST_ADDRESS = 2;

    /**
     * Constructor.
     * @param message the error text
     */
    public DriverException( String message )
    {
        // The status stays 0.
        super( message );
    }

    /**
     * Constructor.
     * @param status the error code, e.g. NOT_SUPPORTED
     */
    public DriverException( int status )
    {
        // The text becomes "Control error " and the code, for example "Control error 1" for
        // NOT_SUPPORTED.
        super( status );
    }
}
