/*
 * Contract for collecting peer network details: connected super edges, relays, and refreshed
 * details for caller-supplied peers.
 */
package com.belmemex.workplace.services.techinfo;

import java.util.Collection;

public interface ITechInfo
{
	public Collection<SuperEdgeInfo> getSuperEdgeInfo();
	public Collection<SuperEdgeInfo> getRelaysInfo();
	public Collection<PeerTechInfo> getPeersTechInfo(Collection<PeerTechInfo> peers);
	public PeerTechInfo updatePeerTechInfo(PeerTechInfo techInfo);
}
