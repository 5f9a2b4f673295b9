/*
 * Creates the transport pair: a NetServer for listening or a NetClient for connecting. Only server
 * creation is synchronized.
 */
package com.belmemex.p2prs.transport;

import com.belmemex.p2prs.peer.PeerInfo;
import com.belmemex.p2ptl.domain.IDomain;

public class ClientServerFactory implements INetFactory {

	@Override
	synchronized public INetServer newServer(IDomain domain, String serviceId,
			PeerInfo pi, boolean isPrivate)
			throws Exception {
		return new NetServer(domain, serviceId, pi, isPrivate);
	}

	@Override
	public INetClient newClient(IDomain domain, String serviceId,
			PeerInfo pi) throws Exception {
		return new NetClient(domain, serviceId, pi);
	}
	
}
