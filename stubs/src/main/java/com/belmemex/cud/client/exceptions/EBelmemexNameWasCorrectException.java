/*
 * Stand-in for the maker's CUD client library (com.belmemex.cud.client), which cannot be had.
 * Written from the calls in 006_cud; see LocalCUDService for what the stand-in does.
 */
package com.belmemex.cud.client.exceptions;

/**
 * The account's Belmemex name keeps the name rules already, so it is not changed.
 */
public class EBelmemexNameWasCorrectException extends EServerLogicException {

	private static final long serialVersionUID = 1L;

	public EBelmemexNameWasCorrectException(String message) {
		super(message);
	}
}
