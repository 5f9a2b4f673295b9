/*
 * Identifies a peer by its peerId string and links it to a single ExternalAccount on the account
 * role of AccountPeers.
 */
package com.belmemex.models.personal;

import com.belmemex.models.base.AObject;
import com.belmemex.objectmanager.IConnection;

public class Peer extends AObject {

	private static final long serialVersionUID = -5409161172665956410L;

	public static Peer newPeerInstance(IConnection connection) {
		return (Peer)connection.newObjectInstance(Peer.class);
	}

	public String getPeerId() {
		return (String)getProperty("peerId");
	}
	
	public void setPeerId(String peerId) {
		setProperty("peerId", peerId);
	}

	/**
	 * Returned as ExternalAccount, so a Contact set through the setter below comes back under its
	 * superclass type.
	 */
	public ExternalAccount getAccountByAccountPeers() {
		return (ExternalAccount)getObjectByRelation("AccountPeers", "account");
	}

	public void setAccountByAccountPeers(ExternalAccount account) {
		setObjectByRelation("AccountPeers", "account", account);
	}
	
}
