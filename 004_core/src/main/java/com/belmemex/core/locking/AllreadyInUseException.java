/*
 * Unchecked exception raised by LockObjectProvider.getSingelLockObject when a key is already
 * registered as a single lock; its constructors forward message and cause to ApplicationException.
 */
package com.belmemex.core.locking;

import com.belmemex.core.exception.ApplicationException;

public class AllreadyInUseException extends ApplicationException {



	private static final long serialVersionUID = -1645287684292346556L;

    public AllreadyInUseException() {
		super();
	}

    public AllreadyInUseException(String s) {
        super(s);
    }

    public AllreadyInUseException(Throwable e) {
        super(e);
    }
    public AllreadyInUseException(String s, Throwable e) {
        super(s,e);
    }


}
