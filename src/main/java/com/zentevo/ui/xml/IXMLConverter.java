package com.zentevo.ui.xml;

import com.zentevo.framework.Configurator;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Converts a service file (XML) to a <code>Configurator</code> and back.
 */
public interface IXMLConverter {

  /**
   * Reads a configuration from a file.
   *
   * @param path path of the XML file
   * @return the configuration
   * @exception MethodNotImplementedException the converter does not read files
   * @exception ConfigurationParsingException the file can not be read or parsed
   */
  Configurator getConfiguratorFromFile(String path)
      throws MethodNotImplementedException, ConfigurationParsingException;

  /**
   * Reads a configuration from a stream.
   *
   * @param xmlStream the XML stream
   * @return the configuration
   * @exception MethodNotImplementedException the converter does not read streams
   * @exception ConfigurationParsingException the stream can not be read or parsed
   */
  Configurator getConfiguratorFromStream(InputStream xmlStream)
      throws MethodNotImplementedException, ConfigurationParsingException;

  /**
   * Writes a configuration as XML into a stream to read.
   *
   * @param config the configuration
   * @return the XML text
   * @exception MethodNotImplementedException the converter does not write
   * @exception ConfigurationParsingException the configuration can not be written
   */
  InputStream getXMLStreamFromConfigurator(Configurator config)
      throws MethodNotImplementedException, ConfigurationParsingException;

  /**
   * Writes a configuration as XML (UTF-8) to a stream.
   *
   * @param config the configuration
   * @param outputStream the destination, closed at the end
   * @exception MethodNotImplementedException the converter does not write
   * @exception ConfigurationParsingException the configuration can not be written
   */
  void writeConfiguratorToStream(Configurator config, OutputStream outputStream)
      throws MethodNotImplementedException, ConfigurationParsingException;
}
