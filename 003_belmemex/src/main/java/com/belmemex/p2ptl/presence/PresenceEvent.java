package com.belmemex.p2ptl.presence;

import com.belmemex.p2ptl.domain.IDomain;

import java.util.HashMap;

/**
 * Generic presence event.
 * 
 *
 */
public class PresenceEvent {

    // Data map
    protected HashMap data = null;

    // Domain
    protected IDomain domain = null;

    /**
     * Constructor
     * 
     * @param domain the domain
     * @param data   the data
     */
    PresenceEvent(IDomain domain, HashMap data) {
        this.domain = domain;
        this.data = data;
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
     * Gets the data map
     * 
     * @return the data map
     */
    public HashMap getData() {
        return data;
    }
}
