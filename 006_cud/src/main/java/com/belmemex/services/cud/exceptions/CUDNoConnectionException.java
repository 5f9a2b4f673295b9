/*
 * Catchable apart from its CUDCommunicationException base; the constructor simply forwards the
 * message and cause.
 */
package com.belmemex.services.cud.exceptions;

public class CUDNoConnectionException extends CUDCommunicationException{

	private static final long serialVersionUID = 1L;

	public CUDNoConnectionException(String message, Throwable ex ) {
		super(message, ex);
	}

}
