/*
 * Represents an account by its accountId string and the peers linked through the AccountPeers
 * relation; Contact extends it without adding properties.
 */
package com.belmemex.models.personal;

import com.belmemex.models.base.AObject;
import com.belmemex.objectmanager.IConnection;

import java.util.Collection;

public class ExternalAccount extends AObject {

	private static final long serialVersionUID = 8916205865238643537L;

	public static ExternalAccount newExternalAccountInstance(IConnection connection) {
		return (ExternalAccount)connection.newObjectInstance(ExternalAccount.class);
	}

	public String getAccountId() {
		return (String)getProperty("accountId");
	}
	
	public void setAccountId(String accountId) {
		setProperty("accountId", accountId);
	}

	/**
	 * Raw collection on the peer role; Peer.setAccountByAccountPeers writes the account role of
	 * the same relation.
	 */
	public Collection getPeerByAccountPeers() {
		return getObjectsByRelation("AccountPeers", "peer");
	}
	
	public void addPeerByAccountPeers(Peer peer) {
		addObjectByRelation("AccountPeers", "peer", peer);
	}
	
	public void removePeerByAccountPeers(Peer peer) {
		removeObjectByRelation("AccountPeers", "peer", peer);
	}
}
