/*
 * Pairs a discovered advertisement with the domain it was found in. Instances are created only
 * inside the discovery package, as Discovery does for each response element.
 */
package com.belmemex.p2ptl.discovery;

import com.belmemex.p2ptl.domain.IDomain;

import net.jxta.document.Advertisement;

public class ResourceEvent {
    protected IDomain                   domain          = null;
    protected Advertisement             advertisement   = null;

    ResourceEvent(IDomain domain, Advertisement advertisement) {
        this.domain         = domain;
        this.advertisement  = advertisement;
    }

    public IDomain getDomain() {
        return domain;
    }

    public Advertisement getEvent() {
        return advertisement;
    }

}
