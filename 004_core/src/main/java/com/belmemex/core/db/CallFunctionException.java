package com.belmemex.core.db;

/**
 * A PersistenceException subtype whose constructors pass the message and cause straight to the
 * superclass.
 */
public
class CallFunctionException extends PersistenceException
{
    /**
     * Fixed so serialized instances stay compatible across builds.
     */
    private static final long serialVersionUID = -3760422172953120976L;

    /**
     * Creates a CallFunctionException without detail message.
     */
    public CallFunctionException()
    { }

    /**
     * Constructs a CallFunctionException with the specified detail message.
     * @param s - the detail message.
     */
    public CallFunctionException( String s )
    { super( s ); }

    /**
     * Constructs a CallFunctionException with the specified detail message and cause.
     * @param s - the detail message.
     * @param t - the cause.
     */
    public CallFunctionException( String s, Throwable t )
    { super( s, t ); }

}
