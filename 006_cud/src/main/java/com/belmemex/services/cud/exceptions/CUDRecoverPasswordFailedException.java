/*
 * Subtype of CUDCommunicationException, so a catch of the base type also catches it; the message
 * and cause are forwarded.
 */
package com.belmemex.services.cud.exceptions;

public class CUDRecoverPasswordFailedException extends CUDCommunicationException{

	private static final long serialVersionUID = 1L;

	public CUDRecoverPasswordFailedException(String message, Throwable ex ) {
		super(message, ex);
	}

}
