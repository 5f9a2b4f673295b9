/*
 * Pairs an IReplicationService with an optional ReplicaInfo, which handlers read back through the
 * two getters.
 */
package com.belmemex.p2prs.replica;

import com.belmemex.core.log.Log;
import com.belmemex.core.log.LogService;
import com.belmemex.p2prs.IReplicationService;
import com.belmemex.p2prs.error.RSErrMessage;

public class ReplicaEvent {

    private static Log log = LogService.getLog(ReplicaEvent.class);
    
    protected ReplicaInfo ri = null;
    
    protected IReplicationService service = null;
    
    public ReplicaEvent(IReplicationService service, ReplicaInfo ri) {
        
        // Null arguments are rejected only when debug logging is enabled; otherwise a null service
        // or replica info is stored as given.
        if (log.isDebugEnabled()) {
            RSErrMessage.throwNullPointerException(service);
            RSErrMessage.throwNullPointerException(ri);
        }
        
        this.service = service;
        this.ri = ri;
    }
    
    /**
     * Leaves ri null, so getEvent returns null for events built with this constructor.
     */
    public ReplicaEvent(IReplicationService service) {
        
        if (log.isDebugEnabled()) {
            RSErrMessage.throwNullPointerException(service);
        }
        
        this.service = service;
    }

    /**
     * Method <code>getService</code> returns
     * 
     * @return {@link IReplicationService}
     */
    public IReplicationService getService() {
        return service;
    }

    /**
     * Method <code>getEvent</code> returns
     * 
     * @return {@link ReplicaInfo}
     */
    public ReplicaInfo getEvent() {
        return ri;
    }
}
