package com.zentevo.ui.xml;

/**
 * Raised when the converter class asked for can not be loaded as an <code>IXMLConverter</code>.
 */
public class ImplementationNotFoundException extends Exception {

  private static final long serialVersionUID = 10000L;

  /**
   * Builds the exception.
   */
  public ImplementationNotFoundException() {
    // Carries no message; the class name asked for is not recorded.
    super();
  }
}
