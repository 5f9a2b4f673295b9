package com.belmemex.p2ptl.querypipe;

/**
 * Thrown when a pipe message of another type arrives than the one expected.
 */
public class InvalidMessageTypeException extends QueryPipeException {

	private static final long serialVersionUID = 6206233581394372733L;

	public InvalidMessageTypeException(IPipeMessage.Type got, IPipeMessage.Type expected) {
		super(new StringBuilder("Invalid message type: ").append(got)
				.append(", expected: ").append(expected).toString());
	}
}
