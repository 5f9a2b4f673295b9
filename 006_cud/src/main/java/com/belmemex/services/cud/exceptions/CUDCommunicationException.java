/*
 * Checked exception holding a message and a cause; the specific CUD failure types extend it.
 */
package com.belmemex.services.cud.exceptions;

public class CUDCommunicationException extends Exception{

	private static final long serialVersionUID = 1L;

	public CUDCommunicationException(String message, Throwable ex ) {
		super(message, ex);
	}


}
