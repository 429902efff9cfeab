package com.zentevo.orb;

import com.zentevo.framework.TechnicalException;

/**
 * Failure of the ORB layer: the ORB server cannot be created or an object cannot be registered.
 */
public class ORBException extends TechnicalException {

	/**
	 * Builds the exception with an explicit message.
	 * @param message explicit message
	 */
	public ORBException(String message) {
		super(message);
	}

	/**
	 * Builds the exception from the ORB exception that caused it.
	 * @param cause the causing exception
	 */
	public ORBException(Throwable cause) {
		// Hands the ORB failure to TechnicalException as the cause, rather than only its message.
		super(cause);
	}
}
