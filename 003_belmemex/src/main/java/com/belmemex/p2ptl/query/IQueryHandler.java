package com.belmemex.p2ptl.query;

import java.io.OutputStream;

/**
 * @page qm JXTA query pattern
 * 
 * Handler for queries and their responses.
 */

public interface IQueryHandler {

    /**
     * Method is called upon a QUERY event from the net.
     * 
     * @param event the event
     * @param outputStream the outputStream your write the response query
     * to send it back to the publisher
     */
    public void processQuery(QueryEvent event, OutputStream outputStream);

    /**
     * Method is called upon a RESPONSE event from the net.
     * 
     * @param event the event
     */
    public void processResponse(QueryEvent event);
}
