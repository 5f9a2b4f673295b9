package com.belmemex.p2prs.server;

import com.belmemex.p2prs.IReplicationService;

/**
 * The <code>ReplicationServerFactory</code> represents factory class
 * responsible for creating and provisioning IReplicationServer instances.
 *
 *
 */
public class ReplicationServerFactory
{
	/**
	 * Creates a new IReplicationServer for the given <code>IReplicationService</code>.
	 *
	 * @param service the <code>IReplicationService</code> for which the <code>IReplicationServer</code> to be created
	 * @return an implementation of the IReplicationServer for the given <code>IReplicationService</code>.
	 * @throws Exception an error occured during the creation of the <code>IReplicationServer</code>
	 */
	public static final IReplicationServer newReplicationServer(
		IReplicationService service)
		throws Exception
	{
		return new ReplicationServerImpl(service);
	}

	/**
	 * Alters the maximum number of concurrent uploads (servers).
	 *
	 * @param maxSessions the new maximum number of concurrent uploads (servers) to set
	 */
	public static void setMaxUploads(int maxSessions)
	{
		ReplicationServerImpl.maxSessions = maxSessions;
	}

	/**
	 * Alters the replicaion server's sleep time, which is the time between successive server's actions.
	 *
	 * @param sleepTime time in milliseconds to set
	 */
	public static void setReplicationServerSleepTime(long sleepTime)
	{
		ReplicationServerImpl.sleepTime = sleepTime;
	}

	/**
	 * Returns the maximum number of concurrent uploads (servers).
	 *
	 * @return the maximum number of concurrent uploads (servers)
	 */
	public static int getMaxUploads()
	{
		return ReplicationServerImpl.maxSessions;
	}

	/**
	 * Returns the replicaion server's sleep time in milliseconds, which is the time between successive server's actions.
	 *
	 * @return the replicaion server's sleep time in milliseconds
	 */
	public static long getReplicationServerSleepTime()
	{
		return ReplicationServerImpl.sleepTime;
	}
}
