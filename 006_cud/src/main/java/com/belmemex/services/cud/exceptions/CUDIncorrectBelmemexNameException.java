/*
 * Separate checked subtype of CUDCommunicationException; it only forwards the message and cause to
 * the base constructor.
 */
package com.belmemex.services.cud.exceptions;

public class CUDIncorrectBelmemexNameException extends CUDCommunicationException{

	private static final long serialVersionUID = 1123L;

	public CUDIncorrectBelmemexNameException( String message, Throwable ex ) {
		super(message, ex);
	}

}
