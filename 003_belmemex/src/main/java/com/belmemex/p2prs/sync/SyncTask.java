/*
 * Holds the peer a download session syncs with; one is built per started peer.
 */
package com.belmemex.p2prs.sync;

import com.belmemex.p2prs.peer.PeerInfo;

public class SyncTask {
	private PeerInfo peerInfo;
	
	public SyncTask(PeerInfo peerInfo){
		this.peerInfo = peerInfo;
	}
	
	public PeerInfo getPeerInfo(){
		return peerInfo;
	}

}
