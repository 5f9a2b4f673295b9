/*
 * Builds servers and clients for a domain, a service id and a peer, so callers stay unaware of the
 * concrete transport.
 */
package com.belmemex.p2prs.transport;

import com.belmemex.p2prs.peer.PeerInfo;
import com.belmemex.p2ptl.domain.IDomain;

public interface INetFactory {
	
	public INetServer newServer( 
			IDomain domain,
			String serviceId, 
			PeerInfo pi,
			boolean isPrivate) throws Exception;
	
	public INetClient newClient( 
			IDomain domain, String serviceId, PeerInfo pi)
	throws Exception;
	
}
