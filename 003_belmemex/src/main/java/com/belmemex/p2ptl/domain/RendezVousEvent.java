/*
 * Rendezvous status notice for a domain, consumed by DerivedDomain.handle. The codes 0, 1, 4 and 5
 * are not contiguous, so callers compare against the named constants. SUPER_EVENTS lists all four,
 * and only the package can create events.
 */
package com.belmemex.p2ptl.domain;

public class RendezVousEvent {
    protected int                           event;
    protected IDomain                       domain                  = null;

    public static final int                 SUPER_CONNECT           = 0;
    public static final int                 SUPER_RECONNECT         = 1;
    public static final int                 SUPER_DISCONNECT        = 4;
    public static final int                 SUPER_FAILED            = 5;
    public static final int[]               SUPER_EVENTS            = {SUPER_CONNECT, SUPER_FAILED, SUPER_DISCONNECT, SUPER_RECONNECT};

    RendezVousEvent(IDomain domain, int event) {
        this.domain  = domain;
        this.event   = event;
    }

    public int getStatus() {
        return event;
    }

    public IDomain getDomain() {
        return domain;
    }
}
