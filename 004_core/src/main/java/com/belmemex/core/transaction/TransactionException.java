package com.belmemex.core.transaction;

import com.belmemex.core.exception.ApplicationException;

/**
 * TransactionServiceBelmemex rethrows every failed execute as this type, with the handler's
 * exception as cause.
 */
public class TransactionException extends ApplicationException {

	private static final long serialVersionUID = 8029649743306155079L;

	public TransactionException() {
		super();
	}

	public TransactionException(String message) {
		super(message);
	}

	public TransactionException(String message, Throwable cause) {
		super(message, cause);
	}

	public TransactionException(Throwable cause) {
		super(cause);
	}

}
