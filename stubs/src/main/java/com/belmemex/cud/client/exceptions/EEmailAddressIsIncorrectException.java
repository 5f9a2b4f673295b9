/*
 * Stand-in for the maker's CUD client library (com.belmemex.cud.client), which cannot be had.
 * Written from the calls in 006_cud; see LocalCUDService for what the stand-in does.
 */
package com.belmemex.cud.client.exceptions;

/**
 * An e-mail address is not well formed.
 */
public class EEmailAddressIsIncorrectException extends EServerLogicException {

	private static final long serialVersionUID = 1L;

	public EEmailAddressIsIncorrectException(String message) {
		super(message);
	}
}
