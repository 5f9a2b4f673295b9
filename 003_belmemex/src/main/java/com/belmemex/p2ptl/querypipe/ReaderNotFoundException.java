/*
 * Subtype of QueryPipeException, so code that catches the base also catches it; IPipeStream.write
 * declares it.
 */
package com.belmemex.p2ptl.querypipe;

public class ReaderNotFoundException extends QueryPipeException {

	private static final long serialVersionUID = 378180054381338157L;

	public ReaderNotFoundException() {
		super();
	}

	public ReaderNotFoundException(String message) {
		super(message);
	}

	public ReaderNotFoundException(String message, Throwable cause) {
		super(message, cause);
	}

	public ReaderNotFoundException(Throwable cause) {
		super(cause);
	}

}
