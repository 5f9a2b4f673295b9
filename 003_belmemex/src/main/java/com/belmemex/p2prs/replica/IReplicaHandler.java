package com.belmemex.p2prs.replica;

/**
 * Implementations are selected by the type string from getSupportedType and report a boolean
 * result from handle.
 */
public interface IReplicaHandler {

    public static final String TYPE_DELIMITER = ";";
    
    /**
     * Method <code>getSupportedType</code> returns
     * 
     * @return {@link String}
     */
    public String getSupportedType();
    
    /**
     * Method <code>handle</code> is the automatically called method used
     * to start handling the order.
     * 
     * @param event {@link ReplicaEvent}
     * 
     * @returns boolean
     */
    public boolean handle(ReplicaEvent event);
}
