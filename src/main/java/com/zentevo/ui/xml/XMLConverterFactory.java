/*
 * Creates an IXMLConverter by reflection from a class name; SERVER and CLIENT both name
 * XMLConverter.
 */
package com.zentevo.ui.xml;

/**
 * Returns an IXMLConverter implementation depending on the parameter.
 * 
 */

public class XMLConverterFactory {
	public static final String SERVER = "com.zentevo.ui.xml.XMLConverter";
	public static final String CLIENT ="com.zentevo.ui.xml.XMLConverter";
		
	public static final IXMLConverter getImpl (String conv) throws ImplementationNotFoundException {
	    try {
		// Any failure, including a wrong type, becomes an ImplementationNotFoundException without
		// its cause.
		return (IXMLConverter)Class.forName(conv).newInstance();
	    } catch (Exception e) {
		throw new ImplementationNotFoundException();
	    }
	}
}
