/*
 * Distinct CUDCommunicationException subtype that callers can catch on its own; message and cause
 * pass unchanged to the base.
 */
package com.belmemex.services.cud.exceptions;

public class CUDEmailAddressIsIncorrectException extends CUDCommunicationException{

	private static final long serialVersionUID = 8490123404266365840L;

	public CUDEmailAddressIsIncorrectException(String message, Throwable ex ) {
		super(message, ex);
	}

}
