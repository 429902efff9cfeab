package com.prinofen.util.control;

import com.prinofen.util.control.modbus.ModbusAnalyser;
import com.prinofen.util.control.umas.UmasAnalyser;
import com.prinofen.util.control.xway.UniteAnalyser;
import com.zentevo.data.IMultiData;

/**
 * Miscellaneouses operations to analyse address.
 * This class is part of the IO package 
 */
public class Parser
{


//  ---------------------------------------------------------------------------
//
//  Permet de produire un objet Address bien forme 
//
//  ---------------------------------------------------------------------------
	/**
	 * Parse a string representing a device address with the analyser
	 * of the given protocol.
	 * @param protocol the protocol used for parsing
	 * @param address the address as string
	 * @param value data located at the specified address
	 * @return an object representing the address of the entity
	 * referenced
	 * @throws ProtocolException if the protocol name is unknown
	 */
	public static Address parse( String protocol, String address, IMultiData value )
			throws ProtocolException
	{
        Address addr;
		
		// The name must match exactly, case included; a null protocol throws NullPointerException
		// rather than ProtocolException.
		if( protocol.equals( "UMAS" ) )
		{
		    addr = ( new UmasAnalyser( ) ).parse( address, value );    
		}
		else if( protocol.equals( "UNITE" ) || protocol.equals( "UNITE_SIMULATION" ) )
		{
            // UNITE_SIMULATION is parsed the same way as UNITE.
            addr = ( new UniteAnalyser( ) ).parse( address,  value );    
        }
		else if( protocol.equals( "MODBUS" ) )
		{
		    addr = ( new ModbusAnalyser( ) ).parse( address, value );    
        }
		else if (protocol.equals( "UMASMB" ))
		{
		    // UMASMB uses the same analyser as UMAS.
		    addr = ( new UmasAnalyser( ) ).parse( address, value );
		}
		else
		{
			// Any unlisted name is rejected here, so adding a protocol needs a branch above.
			throw new ProtocolException( "bad protocol name " + protocol );
		}
		
		return addr;
	}
}
