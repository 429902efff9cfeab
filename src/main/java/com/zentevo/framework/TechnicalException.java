package com.zentevo.framework;

import java.io.PrintStream;
import java.io.PrintWriter;

/**
 * Exception for errors occurring in technical objects <br> i.e., errors that occur as result of transfers between layers
 * of the infrastructure.
 */
public class TechnicalException extends Exception {

	// Technical exception messages

	/** The Technical exception with an explicit message. */
	private static final String EXPLICIT_MESSAGE = "TE001";

	/** Exception came from an internal definition of the exception, */
	private static final String EXCEPTION_MESSAGE = "TE002";

	/**
	 * Message of the exception
	 */
	private final String msg;
	/**
	 * Exception that generated this one
	 */
	private Throwable _previousThrowable = null;

	/**
	 * Constructor to build exception with explicit message.
	 * 
	 * @param mess
	 *            explicit message.
	 */
	public TechnicalException(final String mess) {
		// The message is stored in its own field instead of being passed to super, and getMessage
		// is overridden to read it.
		super();
		msg = mess;
	}

	/**
	 * Constructor to build exception from the exception that caused it.
	 * 
	 * @param throwable
	 *            the causing exception.
	 */
	public TechnicalException(final Throwable throwable) {
		super();
		// Keeps the cause's message. A cause with no message gives "" through getMessage.
		msg = throwable.getMessage();
		this._previousThrowable = throwable;
	}

	/**
	 * Prints the cause's trace after this one's, since the cause is not passed on to Throwable.
	 */
	public void printStackTrace() {
		super.printStackTrace();
		if (_previousThrowable != null) {
			_previousThrowable.printStackTrace();
		}

	}

	public String getMessage() {
		if (msg != null) {
			return msg;
		}
		return "";
	}

	/**
	 * @see java.lang.Throwable#printStackTrace(java.io.PrintStream)
	 */
	public void printStackTrace(final PrintStream s) {
		super.printStackTrace(s);

		if (_previousThrowable != null) {
			_previousThrowable.printStackTrace(s);
		}

	}

	/**
	 * @see java.lang.Throwable#printStackTrace(java.io.PrintWriter)
	 */
	public void printStackTrace(final PrintWriter s) {
		super.printStackTrace(s);
		if (_previousThrowable != null) {
			_previousThrowable.printStackTrace(s);
		}

	}

	/**
	 * Get the Technical exception cause.
	 */
	public Throwable getPreviousException() {
		return _previousThrowable;
	}

	/**
	 * Get original message that generated this exception. Original message is equal to current message if this exception
	 * is the first one in chain of exceptions.
	 * 
	 * @return original message.
	 */
	public String getOriginalMessage() {
		// Follows the chain while the links are TechnicalExceptions and returns the message of the
		// first cause of any other type, or the last TechnicalException's message when the chain
		// ends.
		Throwable throwable = this;
		Throwable prevException = throwable;
		while (throwable != null) {
			prevException = throwable;
			if (prevException instanceof TechnicalException) {
				throwable = ((TechnicalException) prevException).getPreviousException();
			} else {
				// Complete, get message of this exception
				return prevException.getMessage();
			}

		}
		return prevException.getMessage();
	}

	/**
	 * Print a simple classical message. Used to print more detail error messages in Error extended classes.
	 */
	public void printMessage() {
		System.out.println("\n");
		System.out.println(getMessage() + ": [ " + getOriginalMessage()
				+ " ]");
		System.out.println("\n");
	}

	/**
	 * Print a simple classical message and stack trace.
	 */
	public void printMessageAndTrace() {
		printMessage();
		printStackTrace();
		System.out.println("\n");
	}

}
