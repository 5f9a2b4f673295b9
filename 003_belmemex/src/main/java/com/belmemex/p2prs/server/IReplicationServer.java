package com.belmemex.p2prs.server;

import com.belmemex.p2prs.progress.IProgressUpdater;
import com.belmemex.p2prs.replica.ReplicaInfo;

/**
 * IReplicationServer interface.
 *
 *
 */
public interface IReplicationServer
{
    /**
     * Returns the server address of this replication service.
     *
     * @return the server address of this replication service
     */
    String getAddress();

    /**
	 * Register the given <code>IReplicaInfoHandler</code> for the callbacks
	 * of the replication server.
	 *
	 * @param handler the <code>IReplicaInfoHandler</code> to register
	 * @return true if the register operation was successfull
	 */
	boolean register(IReplicaInfoHandler handler);

	/**
	 * Unregister the given <code>IReplicaInfoHandler</code> from the callbacks
	 * of the replication server.
	 *
	 * @param handler the <code>IReplicaInfoHandler</code> to unregister
	 * @return true if the unregister operation was successfull
	 */
	boolean unregister(IReplicaInfoHandler handler);

	/**
	 * Returns the <code>IProgressUpdater</code> used from this replication server.
	 *
	 * @return the <code>IProgressUpdater</code> used from this replication server.
	 */
	IProgressUpdater getProgressUpdater();

	void handle(ReplicaInfo replicaInfo);

    int getCurrentSessionCount();

    void addPublishingInProgress(int count);
}
