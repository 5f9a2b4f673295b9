/*
 * Creates queue managers, returning a QueueManagerImpl built for the given replication service as
 * an IQueueManager.
 */
package com.belmemex.p2prs.queue;

import com.belmemex.p2prs.IReplicationService;

import java.sql.SQLException;

/**
 * Queue Manager Factory
 */
public class QueueManagerFactory {

	public static final IQueueManager newQueueManager( IReplicationService prs ) throws SQLException {
		return new QueueManagerImpl( prs );
	}
}
