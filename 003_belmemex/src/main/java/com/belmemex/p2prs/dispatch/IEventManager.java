package com.belmemex.p2prs.dispatch;

import com.belmemex.p2prs.replica.ReplicaInfo;

/**
 * <p>
 * All classes who wants to handle the events about the <tt>ReplicaInfo's</tt>
 * sync, must implement this interface
 * </p>
 */

public interface IEventManager {
	/**
	 * <p>
	 * This method is called by <tt>EventDispatcher</tt> to insert the <tt>ReplicaInfo</tt> to the handler.
	 * </p>
	 * 
	 * @param info
	 */
	void enqueueEvent(ReplicaInfo info);
}
