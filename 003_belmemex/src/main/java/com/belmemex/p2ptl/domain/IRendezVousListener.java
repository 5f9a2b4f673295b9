/*
 * Callback receiving a domain's rendezvous status changes as RendezVousEvent.
 */
package com.belmemex.p2ptl.domain;

public interface IRendezVousListener {
    public void handle( RendezVousEvent event);
}
