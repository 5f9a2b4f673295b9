/*
 * Stand-in for the maker's CUD client library (com.belmemex.cud.client), which cannot be had.
 * Written from the calls in 006_cud; see LocalCUDService for what the stand-in does.
 */
package com.belmemex.cud.client.exceptions;

/**
 * The account is not confirmed yet, or the confirmation code is wrong.
 */
public class EInvalidCfmCodeException extends EServerLogicException {

	private static final long serialVersionUID = 1L;

	public EInvalidCfmCodeException(String message) {
		super(message);
	}
}
