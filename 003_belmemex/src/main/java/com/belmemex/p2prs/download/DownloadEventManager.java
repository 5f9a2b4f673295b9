/*
 * Takes replica events through the IEventManager callback, keeps no state, and its enqueueEvent
 * returns without acting on the replica it is given.
 */
package com.belmemex.p2prs.download;

import com.belmemex.p2prs.IReplicationService;
import com.belmemex.p2prs.dispatch.IEventManager;
import com.belmemex.p2prs.replica.ReplicaInfo;

public class DownloadEventManager implements IEventManager {

	/**
	 * The service argument is not stored, so an instance keeps no reference to it.
	 */
	public DownloadEventManager(IReplicationService service) {

	}

	/**
	 * @see com.belmemex.p2prs.dispatch.IEventManager#enqueueEvent(com.belmemex.p2prs.replica.ReplicaInfo)
	 */
	public void enqueueEvent(ReplicaInfo replica) {

	}

}
