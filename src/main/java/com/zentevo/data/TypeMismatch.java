package com.zentevo.data;

/**
 * Raised when the value of an <code>IData</code> has no representation in the type asked for,
 * e.g. <code>getInt()</code> on a text that is not a number.
 */
public class TypeMismatch extends RuntimeException {

  private static final long serialVersionUID = 10000L;

  /**
   * Builds the exception; the type asked for is logged by the caller.
   */
  public TypeMismatch() {
    // Unchecked, so callers need not catch it even though the getters list it in their throws
    // clauses.
    super();
  }
}
