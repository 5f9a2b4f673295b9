/*
 * Callback told through DomainStateEvent when a domain is enabled or disabled.
 */
package com.belmemex.p2ptl.domain;

public interface IDomainStateListener {
    public void handle( DomainStateEvent event);
}
