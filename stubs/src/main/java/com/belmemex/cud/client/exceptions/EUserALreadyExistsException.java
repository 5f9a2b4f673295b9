/*
 * Stand-in for the maker's CUD client library (com.belmemex.cud.client), which cannot be had.
 * Written from the calls in 006_cud; see LocalCUDService for what the stand-in does.
 */
package com.belmemex.cud.client.exceptions;

/**
 * An account with this login name exists already.
 */
public class EUserALreadyExistsException extends EServerLogicException {

	private static final long serialVersionUID = 1L;

	public EUserALreadyExistsException(String message) {
		super(message);
	}
}
