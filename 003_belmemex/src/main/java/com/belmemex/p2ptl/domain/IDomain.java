/*
 * Domain contract: exposes the name and JXTA peer group, registers and removes rendezvous,
 * discovery and state listeners, and controls and reports the rendezvous connection and the
 * enabled state.
 */
package com.belmemex.p2ptl.domain;

import net.jxta.peergroup.PeerGroup;

public interface IDomain {
    public String getName();
    public PeerGroup getPeerGroup();
    public boolean register(IRendezVousListener listener);
    public boolean unregister(IRendezVousListener listener);
    public boolean register(IDiscoveryListener listener);
    public boolean unregister(IDiscoveryListener listener);
    public boolean register(IDomainStateListener listener);
    public boolean unregister(IDomainStateListener listener);
    public boolean isConnectedToRendezVous();
    public void disconnectFromRendezVous();
    public void connectToRendezVous();
    public boolean isEnabled();

}
