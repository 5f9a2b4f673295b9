package com.belmemex.p2prs.client;

import com.belmemex.p2prs.IReplicationService;

/**
 * Factory for replication clients.
 * 
 */
public class ReplicationClientFactory {
	
    /**
     * Factory implementation 
     * @param service replication service
     * @return replication client
     */
    public static final IReplicationClient newReplicationClient(IReplicationService service) {
        // Each call creates a new client, which registers itself as a thread pool listener.
        return new ReplicationClientImpl(service);
    }

}
