package com.belmemex.p2prs.fetch;

import com.belmemex.core.locking.AllreadyInUseException;
import com.belmemex.core.locking.LockHandler;
import com.belmemex.core.log.Log;
import com.belmemex.core.log.LogService;
import com.belmemex.core.registry.SystemRegistry;
import com.belmemex.core.thread.pool.WorkerEvent;
import com.belmemex.p2prs.IReplicationService;
import com.belmemex.p2prs.fetch.message.FetchCancel;
import com.belmemex.p2prs.fetch.transport.FetchPipe;
import com.belmemex.p2prs.progress.IProgressUpdater;
import com.belmemex.p2prs.server.SubscriberProgressUpdater;
import com.belmemex.p2prs.session.BaseManager;
import com.belmemex.p2prs.session.Session;
import com.belmemex.p2prs.utils.StreamUtils;
import com.belmemex.p2ptl.querypipe.IPipe;
import com.belmemex.p2ptl.querypipe.PipeServerSocket;
import com.belmemex.p2ptl.querypipe.QueryPipeException;

import java.util.HashMap;
import java.util.Map;

/**
 * Provides server functionalities for replication, it listens to
 * incoming client request, starts download session with clients.
 */
public class FetchUploadMgr extends BaseManager 
{	
	private IReplicationService service;
	private static final Log log = LogService.getLog(FetchUploadMgr.class);
	private PipeServerSocket pipeServerSocket = null;
	private IProgressUpdater progressUpdater;
	private int publishingActsAsNSubscribers = 0;
	/**
	 * Created with new String so this is a distinct lock object, not a shared interned literal. It
	 * guards publishingActsAsNSubscribers and the session-count reads.
	 */
	private String sessionNumberLock = new String("sessionNumberLock");

	/**
	 * Class constructor
	 * @param service an implementation of {@link IReplicationService}
	 * @throws QueryPipeException if the pipe listener cannot be created
	 */
	public FetchUploadMgr(IReplicationService service) throws QueryPipeException
	{
		this.service = service;		
		
		//create a simple pipe listener
		try
		{
			// If this throws, the error is logged and passed on, so no manager runs without a listener.
			pipeServerSocket = new PipeServerSocket(service.getPeerManager().getMyInfo().getId(), "PIPE_HANDLER_FETCH", service.getDomain(), false);
		} 
		catch (QueryPipeException e)
		{
			log.error("constructor", e);
			throw e;
		}
		
		progressUpdater = new SubscriberProgressUpdater(service);
	}

	/*
	 * (non-Javadoc)
	 * @see com.belmemex.p2prs.session.BaseManager#createNewSession(java.util.Map)
	 */
	@Override
	protected Session createNewSession(Map map) throws Exception
	{	
		// The pipe comes from the "fp" entry that processManager puts in the map, so the two keys
		// must match.
		return new FetchUploadSession(this, service, (FetchPipe) map.get("fp"), progressUpdater);
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.belmemex.p2prs.session.BaseManager#getMaxSessions()
	 */
	@Override
	protected int getMaxSessions() 
	{
		// Upper bound on concurrent upload sessions. It is also printed when a client is refused.
		return 4;
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.belmemex.p2prs.session.SessionManager#getSleepTime()
	 */
	@Override
	protected long getSleepTime() 
	{
		// No pause between iterations, because processManager waits in accept for the next client.
		return 0;
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.belmemex.core.thread.pool.MainTask#processManager()
	 */
	@Override
	protected void processManager() throws Exception 
	{
		FetchPipe fp = null;
	    
		try
		{
			IPipe pipe = pipeServerSocket.accept(-1);			
			fp = new FetchPipe(pipe);
			
			if(log.isDebugEnabled()) log.debug("New client connection's accepted from " + fp.getPipe().getPipeId());
			
			if(isRunning())
			{				
				Map map = new HashMap();
				map.put("fp", fp);
				
				try
				{
					// The lock is keyed by the pipe id, so a second attempt for the same pipe id
					// ends in AllreadyInUseException, which closes the pipe.
					Boolean sessionCreated = (Boolean)
						SystemRegistry.getLockService().execute(map, 
								new LockHandler() 
						{
							public Object doSingleSynch(Map map) throws Exception {
								FetchPipe pipe = (FetchPipe) map.get("fp");								
								//if we collected enough clients then start session
								log.debug("try to start session for pipe " + pipe.getPipe().getPipeId());
								
								// TRUE means a session now owns the pipe. On FALSE the pipe is
								// cancelled and closed below.
								if(checkSessionCount(pipe.getPipe().getPipeId(), map))
									return Boolean.TRUE;
								else
									return Boolean.FALSE;
							}}
						, fp.getPipe().getPipeId());
					
					log.debug("try to start session for pipe " + fp.getPipe().getPipeId() + " result=" + sessionCreated);				
					
					// end session - eg send cancel message and close pipe
					if(!sessionCreated)
					{
						// The refused client gets FetchCancel before the close, so it learns it
						// was turned away rather than just losing the connection.
						log.debug("session can't be started -> send cancel & close, sesnbr=" + getFetchSessionCount() + ", maxses=" + getMaxSessions());
						fp.send(new FetchCancel());
						StreamUtils.closeFetchPipe(fp);
					}
				} 
				catch (AllreadyInUseException e)
				{
					StreamUtils.closeFetchPipe(fp);
					if(log.isDebugEnabled()) log.debug("uploader locked: " + fp.getPipe().getPipeId(), e);
				}
				catch (Exception e)
				{
					StreamUtils.closeFetchPipe(fp);
					log.debug("uploader " + fp.getPipe().getPipeId(), e); 
				}
			}
			else
			{
				StreamUtils.closeFetchPipe(fp);
			}
		}
		catch(Throwable e)
		{
			// fp is still null here if accept or the FetchPipe constructor threw.
			StreamUtils.closeFetchPipe(fp);			
			log.debug("uploader " + e);
		}
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.belmemex.p2prs.session.BaseManager#afterRunWorker(com.belmemex.core.thread.pool.WorkerEvent)
	 */
	@Override
	public void afterRunWorker(WorkerEvent e) 
	{
		// Dropping the finished session frees its slot for the next client.
		if(e.getData() instanceof FetchUploadSession)
			removeSession((FetchUploadSession)e.getData());
	}
	
	public IProgressUpdater getProgressUpdater(){
		return progressUpdater;
	}
	
	/**
	 * Return sum of current fetch sessions and publishing threads that act as 
	 * subscribers in the sense that they download data from network 
	 * for BO without data
	 */
	public int getCurrentSessionCount() {
		// Includes publishing threads that download, so calcSleepTime in FetchUploadSession
		// divides bandwidth among all of them.
		synchronized(sessionNumberLock) {
			return super.getCurrentSessionCount() + publishingActsAsNSubscribers;
		}
	}
	
	/**
	 * Return number of running fetch sessions
	 */
	public int getFetchSessionCount() {
		synchronized(sessionNumberLock) {
			return getStartedSessions().size();
		}
	}
	
	/**
	 * Add/Subtract number of publishing threads that act as 
	 * subscribers in the sense that they download data from network 
	 * for BO without data
	 */
	public void addPublishingInProgress(int delta) {
		synchronized(sessionNumberLock) {
			// Clamped at zero. For example, a count of 1 with delta -2 gives 0, not -1.
			publishingActsAsNSubscribers += delta;
			if(publishingActsAsNSubscribers < 0) {
				publishingActsAsNSubscribers = 0;
			}
		}
	}
}
