/*
 * Unchecked exception for socket failures. Because it is a RuntimeException, it passes through
 * IOException handlers, as TLSocket's connect argument checks do.
 */
package com.belmemex.p2ptl.socket;

/**
 * TLSocket related exception!
 */
public class TLSocketException extends RuntimeException {
    
	private static final long serialVersionUID = 1372105109135886854L;

	public TLSocketException() {
	}//ctor

	public TLSocketException(String message) {
		super(message);
	}//ctor

	public TLSocketException(Throwable cause) {
		super(cause);
	}//ctor

	public TLSocketException(String message, Throwable cause) {
		super(message, cause);
	}//ctor

}//cls
