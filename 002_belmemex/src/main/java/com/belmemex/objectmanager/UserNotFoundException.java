package com.belmemex.objectmanager;

/**
 * Exception thrown when a user is not found.
 *
 */
public class UserNotFoundException extends OmRuntimeException {

	/**
	 * Instantiates a new user not found exception.
	 *
	 * @param code the code
	 * @param cause the cause
	 * @param params the params
	 */
	public UserNotFoundException(String code, Exception cause, Object[] params) {
		// This is the only constructor; the code, cause and params all pass to the superclass
		// unchanged.
		super(code, cause, params);
		}

}
