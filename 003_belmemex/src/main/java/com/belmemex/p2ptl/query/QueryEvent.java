package com.belmemex.p2ptl.query;

import com.belmemex.core.log.Log;
import com.belmemex.core.log.LogService;
import com.belmemex.icelog.Logger;
import com.belmemex.p2ptl.domain.IDomain;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * p2ptl query event.
 *
 */
public class QueryEvent {

    // Log service
	private static Log log = LogService.getLog(QueryEvent.class);

    // The query
    protected InputStream query = null;
    // The domain
    protected IDomain domain = null;
    // The JXTA id of the source peer
    protected String sourceJxtaId = null;

    /**
     * Constructor
     * 
     * @param domain the query domain
     * @param query the query
     * @param sourceJxtaId the JXTA id of the source peer
     */
    QueryEvent(IDomain domain, InputStream query, String sourceJxtaId) {
        this.query = query;
        this.domain = domain;
        this.sourceJxtaId = sourceJxtaId;
    }

    /**
     * Gets the domain
     * 
     * @return the domain
     */
    public IDomain getDomain() {
        return domain;
    }

    /**
     * Gets the query stream
     * 
     * @return the query stream
     */
    public InputStream getQuery() {
        return query;
    }

    /**
     * Gets the JXTA id of the source peer
     * 
     * @return the sourceJxtaId
     */
    public String getSourceJxtaId() {
    	return sourceJxtaId;
    }

    /* debugging; consumes the query stream */
    public String toString() {
    	String result = new String();
    	try {
	        final ByteArrayOutputStream baos = new ByteArrayOutputStream(4096);
	        int bytesRead = -1;
	        final byte[] buff = new byte[4096];
	        while ((bytesRead = query.read(buff)) != -1) {
	            baos.write(buff, 0, bytesRead);
	        }
	        result = baos.toString(); 
    	} catch (IOException e) {
    		Logger.error(this, e);
    	}
    	return result; 
    }
    
}
