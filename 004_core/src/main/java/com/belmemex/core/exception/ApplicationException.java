/*
 * Unchecked base exception whose four constructors pass message and cause straight to
 * RuntimeException, so callers need not declare it.
 */
package com.belmemex.core.exception;

public class ApplicationException extends RuntimeException {

	private static final long serialVersionUID = -1645287684292346556L;




	public ApplicationException() {
		super();
	}

    public ApplicationException(String s) {
        super(s);
    }

    public ApplicationException(Throwable e) {
        super(e);
    }
    public ApplicationException(String s,Throwable e) {
        super(s,e);
    }

}
