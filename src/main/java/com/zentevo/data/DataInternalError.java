package com.zentevo.data;

/**
 * Raised when a value can not be copied, e.g. an object value that can not be serialized.
 */
public class DataInternalError extends Error {

  /**
   * Fixed id; changing it breaks reading instances serialized earlier.
   */
  private static final long serialVersionUID = 10000L;

  /**
   * @param message text of the failure
   */
  public DataInternalError(String message) {
    super(message);
  }
}
