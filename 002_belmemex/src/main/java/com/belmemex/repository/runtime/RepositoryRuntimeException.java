/*
 * Unchecked exception for repository errors, built with a message and, optionally, a cause.
 */
package com.belmemex.repository.runtime;

public class RepositoryRuntimeException extends RuntimeException {

    public RepositoryRuntimeException(String msg, Throwable cause) {
        super(msg, cause);
    }

    public RepositoryRuntimeException(String msg) {
        super(msg);
    }

}
