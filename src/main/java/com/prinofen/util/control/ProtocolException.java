/*
 * Signals protocol errors as a ControlException carrying a text, an integer code from the
 * constants below, or both, each passed unchanged to the superclass.
 */
package com.prinofen.util.control;

/**
 * Management of protocol error
 */
public class ProtocolException extends ControlException 
{
	static public int ONLINE_UPDATE=14;
	static public int BAD_RESPONSE_CODE=10;
	static public int BAD_RESPONSE_CONTENT=11;
	static public int BAD_ADDRESS=12;
	static public int BAD_DATA_LENGTH=13;
	static public int BAD_SIGNATURE=15;
   
    /**
     * Constructor
     * @param excepionId the error code
     */
    public ProtocolException( int excepionId )
    {
    	super( excepionId ); 
    }

    /**
     * Text-only form, with no code; Parser throws it for an unknown protocol name.
     */
    public ProtocolException( String message )
    {
    	super( message ); 
		
    }

    public ProtocolException( String message, int excepionId )
    {
    	super( message, excepionId ); 
		
    }
}
