package com.zentevo.operatingmode;

/**
 * Raised when an operation does not fit the current operating mode of an object, e.g. the
 * removal of a running service.
 */
public class OperatingModeException extends Exception {

  /**
   * Fixed, so serialized instances stay readable across compatible class changes.
   */
  private static final long serialVersionUID = 10000L;

  /**
   * @param message text of the misuse
   */
  public OperatingModeException(String message) {
    super(message);
  }
}
