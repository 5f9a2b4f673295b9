package com.belmemex.p2ptl.querypipe;

/**
 * Thrown when the other end has closed the pipe.
 */
public class PipeClosedException extends QueryPipeException {

	private static final long serialVersionUID = -4127538306416640151L;

	public PipeClosedException() {
		super();
	}
}
