package com.belmemex.p2prs.server;

import com.belmemex.core.log.Log;
import com.belmemex.core.log.LogService;
import com.belmemex.p2prs.IReplicationService;
import com.belmemex.p2prs.transport.INetClient;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * BaseSubscriber abstract class.
 * <br/><br/>
 * Base class for the request handlers executed within a subscriber session
 * of the replication server.
 * <br/><br/>
 * See {@link IReplicaInfoHandler}
 */
public abstract class BaseSubscriber {

	private static Log log = LogService.getLog(BaseSubscriber.class);

	/**
	 * Create an instance of the <code>BaseSubscriber</code> class.
	 * This constructor is package-private.
	 */
	BaseSubscriber(SubscriberSession session,
			IReplicationService service,
			ReplicationServerImpl replicationServer,
            INetClient client)
	{
		this.session = session;
		this.service = service;
		this.replicationServer = replicationServer;
        this.client = client;
	}

	/**
	 * Method called from base class to perform the request within the implementation,
	 * specified by concrete (inherited) classes.
	 * This method must be overwritten by inherited classes.
     * @param request
     * @param out
     * @param in
	 */
	public abstract void execute(String request, OutputStream out, InputStream in);

	public Exception getException()
	{
		return this.exception;
	}

	public ReplicationServerImpl getReplicationServer()
	{
		return this.replicationServer;
	}

	public IReplicationService getService()
	{
		return this.service;
	}

	public long getStartedAt()
	{
		return this.startedAt;
	}


    public INetClient getClient() {
        return client;
    }

    protected void _logDebug(Log log, String msg)
    {
        log.debug("session:"+this.session.getSessionId()+" >"+msg);
    }

    protected SubscriberSession getSession()
    {
        return session;
    }


    //Members

	volatile long startedAt = 0;
	private SubscriberSession session = null;
    private INetClient client = null;
	private IReplicationService service = null;
	private ReplicationServerImpl replicationServer = null;
	private Exception exception = null;
}
