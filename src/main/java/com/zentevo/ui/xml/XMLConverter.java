/*
 * Parses UTF-8 XML into a new Configurator by running a MinML2 SAX parser with a
 * ConfiguratorBuilder that fills the model. The export back to XML is inherited from the parent
 * class. The file and stream entry points both go through _getConfiguratorFromStream and turn any
 * failure into a ConfigurationParsingException after logging its cause.
 */
package com.zentevo.ui.xml;

import com.zentevo.framework.Configurator;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.log4j.Category;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

import uk.co.wilson.xml.MinML2;

/**
 * Implementation of the xml to Configurator and Configurator to XML converter.
 * 
 */

public class XMLConverter extends AbstractXMLConverter {
	
	protected static final  Category cat = Category.getInstance(XMLConverter.class.getName());
	
	public XMLConverter() {
		
	}

	
	/**
	 * 
	 * {@inheritDoc}
	 */
	public Configurator getConfiguratorFromFile(String xmlFilePath)
			throws MethodNotImplementedException, ConfigurationParsingException {
		Configurator model = null;
        FileInputStream fis = null;
	    try {
            fis = new FileInputStream(xmlFilePath);
            model = _getConfiguratorFromStream (fis);
            fis.close();
            return model;
        } catch (SAXParseException e) {
            cat.debug("Error parsing file " + xmlFilePath + " in line " + e.getLineNumber() + " and column " + e.getColumnNumber(), e);
            throw new ConfigurationParsingException("Parsing Exception for file "+xmlFilePath);
        } catch (Exception e) {
            cat.debug("Error getting configurator from file "+ xmlFilePath, e);
			throw new ConfigurationParsingException("Error getting configuration for file " + xmlFilePath);
		}
	}
	
	/**
	 * 
	 * {@inheritDoc}
	 */
	public Configurator getConfiguratorFromStream(InputStream xmlStream)
	throws ConfigurationParsingException {
		Configurator model = null;
		try {
			model= _getConfiguratorFromStream(xmlStream);
		} catch (Exception e) {
			cat.error("",e);
			throw new ConfigurationParsingException("Parsing Exception");
		}
		return model;
	}
	
	public Configurator _getConfiguratorFromStream(InputStream xmlStream)
			throws IOException, SAXException {

		Configurator model = new Configurator();
		MinML2 parser = new MinML2();
		// The builder writes into model in place, and it also serves as the error handler, whose
		// callbacks only log at debug level and rethrow nothing.
		ConfiguratorBuilder builder = new ConfiguratorBuilder(model);
		parser.setContentHandler(builder);
		parser.setErrorHandler(builder);
		
		// The input is decoded as UTF-8, the same encoding that writeConfiguratorToStream writes.
		InputStreamReader xmlSR = new InputStreamReader(xmlStream, "UTF-8");
		// java parser lies here.
		parser.parse(xmlSR);	
		// Closing the reader also closes the caller's stream.
		xmlSR.close();
		if (cat.isDebugEnabled()
				&& model != null)
			cat.debug("configuration = " + model);
		
		return model;
	}	
}
