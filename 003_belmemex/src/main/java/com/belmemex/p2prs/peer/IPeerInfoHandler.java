/*
 * A callback that is handed a remote peer's PeerInfo.
 */
package com.belmemex.p2prs.peer;

public interface IPeerInfoHandler {
	public void handle(PeerInfo remotePeerInfo);
}
