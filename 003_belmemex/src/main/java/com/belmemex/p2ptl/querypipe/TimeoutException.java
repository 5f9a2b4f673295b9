/*
 * Subtype thrown by PipeStreamImpl.read when no message arrives within the pipe's timeout;
 * PipeInputStream turns it into end of stream.
 */
package com.belmemex.p2ptl.querypipe;

public class TimeoutException extends QueryPipeException {

	private static final long serialVersionUID = 2426578629508099232L;

	public TimeoutException() {
		super();
	}

	public TimeoutException(String message) {
		super(message);
	}

	public TimeoutException(String message, Throwable cause) {
		super(message, cause);
	}

	public TimeoutException(Throwable cause) {
		super(cause);
	}
	
}
