package com.belmemex.p2prs.server;

import com.belmemex.p2prs.replica.ReplicaEvent;

/**
 * IReplicaInfoHandler interface.
 * <br/><br/>
 * This interface must be implemented for creating handlers for incoming replicas.
 * Handlers are registered at the replication server and notified for the
 * event types they support.
 * <br/><br/>
 * See {@link ReplicaEvent}
 */
public interface IReplicaInfoHandler
{
	/**
	 * A static constant identifying the inbound replica.
	 */
	public static final int RP_INFO = 1;

	/**
	 * A static constant identifying the notification about complete
	 * uploaded and also inserted inbound replica.
	 */
	public static final int RP_UPLOADED = 2;

	/**
	 * A static constant identifying the notification about that no
	 * replicas inbound in the queue, which can be uploaded.
	 */
	public static final int RP_NOTHING_TO_UPLOAD = 4;

	/**
	 * This method must be implemented by the user.
	 * Called for each event, encapsulated within the ReplicaEvent, of a type
	 * supported by this handler.
	 */
	public boolean handle(ReplicaEvent event);

	/**
	 * This method must be implemented by the user.
	 * The method returns a numeric representation of an OR mask with the RP_INFO,
	 * RP_UPLOADED, and RP_NOTHING_TO_UPLOAD flags set.
	 */
	public int getSupportedTypes();
}
