package com.zentevo.ui.xml;

/**
 * Raised by a converter for a conversion it does not offer.
 */
public class MethodNotImplementedException extends Exception {

  /**
   * No constructor is declared, so only the one without message exists.
   */
  private static final long serialVersionUID = 10000L;
}
