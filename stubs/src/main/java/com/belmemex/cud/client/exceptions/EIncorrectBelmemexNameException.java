/*
 * Stand-in for the maker's CUD client library (com.belmemex.cud.client), which cannot be had.
 * Written from the calls in 006_cud; see LocalCUDService for what the stand-in does.
 */
package com.belmemex.cud.client.exceptions;

/**
 * The Belmemex name breaks the name rules of BelmemexNameValidator.
 */
public class EIncorrectBelmemexNameException extends EServerLogicException {

	private static final long serialVersionUID = 1L;

	public EIncorrectBelmemexNameException(String message) {
		super(message);
	}
}
