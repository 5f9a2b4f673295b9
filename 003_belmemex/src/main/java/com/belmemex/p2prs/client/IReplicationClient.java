package com.belmemex.p2prs.client;

import com.belmemex.p2prs.peer.PeerInfo;
import com.belmemex.p2prs.protocol.MessagingProtocol;

/*
 * Publishes messages to peers.
 * 
 */
public interface IReplicationClient {

	/**
	 * Tries to publish the message to the given peer.
	 * @param pi peer handler
	 * @param mp message template
	 * @return true if a publishing session was started
	 */
    public boolean publish(PeerInfo pi, MessagingProtocol mp);

    /**
     * The implementation always returns true.
     */
    public boolean existsReadyPublisher();
    
    /**
     * True while at least one started publishing session is still running.
     */
    public boolean existsRunning();
    
}
