/*
 * Checked exception for access failures, offering the four usual Exception constructors: none,
 * message, cause, and message with cause.
 */
package com.belmemex.workplace.services;

public class InvalidAccessException extends Exception {

	private static final long serialVersionUID = -814586690036841607L;

	public InvalidAccessException() {
		super();
	}

	public InvalidAccessException(String message, Throwable cause) {
		super(message, cause);
	}

	public InvalidAccessException(String message) {
		super(message);
	}

	public InvalidAccessException(Throwable cause) {
		super(cause);
	}


}
