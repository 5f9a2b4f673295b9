/*
 * Stand-in for the maker's CUD client library (com.belmemex.cud.client), which cannot be had.
 * Written from the calls in 006_cud; see LocalCUDService for what the stand-in does.
 */
package com.belmemex.cud.client.exceptions;

/**
 * Unknown login name or wrong password.
 */
public class EAccDeniedException extends EServerLogicException {

	private static final long serialVersionUID = 1L;

	public EAccDeniedException(String message) {
		super(message);
	}
}
