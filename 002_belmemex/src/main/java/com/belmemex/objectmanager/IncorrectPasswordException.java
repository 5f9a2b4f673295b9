package com.belmemex.objectmanager;

/**
 * Exception in case of wrong password on connection creation.
 */

public class IncorrectPasswordException extends OmRuntimeException { 
	public IncorrectPasswordException() {
		// Passes a message key rather than a literal message, with null for the two remaining
		// arguments.
		super("connection.create.exception.wrongpassword", null, null);
	}
}
