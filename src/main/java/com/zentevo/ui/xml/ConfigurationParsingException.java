package com.zentevo.ui.xml;

/**
 * Raised when a configuration can not be read from or written to XML.
 */
public class ConfigurationParsingException extends Exception {

  private static final long serialVersionUID = 10000L;

  /**
   * @param message text of the failure
   */
  public ConfigurationParsingException(String message) {
    // The message is the only detail; no cause is kept.
    super(message);
  }
}
