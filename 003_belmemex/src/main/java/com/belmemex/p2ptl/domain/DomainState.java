/*
 * Caches whether a domain is enabled. It registers itself as that domain's state listener at
 * construction and updates the flag from each DomainStateEvent until destruct unregisters it.
 * finalize warns when destruct was skipped.
 */
package com.belmemex.p2ptl.domain;

import com.belmemex.icelog.Logger;
import com.belmemex.p2ptl.destructive.IDestructive;
import com.belmemex.p2ptl.error.TLErrMessage;

public class DomainState implements IDomainStateListener, IDestructive {
    protected IDomain                           domain          = null;
    /**
     * volatile so a value written by handle is seen by threads calling isEnabled.
     */
    protected volatile boolean                  isEnabled       = true;

    public DomainState(IDomain domain) {
        TLErrMessage.throwNullPointerException(domain);
        this.domain = domain;
        this.domain.register((IDomainStateListener)this);
        isEnabled   = domain.isEnabled();
    }

    public void destruct() {
        if (domain != null) {
            domain.unregister((IDomainStateListener)this);
            domain = null;
        }
    }

    @Override
    protected void finalize() {
        if (domain != null) {
            Logger.warning(this, "Finalizer's called before destruct(), FIXIT of " + (Object)this);
        }
        destruct();
    }

    public void handle(DomainStateEvent event) {

        Logger.trace(this, "Handle DSE: " + event.getState() + " of " + (Object)this);
        // Any state other than ENABLED, including unknown codes, counts as disabled.
        isEnabled = DomainStateEvent.ENABLED == event.getState();
    }

    public boolean isEnabled() {
        return isEnabled;
    }

}
