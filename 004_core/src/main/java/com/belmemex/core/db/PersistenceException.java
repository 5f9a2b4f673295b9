/*
 * Marks persistence failures as a separate ApplicationException subtype; its four constructors
 * only forward an optional message and cause to the parent and add no state or behaviour.
 */
package com.belmemex.core.db;

import com.belmemex.core.exception.ApplicationException;

public class PersistenceException extends ApplicationException {

    /**
     * @see java.io.Serializable
     */
    private static final long serialVersionUID = -5148236679014101991L;

    public PersistenceException() {
        super();
    }

    public PersistenceException(String message) {
        super(message);
    }

    public PersistenceException(String message, Throwable cause) {
        super(message, cause);
    }

    public PersistenceException(Throwable cause) {
        super(cause);
    }

}
