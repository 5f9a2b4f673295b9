/*
 * Accepts peer connections on a query-pipe server socket and passes each one, together with a map
 * holding the client, to checkSessionCount of the BaseManager base under a lock keyed by the
 * client's string form; createNewSession reads the client back from that map and builds a
 * SubscriberSession. The session count rises in createNewSession and falls in afterRunWorker, and
 * getCurrentSessionCount adds to it the publishing load reported through addPublishingInProgress.
 * Handlers registered in a Vector receive ReplicaEvents from handle, according to the bit mask
 * each one reports. Sleep time and session limit are static, read from class properties at load
 * and changeable afterwards through ReplicationServerFactory, so every instance shares them.
 */
package com.belmemex.p2prs.server;

import com.belmemex.core.locking.AllreadyInUseException;
import com.belmemex.core.locking.LockHandler;
import com.belmemex.core.log.Log;
import com.belmemex.core.log.LogService;
import com.belmemex.core.registry.SystemRegistry;
import com.belmemex.core.thread.pool.WorkerEvent;
import com.belmemex.core.util.ClassProperties;
import com.belmemex.p2prs.IReplicationService;
import com.belmemex.p2prs.error.RSErrMessage;
import com.belmemex.p2prs.progress.IProgressUpdater;
import com.belmemex.p2prs.progress.ProgressFilter;
import com.belmemex.p2prs.progress.ProgressInfo;
import com.belmemex.p2prs.progress.ProgressRI;
import com.belmemex.p2prs.replica.ReplicaEvent;
import com.belmemex.p2prs.replica.ReplicaInfo;
import com.belmemex.p2prs.session.BaseManager;
import com.belmemex.p2prs.session.Session;
import com.belmemex.p2prs.transport.INetClient;
import com.belmemex.p2prs.transport.INetServer;
import com.belmemex.p2prs.utils.StreamUtils;
import com.belmemex.p2ptl.destructive.IDestructive;
import com.belmemex.p2ptl.querypipe.IPipe;
import com.belmemex.p2ptl.querypipe.PipeServerSocket;
import com.belmemex.p2ptl.querypipe.stream.PipeNetClient;

import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

/**
 * ReplicationServerImpl class.
 * The ReplicationServerImpl is a manager thread accepting and actually handles incoming peer's connections.
 *
 *
 */
final class ReplicationServerImpl extends BaseManager implements IReplicationServer, IDestructive
{
	private static Log log = LogService.getLog(ReplicationServerImpl.class);

    private static final String PROPERTIES_PREFIX = "replicationServer";
    private static final String PROPERTY_SLEEP_TIME = "sleepTime";
    private static final String PROPERTY_MAXSESSIONS = "maxSessions";

    private static ClassProperties properties = ClassProperties.getClassProperties(ReplicationServerImpl.class, PROPERTIES_PREFIX, true);


    private static final long DEFAULT_SLEEP_TIME = 5000;
    private static final int DEFAULT_MAX_SESSIONS = 1;

    /**
     * Static, so a value set through ReplicationServerFactory applies to every instance; these
     * defaults are also what the static block falls back to when a property is not configured.
     */
    static long sleepTime = DEFAULT_SLEEP_TIME;
    static int maxSessions = DEFAULT_MAX_SESSIONS;


    /**
     * Runs once at class load, and a factory setter touching these fields loads the class first,
     * so a later setter call replaces the configured value.
     */
    static
    {
        sleepTime = properties.getLong(PROPERTY_SLEEP_TIME, DEFAULT_SLEEP_TIME);
        maxSessions = properties.getInteger(PROPERTY_MAXSESSIONS, DEFAULT_MAX_SESSIONS);
    }

    /**
	 * Create an instance of the <code>ReplicationServerImpl</code>.
	 * @param service the <code>IReplicationService</code> for which <code>IReplicationServer</code> instance
	 * 				  to be created and started.
	 * @throws Exception
	 */
	ReplicationServerImpl(IReplicationService service)
		throws Exception
	{
		if(log.isDebugEnabled()) RSErrMessage.throwNullPointerException(service);
		if(log.isDebugEnabled()) log.debug("CTOR within: "+service.getServiceId());

		this.service = service;
        // The transport server is built by the service's net factory from this peer's own info and
        // the service's TLS setting; its toString form becomes the address that getAddress
        // returns.
        this.server = service.getNetFactory().newServer(service.getDomain(), service.getServiceId(), service.getPeerManager().getMyInfo(), service.isTlsEnabled());
        this.address = this.server.toString();
		this.progressUpdater = new SubscriberProgressUpdater(service);

        log.isDebugEnabled();

        // processManager accepts connections on this pipe socket, which is bound to this peer's id
        // and the service domain and named by the service id plus the -QUERYPIPE suffix, e.g.
        // service id "sync" gives "sync-QUERYPIPE".
        pipeServerSocket = new PipeServerSocket(service.getPeerManager().getMyInfo().getId(), service.getServiceId()+"-QUERYPIPE" , service.getDomain(), false);
        this.address = this.server.toString();
		// setPriority is inherited from Thread, so the manager thread runs at the highest Java
		// thread priority.
		this.setPriority(Thread.MAX_PRIORITY);
	}

    @Override
	public void destruct()
	{
		if(log.isDebugEnabled()) log.debug("{ DTOR");

		// A failing close is only logged, so the debug totals below are still written.
		try
		{
			this.server.close();
		}
		catch(Exception e)
		{
			log.error("destruct()", e);
		}

		if(log.isDebugEnabled())
		{
			// The totals come from the progress routine stored under the TOTAL filter key; when
			// none is found, only the closing marker is logged.
			ProgressRI ri = (ProgressRI)this.progressUpdater.getProgressRoutines().get(ProgressFilter.TOTAL_FILTER.getData());
			if (ri != null)
			{
				ProgressInfo pi = ri.getProgressInfo();
				long totalSize = pi.getTotalSize();
				long totalBytesTransfered = pi.getTotalBytesTransferred();

				// RES is the part still untransferred, e.g. a total size of 1000 with 600 bytes
				// transferred logs 1000|600|400.
				log.debug("Total uploading results TS|TBT|RES: "+totalSize+"|"+totalBytesTransfered+"|"+(totalSize-totalBytesTransfered));
				log.debug("TBCBE: "+pi.getTotalSizeCausedByErrors());
			}

			log.debug("} DTOR");
		}
	}

    public String getAddress()
    {
        return address;
    }

    @Override
    protected void processManager() throws Exception
	{
		IPipe pipe = null;

        if (log.isDebugEnabled()) log.debug("Ready for accepting within: "+this.service.getServiceId());

        try
		{
            // Blocks until a peer connects; the pipe is then wrapped as an INetClient so the
            // session code works only with the transport interface.
            pipe = pipeServerSocket.accept(-1);

            INetClient client = new PipeNetClient(pipe);

			if(log.isDebugEnabled()) log.debug("New client connection's accepted");

			// A connection that arrives after the manager has stopped running is closed at once
			// and no session is started.
			if(isRunning() == false)
			{
				StreamUtils.closeClient(client);
				return;
			}

			if(client != null)
			{
				// The client travels in this map under the key "client", which doSingleSynch and
				// createNewSession both read back, so the key must stay the same in all three
				// places.
				Map preparedData = new HashMap();
				preparedData.put("client", client);

				try
				{
					// The lock service runs doSingleSynch with client.toString() as the lock key,
					// and inside it checkSessionCount of the base class receives the prepared map.
					Boolean serviceStarts = (Boolean)SystemRegistry.getLockService().execute(preparedData, new LockHandler()
                    {
						@Override
                        public Object doSingleSynch(Map preparedData)
								throws Exception
						{
							INetClient client = (INetClient)preparedData.get("client");
							checkSessionCount(client.toString(), preparedData);

							return Boolean.TRUE;
						}
					},
					client.toString());
				}
				catch(AllreadyInUseException e)
				{
					// An AllreadyInUseException from the lock service ends the connection with
					// only a debug line, while any other failure is logged as an error; in both
					// cases the client is closed.
					if(log.isDebugEnabled()) log.debug("SUBSCRIBER locked client: "+client, e);
					StreamUtils.closeClient(client);
				}
				catch(Exception e)
				{
					log.error("subscriber "+client, e);
					StreamUtils.closeClient(client);
				}
			}
		}
		catch(Throwable t)
		{
			// Failures, including those from accept, are logged here and the method returns
			// normally.
			log.error("processManager()", t);
		}
	}

	/**
	 * Register the given <code>IReplicaInfoHandler</code> for the callbacks
	 * of the replication server.
	 *
	 * @param handler the <code>IReplicaInfoHandler</code> to register
	 * @return true if the register operation was successfull
	 */
	public synchronized boolean register(IReplicaInfoHandler handler)
	{
		if(log.isDebugEnabled()) RSErrMessage.throwNullPointerException(handler);

		// Vector.add always returns true and keeps duplicates, so a handler registered twice is
		// notified twice for each event.
		boolean registered = this.handlers.add(handler);

		if(log.isDebugEnabled()) log.debug("Registered handler: "+handler+"|"+registered);
		return registered;
	}

	/**
	 * Unregister the given <code>IReplicaInfoHandler</code> from the callbacks
	 * of the replication server.
	 *
	 * @param handler the <code>IReplicaInfoHandler</code> to unregister
	 * @return true if the unregister operation was successfull
	 */
	public synchronized boolean unregister(IReplicaInfoHandler handler)
	{
		if(log.isDebugEnabled()) RSErrMessage.throwNullPointerException(handler);

		// Vector.remove drops only the first matching entry, so a handler registered twice stays
		// registered once.
		boolean unregistered = this.handlers.remove(handler);

		if(log.isDebugEnabled()) log.debug("Unregistered handler: "+handler+"|"+unregistered);
		return unregistered;
	}

	public void handle(ReplicaInfo replicaInfo)
	{
		if(log.isDebugEnabled()) log.debug("{ handle() "+replicaInfo);

		for(int j = 0; j < this.handlers.size(); j++)
		{
			IReplicaInfoHandler handler = null;
			Object eventData = null;

			try
			{
				handler = (IReplicaInfoHandler)handlers.get(j);
				int handlerSupports = handler.getSupportedTypes();

				// The mask decides which events a handler gets: a mask of 6 (RP_UPLOADED with
				// RP_NOTHING_TO_UPLOAD) passes this test because 6 & 3 is 2, and also the test
				// below, so one handler may get two events for a single replica.
				if((handlerSupports & (IReplicaInfoHandler.RP_INFO | IReplicaInfoHandler.RP_UPLOADED)) != 0)
				{
					if(log.isDebugEnabled()) log.debug("Handle event, replica's uploaded: "+replicaInfo+" "+"| "+handler);
					eventData = handler.handle(new ReplicaEvent(this.service, replicaInfo));
				}

				if((handlerSupports & IReplicaInfoHandler.RP_NOTHING_TO_UPLOAD) != 0)
				{
					// The event without a replica is sent only while getActiveReplicasCount(null)
					// on the queue manager returns 0.
					if(service.getQueueManager().getActiveReplicasCount(null) == 0)
					{
						if(log.isDebugEnabled()) log.debug("Handle event, nothing to upload: "+handler);
						eventData = handler.handle(new ReplicaEvent(this.service));
					}
				}
			}
			catch(Exception e)
			{
				// A failing handler is logged and the loop moves on, so one bad handler does not
				// stop the others from being notified.
				log.error("handle() for replica "+replicaInfo, e);
			}
		}

		if(log.isDebugEnabled()) log.debug("} handle()");
	}

	public IProgressUpdater getProgressUpdater()
	{
		return this.progressUpdater;
	}


	//Overwritten methods

	@Override
	protected Session createNewSession(Map preparedData)
			throws Exception
	{
		INetClient client = (INetClient)preparedData.get("client");

		// Each session created here increments sessionCount; afterRunWorker decrements it when the
		// worker running a SubscriberSession finishes.
		Session session = new SubscriberSession(service, this, client);

		if(session != null)
		{
			this.sessionCount++;
		}
		return session;
	}

	protected void finishSession(Session session)
	{
		;
	}

	@Override
	protected int getMaxSessions()
	{
		return maxSessions;
	}

	@Override
	protected long getSleepTime()
	{
		return sleepTime;
	}

	@Override
	public synchronized void removeSession(Session session)
	{
		// Streams are closed after the base removal, both here and in afterRunWorker, so whichever
		// path ends the session closes them.
		super.removeSession(session);

		if(session instanceof SubscriberSession)
            ((SubscriberSession)session).closeStreams();
    }

	@Override
	public synchronized void afterRunWorker(WorkerEvent workerEvent)
	{
		super.afterRunWorker(workerEvent);


		if(workerEvent.getData() instanceof SubscriberSession)
		{
			// The decrement stops at zero, so the count never goes negative.
			if(this.sessionCount > 0) this.sessionCount--;
            Session session = (Session)workerEvent.getData();

            if(session instanceof SubscriberSession)
                ((SubscriberSession)session).closeStreams();
		}
	}

	@Override
	public int getCurrentSessionCount()
	{
		int respSessCount;

		synchronized (synchro)
		{
			// Publishing load counts as extra sessions, e.g. 1 subscriber session plus
			// addPublishingInProgress(2) reports 3.
			respSessCount = sessionCount + publishingActsAsNSubscribers;
		}

		return respSessCount;
	}

	public void addPublishingInProgress(int i)
	{
		synchronized (synchro)
		{
			publishingActsAsNSubscribers += i;

			// A negative total is clamped: a count of 1 followed by addPublishingInProgress(-3)
			// leaves 0, not -2.
			if (publishingActsAsNSubscribers < 0) publishingActsAsNSubscribers = 0;
		}
	}

	//Members

	private String address = null;
	private INetServer server = null;
	private Vector handlers = new Vector();
	private IReplicationService service = null;
	private transient IProgressUpdater progressUpdater = null;


	private int sessionCount = 0;


	private PipeServerSocket pipeServerSocket = null;

	private int publishingActsAsNSubscribers = 0;

	/**
	 * Private lock object guarding publishingActsAsNSubscribers and the combined read in
	 * getCurrentSessionCount.
	 */
	private String synchro = new String("QArea");
}
