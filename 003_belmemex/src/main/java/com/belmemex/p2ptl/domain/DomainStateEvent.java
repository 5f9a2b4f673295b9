/*
 * State-change notice for one domain, ENABLED (1) or DISABLED (0). PrimaryDomain.enable reuses one
 * instance and rewrites domain for each recipient.
 */
package com.belmemex.p2ptl.domain;

public class DomainStateEvent {

    protected int                   event;
    protected IDomain               domain      = null;

    public static final int         ENABLED  = 1;
    public static final int         DISABLED = 0;

    DomainStateEvent(IDomain domain, int state) {
        this.domain  = domain;
        this.event   = state;
    }

    public int getState() {
        return event;
    }

    public IDomain getDomain() {
        return domain;
    }

}
