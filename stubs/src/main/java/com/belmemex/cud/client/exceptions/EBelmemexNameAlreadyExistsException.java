/*
 * Stand-in for the maker's CUD client library (com.belmemex.cud.client), which cannot be had.
 * Written from the calls in 006_cud; see LocalCUDService for what the stand-in does.
 */
package com.belmemex.cud.client.exceptions;

/**
 * The new Belmemex name belongs to another account.
 */
public class EBelmemexNameAlreadyExistsException extends EServerLogicException {

	private static final long serialVersionUID = 1L;

	public EBelmemexNameAlreadyExistsException(String message) {
		super(message);
	}
}
