package com.belmemex.p2prs.dispatch;

import com.belmemex.icelog.Logger;
import com.belmemex.p2prs.IReplicationService;
import com.belmemex.p2prs.error.RSErrMessage;
import com.belmemex.p2prs.peer.PeerInfo;
import com.belmemex.p2prs.replica.ReplicaInfo;
import com.belmemex.p2ptl.destructive.IDestructive;

/**
 * <p>
 * This is the class responsible for finding the handler of the object via
 * <code>IEventManager</code> If the handler found, inserts the object into
 * handler's object queue, if not, goes on.
 * </p>
 */
public final class EventDispatcher implements IDestructive {

	private IReplicationService service = null;

	/**
	 * <p>
	 * Create an <code>EventDispatcher</code> instance that uses the
	 * <code>IReplicationService</code> for parameter.
	 * </p>
	 * 
	 * @param service
	 *            An implementation of <code>IReplicationService</code>
	 * @return An <code>EventDispatcher</code>
	 */
	public static final EventDispatcher newEventDispatcher(
			IReplicationService service) {
		return new EventDispatcher(service);
	}

	private EventDispatcher(IReplicationService service) {
		// A null service is rejected here, so the dispatch methods use it without checking.
		RSErrMessage.throwNullPointerException(service);
		this.service = service;
	}

	/**
	 * <p>
	 * Destruct the instance.
	 * </p>
	 * 
	 * @see com.belmemex.p2ptl.destructive.IDestructive#destruct()
	 */
	@Override
	public void destruct() {
		// After this, any dispatch of a live peer's event throws NullPointerException, because
		// service is dereferenced.
		service = null;
	}

	/**
	 * <p>
	 * Insert the <code>ReplicaInfo</code> into the queue manager if
	 * <code>toQueue</code> is true, otherwise into the replica manager.
	 * </p>
	 * 
	 * @param info
	 *            The <code>ReplicaInfo</code> object to distrubute
	 * @param toQueue
	 *            The routing
	 */
	public final void dispatchEvent(ReplicaInfo info, boolean toQueue) {
		// Null is rejected before the liveness check below dereferences info.
		RSErrMessage.throwNullPointerException(info);

		Logger.trace(this, "{ dispatchEvent() of " + info);
		// Events whose peer is not alive are dropped silently, and neither manager sees them.
		if (info.getPeerInfo().isAlive()) {
			if (toQueue) {
				service.getQueueManager().enqueueEvent(info);
			} else {
				service.getReplicaManager().enqueueEvent(info);
			}
		}
		Logger.trace(this, "} dispatchEvent() of " + info);
	}

	/**
	 * <p>
	 * Makes a new <code>ReplicaInfo</code> from the given <code>PeerInfo</code>
	 * and insert it into the <code>QueueManager</code>
	 * </p>
	 * 
	 * @param peerInfo
	 *            The <code>PeerInfo</code> for <code>ReplicaInfo</code>
	 */
	public final void dispatchEvent(PeerInfo peerInfo) {
		Logger.trace(this, "{ dispatchEvent() of " + peerInfo);
		// In this overload the check comes after the entry trace, so a null peer is traced once
		// before it is rejected.
		RSErrMessage.throwNullPointerException(peerInfo);

		if (peerInfo.isAlive()) {
			// A replica built from the peer alone always goes to the queue manager, never to the
			// replica manager.
			ReplicaInfo info = ReplicaInfo.valueOf(peerInfo);
			service.getQueueManager().enqueueEvent(info);
		}
		Logger.trace(this, "} dispatchEvent() of " + peerInfo);
	}

	/**
	 * <p>
	 * Insert given <code>ReplicaInfo</code> into the <code>ReplicaManager</code>
	 * </p>
	 * 
	 * @param info
	 *            The <code>ReplicaInfo</code> object to distrubute
	 */
	public final void dispatchEvent(ReplicaInfo info) {
		Logger.trace(this, "{ dispatchEvent() of " + info);
		RSErrMessage.throwNullPointerException(info);

		if (info.getPeerInfo().isAlive()) {
			service.getReplicaManager().enqueueEvent(info);
		}
		Logger.trace(this, "} dispatchEvent() of " + info);
	}
}
