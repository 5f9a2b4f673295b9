/*
 * Stand-in for the maker's CUD client library (com.belmemex.cud.client), which cannot be had.
 * Written from the calls in 006_cud; see LocalCUDService for what the stand-in does.
 */
package com.belmemex.cud.client.exceptions;

/**
 * The service understood the request and refused it.
 */
public class EServerLogicException extends Exception {

	private static final long serialVersionUID = 1L;

	public EServerLogicException(String message) {
		super(message);
	}
}
