/*
 * Checked CUDCommunicationException subtype that adds no state; it forwards the message and cause.
 */
package com.belmemex.services.cud.exceptions;

public class CUDInvalidCfmCodeException extends CUDCommunicationException{

	private static final long serialVersionUID = 1L;

	public CUDInvalidCfmCodeException(String message, Throwable ex ) {
		super(message, ex);
	}

}
