/*
 * Stand-in for the maker's CUD client library (com.belmemex.cud.client), which cannot be had.
 * Written from the calls in 006_cud; see LocalCUDService for what the stand-in does.
 */
package com.belmemex.cud.client.exceptions;

/**
 * The service (or a service behind it) could not be reached.
 */
public class ECommunicationException extends Exception {

	private static final long serialVersionUID = 1L;

	public ECommunicationException(String message) {
		super(message);
	}

	public ECommunicationException(String message, Throwable cause) {
		super(message, cause);
	}
}
