/*
 * Serves the peer side of metadata sync. Each manager pass accepts one connection on the
 * PIPE_HANDLER_SYNC pipe and wraps it in a FetchPipe. Under a lock named by the pipe id, it then
 * tries to start a SyncUploadSession within a limit of four sessions. A connection that gets no
 * session is closed, after a FetchCancel when checkSessionCount refused it. A finished worker
 * frees its slot through afterRunWorker.
 */
package com.belmemex.p2prs.sync;

import com.belmemex.core.locking.AllreadyInUseException;
import com.belmemex.core.locking.LockHandler;
import com.belmemex.core.log.Log;
import com.belmemex.core.log.LogService;
import com.belmemex.core.registry.SystemRegistry;
import com.belmemex.core.thread.pool.WorkerEvent;
import com.belmemex.p2prs.IReplicationService;
import com.belmemex.p2prs.fetch.message.FetchCancel;
import com.belmemex.p2prs.fetch.transport.FetchPipe;
import com.belmemex.p2prs.session.BaseManager;
import com.belmemex.p2prs.session.Session;
import com.belmemex.p2prs.utils.StreamUtils;
import com.belmemex.p2ptl.querypipe.IPipe;
import com.belmemex.p2ptl.querypipe.PipeServerSocket;
import com.belmemex.p2ptl.querypipe.QueryPipeException;

import java.util.HashMap;
import java.util.Map;

public class SyncUploadMgr extends BaseManager {	
    private IReplicationService service;
    private PipeServerSocket pipeServerSocket;
    private static final Log log = LogService.getLog(SyncUploadMgr.class);
    /**
     * new String gives this manager its own monitor object instead of a shared string literal.
     */
    private String sessionNumberLock = new String("sessionNumberLock");
    
    public SyncUploadMgr(IReplicationService service) throws QueryPipeException {
    	this.service = service;
        try {
			this.pipeServerSocket = new PipeServerSocket(
					service.getPeerManager().getMyInfo().getId(), 
					"PIPE_HANDLER_SYNC", 
					service.getDomain(), 
					false);
		} catch (QueryPipeException e) {
			log.error("constructor", e);
			// Construction fails if the server pipe cannot be created.
			throw e;
		}
    	
    } //end constructor.    

	protected Session createNewSession(Map in) throws Exception {
		return new SyncUploadSession(this.service, (FetchPipe)in.get("fp"));
	}
	
	protected int getMaxSessions() {
		return 4;
	}
	
	protected long getSleepTime() {
		// No pause between passes, so the next accept starts as soon as the previous connection is
		// handled.
		return 0;
	}
	
	protected void processManager() throws Exception {
		
		FetchPipe fetchPipe = null;
		
		try{
		    /* Accept new connection */		
		    IPipe pipe = this.pipeServerSocket.accept(-1);
		    
		    fetchPipe=new FetchPipe(pipe); //Обернуть в обертку.
		    if( log.isDebugEnabled() )
		    log.debug("New client connection's accepted from "+fetchPipe.getPipe().getPipeId());
	
		    /* Create new accept session */
		    if(this.isRunning()) {
				Map in=new HashMap();
				in.put("fp",fetchPipe);

				try {
					// пытаемся стартовать сессию под блокировкой pipe id
					Boolean res = (Boolean) SystemRegistry.getLockService()
							.execute(in, new LockHandler() {
										public Object doSingleSynch(Map in)
												throws Exception {
											FetchPipe f_pipe = (FetchPipe) in.get("fp");
											log.debug("try to start session for pipe "+
													f_pipe.getPipe().getPipeId());
											// пытаемся стартовать сессию
											if (checkSessionCount(
													f_pipe.getPipe().getPipeId(), in)) {
												return Boolean.TRUE;
											} else {
												return Boolean.FALSE;
											}
										}
									}, fetchPipe.getPipe().getPipeId()
									);
					log.debug("try to start session for pipe "
							+fetchPipe.getPipe().getPipeId()
							+" result="+res);
					if (res == false) {
						// не удалось стартовать сессию
						log.debug("session can't be started -> send cancel & close, " +
								"sesnbr=" + getCurrentSessionCount() +
								", maxses=" + getMaxSessions()
								);
						//отошлем отмену запроса, чтоб понапрасну не гулял.
						fetchPipe.send(new FetchCancel());
						StreamUtils.closeFetchPipe(fetchPipe);
					}
				} catch (AllreadyInUseException e) {
					//возможно имеет смысл установить таймаут во завершение.
					StreamUtils.closeFetchPipe(fetchPipe);
					if( log.isDebugEnabled() ){
					log.debug("uploader locked: "+fetchPipe.getPipe().getPipeId(), e);
					}
				} catch (Exception e) {
					StreamUtils.closeFetchPipe(fetchPipe);					
					log.debug("uploader "+fetchPipe.getPipe().getPipeId(), e);
				}
				
			} else {
				StreamUtils.closeFetchPipe(fetchPipe);
			}
		}catch(Throwable e){ //что бы там ни стряслось.
		    // Any failure closes the pipe if one was wrapped; when accept itself fails,
		    // closeFetchPipe is called with null.
		    StreamUtils.closeFetchPipe(fetchPipe);
		    log.debug("uploader "+e);
		}
		
	}
	
	/**
	 * Releases the slot of a finished upload session.
	 */
	public void afterRunWorker(WorkerEvent we ) {
		if (we.getData() instanceof SyncUploadSession) {
			SyncUploadSession su = (SyncUploadSession) we.getData();
			removeSession(su);		
		}
	}
	
	
	/**
	 * Reads the base count inside this manager's own lock object.
	 */
	public int getCurrentSessionCount() {
		synchronized( sessionNumberLock ) { 
			return super.getCurrentSessionCount();
		}
	}
}
